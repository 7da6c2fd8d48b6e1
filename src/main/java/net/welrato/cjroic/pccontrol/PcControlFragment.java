/*
 * Drives a PC control screen: it connects to a PC through PcCommunicator, sends one-character
 * commands taken from MessageType ordinals, and shows progress in a status image loaded with
 * Glide. initLayout creates the main-thread callback handler mMainHandler and a fresh
 * HandlerThread-backed CommandHandler, wires the clicks, then reconnects. Command sends run on
 * CommandHandler's thread, which echoes each command back to mMainHandler; connection events reach
 * mMainHandler by status code. A one-shot GIF plays during each attempt, and when its frames
 * finish, message 20 picks the final image from bAbleConnected, nIsSent and bClicked_PC_OFF.
 */
package net.welrato.cjroic.pccontrol;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.ui.dialog.MessageDialogs;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.socket.PcCommunicator;
import net.welrato.cjroic.socket.TcpClient;

/**
 * The state fields below are mostly changed from main-thread callbacks, while CommandHandler reads
 * mTcpManager and mMainHandler from its own thread.
 */
public class PcControlFragment extends BaseFragment
{
    //===========================================================
    // field
    //===========================================================
    private int FAIL = 0;
    private int SUCCEED = 1;
    /**
     * Send state: -1 is idle and is the only state in which a control tap opens the confirm
     * dialog; FAIL is set when a command is queued and SUCCEED once mMainHandler sees it echoed
     * back. Message 20 resets it to -1.
     */
    private int nIsSent = -1;
    private TcpClient client;
    /**
     * Becomes true on status 10 and false on status 11; control taps only proceed, and
     * sendControlCommand only queues a command, while it is true.
     */
    private boolean bAbleConnected = false;
    /**
     * Static, so the latest initLayout call replaces it for every instance; CommandHandler and the
     * GIF listener post to whichever handler is current at that moment.
     */
    private static Handler mMainHandler;
    private Context mContext;
    private String ip = "fail";
    private int port = 0;
    private String strGifMode = null;
    /**
     * Set in onDestroyView; message 20 then skips all view updates.
     */
    private boolean bIsDestroy;
    /**
     * Cleared while the fragment is hidden so that message 20 does not show a toast.
     */
    private boolean bUserVisibleView;
    private PcCommunicator mTcpManager;
    /**
     * Shared instance handed out by newInstance and cleared in onDestroyView.
     */
    private static PcControlFragment mFragment;
    private CommandHandler mBtnHandler;
    /**
     * True from GIF start until message 20; while true, control taps only show a wait toast.
     */
    private boolean isGifRunning = false;

    private String MODE_CONNECT = "CONNECT";
    private String MODE_SEND_ACTION = "SEND_ACTION";
    /**
     * Set when the confirmed command came from layout_0; it picks the success image in message 20
     * and is cleared only when the fragment is hidden.
     */
    private boolean bClicked_PC_OFF = false;
    private RequestManager mGlideRequestManager;

    //===========================================================
    // layout define
    //===========================================================


    @CustomAnnontationInterface.FindView
    private LinearLayout layout_0;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_1;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_title_0;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_title_1;

    @CustomAnnontationInterface.FindView
    private ImageView btn_connect;

    @CustomAnnontationInterface.FindView
    private ImageView img_state;

    @CustomAnnontationInterface.FindView
    private SwipeRefreshLayout swipeRefreshLayout;

    //===========================================================
    // method
    //===========================================================
    public static boolean isFragmentReady()
    {
        // A null mFragment or a missing layout view throws here and is reported as false, and so
        // is a view whose context is null.
        try
        {
            if (mFragment.getLayoutView().getContext() != null)
                return true;
        } catch (Exception e)
        {
            return false;
        }
        return false;

    }

    //===========================================================
    // init
    //===========================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_control_pc);
        new CustomAnnontation(getParentActivity(), this, getLayoutView());

        bIsDestroy = false;
        bUserVisibleView = true;
        mContext = getParentActivity();

        initLayout();

        // Assigned after initLayout; initLayout's own Glide use comes only later, from the 500 ms
        // delayed post in connectToPc and from handler messages.
        mGlideRequestManager = Glide.with(getParentActivity().getApplicationContext());
        return getLayoutView();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clearing the static reference, when it is still this fragment, makes the next newInstance
        // build a fresh fragment.
        if (mFragment == this) {
            mFragment = null;
        }
        bIsDestroy = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getIndex2();
        getActivityIndex();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean bIsVisibleToUser) {
        super.setUserVisibleHint(bIsVisibleToUser);
        // Becoming visible re-runs initLayout, which also starts a reconnect. Hiding drops any
        // pending PC-off choice and the connect button. Before onCreateView there are no views
        // yet, and onCreateView runs initLayout itself.
        if (bIsVisibleToUser) {
            bUserVisibleView = true;
            if (btn_connect != null)
                initLayout();
        } else {
            bUserVisibleView = false;
            bClicked_PC_OFF = false;

            if (btn_connect != null) {
                btn_connect.setVisibility(View.GONE);
            }

        }
    }

    private void initLayout() {
        Logger.logError("initlayout111");
        PrefsUtils.getString2(getParentActivity(),"AUTH_YN");

        TypefaceUtil.applyToChildren(layout_0, TypefaceUtil.FontType.CONTENTS, 10, TextView.class);
        TypefaceUtil.applyToChildren(layout_1, TypefaceUtil.FontType.CONTENTS, 10, TextView.class);
        TypefaceUtil.applyToChildren(layout_title_0, TypefaceUtil.FontType.CONTENTS, 15, TextView.class);
        TypefaceUtil.applyToChildren(layout_title_1, TypefaceUtil.FontType.CONTENTS, 15, TextView.class);

        // Built without a Looper, so it binds to the calling thread, which is the main thread here
        // because initLayout runs from onCreateView and setUserVisibleHint; connection results
        // update the UI only in this callback.
        mMainHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                String strMessage = null;

                switch (msg.what)
                {
                    //====================================
                    // 서버 접속 완료
                    //====================================
                    case 10:
                        // Status 10 only marks the connection as usable; the image changes later,
                        // when message 20 arrives.
                        bAbleConnected = true;
                        strMessage = "정상적으로 서버에 접속하였습니다.";
                        break;

                    //====================================
                    // 서버 접속 끊김
                    //====================================
                    case 11:
                        // A dropped connection updates the image and shows the connect button at
                        // once. If a command was queued but not yet confirmed (nIsSent == FAIL),
                        // it returns early and skips the final log.
                        Logger.logError("연결 끊어짐.");
                        bAbleConnected = false;

                        RequestBuilder<Drawable> failInfoRequest = mGlideRequestManager.load(R.drawable.pc_control_connect_unsuccess);
                        failInfoRequest.into(img_state);

                        Toast.makeText(mContext, "PC 상태를 확인해주세요.", Toast.LENGTH_SHORT).show();
                        btn_connect.setVisibility(View.VISIBLE);

                        if(nIsSent == FAIL) {
                            Logger.logError("BTN 실패");
                            return false;
                        }
                        strMessage = "연결 실패2";
                        break;


                    //====================================
                    // 메세지 전송 성공
                    //====================================
                    case 0:
                        // The Character echoed by CommandHandler marks success unless it is the
                        // connection-check character, so only real commands make message 20 show a
                        // command-success image.
                        if (!msg.obj.equals((char) (MessageType.MSG_MOBILE_CONNECTION_CHECK.ordinal())))
                            nIsSent = SUCCEED;

                        strMessage = "메세지 전송 완료!";
                        break;
                        //====================================
                    case 2:
                    // Statuses 2 and 3 are consumed with no effect.
                    case 3:
                    {
                        return false;
                    }
                    //====================================
                    // 전송 애니메이션 종료
                    //====================================
                    case 20:
                        // Message 20 arrives once the GIF's frames have played. It ends the busy
                        // state and the pull-to-refresh spinner, restores the connect button
                        // image, then picks the final status image.
                        isGifRunning = false;

                        if(swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);

                        Logger.logError("nIsSended: " + nIsSent);

                        btn_connect.setImageResource(R.drawable.btn_connect_check);

                        // After onDestroyView no views are touched, but nIsSent is still reset
                        // below.
                        if (!bIsDestroy) {
                            if (bAbleConnected) {
                                // For example, when connected with nIsSent == SUCCEED and
                                // bClicked_PC_OFF true, img_commu_success is shown; when connected
                                // after a plain reconnect, nIsSent is still -1, so
                                // pc_control_connect_success is shown.
                                if (nIsSent == SUCCEED) {

                                    if (bClicked_PC_OFF) {
                                        RequestBuilder<Drawable> requestBuilder = mGlideRequestManager.load(R.drawable.img_commu_success);
                                        requestBuilder.into(img_state);

                                        Logger.logError("ㅇㅇㅇㅇㅇ");

                                    } else {
                                        RequestBuilder<Drawable> requestBuilder = mGlideRequestManager.load(R.drawable.img_commu_success_2);
                                        requestBuilder.into(img_state);
                                    }

                                } else {
                                    RequestBuilder<Drawable> requestBuilder = mGlideRequestManager.load(R.drawable.pc_control_connect_success);
                                    requestBuilder.into(img_state);
                                }

                                btn_connect.setVisibility(View.GONE);

                            } else {
                                RequestBuilder<Drawable> requestBuilder = mGlideRequestManager.load(R.drawable.pc_control_connect_unsuccess);
                                requestBuilder.into(img_state);

                                // The toast shows only while the fragment is visible, so a
                                // reconnect started in the background stays silent.
                                if (bUserVisibleView) {
                                    Toast.makeText(mContext, "PC 상태를 확인해주세요.", Toast.LENGTH_SHORT).show();
                                }
                                btn_connect.setVisibility(View.VISIBLE);

                                if(nIsSent == FAIL)
                                    Logger.logError("BTN 실패");
                                else
                                    Logger.logError("연결 실패1");
                            }
                        }
                        // Returning to -1 re-enables the confirm dialog for the next control tap.
                        nIsSent = -1;
                        return false;

                    //====================================
                    default:
                        // The cast expects obj to be a String or null; the text is only logged.
                        strMessage = (String) msg.obj;
                        break;

                }

                Logger.logError(strMessage);

                return false;
            }
        });

        // Each initLayout call quits the previous CommandHandler thread, after its messages that
        // are already due, before starting a new one, so showing the fragment again does not pile
        // up threads.
        if (mBtnHandler != null)
            mBtnHandler.getLooper().quitSafely();
        HandlerThread msgThread = new HandlerThread("HandlerThread");
        msgThread.start();
        final Looper looper = msgThread.getLooper();
        mBtnHandler = new CommandHandler(looper);

        btn_connect.setOnClickListener(this::onConnectButtonClick);
        layout_0.setOnClickListener(btnClickListener);
        layout_1.setOnClickListener(btnClickListener);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        // The greyed button image stays until message 20
                                                        // restores it.
                                                        btn_connect.setImageResource(R.drawable.btn_connect_check_d);

                                                        reconnect();
                                                    }
                                                }
        );

        // Every initLayout call starts a new connection attempt, including the one made on each
        // change to visible.
        reconnect();
    }

    private View.OnClickListener btnClickListener = this::onControlButtonClick;

    /**
     * Same path as pull-to-refresh: grey the button, then start a connection attempt.
     */
    private void onConnectButtonClick(View v){
        btn_connect.setImageResource(R.drawable.btn_connect_check_d);

        reconnect();
    }

    private void onControlButtonClick(View v) {
        // A tap is refused with a toast while a GIF runs or when no connection exists, and is
        // ignored without a message while a command is still pending (nIsSent not -1).
        if (!isGifRunning) {
            if (bAbleConnected) {
                if (nIsSent == -1) {

                    String msgString = "정말 실행하시겠습니까?";
                    // layout_0 gets the longer warning because it sends the power-off command.
                    if (v.getId() == layout_0.getId())
                        msgString = "PC 종료 후에는 수동으로 PC를 켜야만 합니다.\n정말 실행하시겠습니까?";

                    MessageDialogs.createGravityMessageDialog(getParentActivity(), msgString, 3)
                            .setPositiveButton("네", (dialog, whichButton) -> sendPowerCommand(v, dialog, whichButton))
                            .setNegativeButton("아니오", (dialog, whichButton) -> dialog.cancel())
                            .show();
                }
            } else {
                Toast.makeText(mContext, "PC 상태를 확인해주세요.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, "다른 기능을 수행 중 입니다.\n잠시만 기다려주세요.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from the dialog's positive button, after its own cancel.
     */
    private void sendPowerCommand(View v, DialogInterface dialog, int whichButton){
        dialog.cancel();

        if (v.getId() == layout_0.getId())
            bClicked_PC_OFF = true;

        Logger.logError("CLICK");

        // The result is shown when the GIF ends (message 20), so the GIF starts before the command
        // is sent.
        postGifAnimation();

        // bAbleConnected is checked again because the connection may have dropped while the dialog
        // was open; in that case a full connect is tried instead of a send.
        if (!bAbleConnected) {
            Logger.logError("client is null");

            if (TextMeasureUtils.isNotEmpty(ip))
                connectToPc(v);

        } else {
            sendControlCommand(v);
        }
    }

    private void playGifAnimation(){

        isGifRunning = true;

        // DATA disk caching keeps the raw GIF bytes, which the listener below reads again through
        // getBuffer.
        RequestBuilder<GifDrawable> requestBuilder = mGlideRequestManager.asGif().load(R.raw.pc_control_communication);
        requestBuilder = requestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
        requestBuilder = requestBuilder.listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        strGifMode = MODE_SEND_ACTION;

                        // 모든 프레임의 지연 시간을 합해 애니메이션 종료 시점을 알림
                        GifDrawable gifDrawable2 = resource;
                        // A second decoder over the same buffer reads each frame's delay. For
                        // example, frames of 100, 100 and 200 ms give totalDuration 400, so
                        // message 20 arrives 400 ms after the resource is ready.
                        GifDecoder gifDecoder = new StandardGifDecoder(new GifBitmapProvider(Glide.get(mContext).getBitmapPool()),
                                new GifHeaderParser().setData(gifDrawable2.getBuffer()).parseHeader(), gifDrawable2.getBuffer());
                        int totalDuration = 0;
                        for(int i = 0; i < gifDrawable2.getFrameCount(); i++){
                            totalDuration = totalDuration + gifDecoder.getDelay(i);
                        }

                        // The animation plays once.
                        gifDrawable2.setLoopCount(1);

                        mMainHandler.sendEmptyMessageDelayed(20, totalDuration);

                        // Returning false lets Glide set the drawable on img_state as usual.
                        return false;
                    }
                });
        requestBuilder.into(img_state);
    }

    private void showDelayedGif(){

        postGifAnimation();
    }


    //==============================================================
    // 창 교체 관련
    //==============================================================
    public static PcControlFragment newInstance(Activity activity, Bundle data)
    {
        // The singleton is reused only while its view still exists in this activity (a relaunched
        // main screen gets its own). Otherwise a new fragment is attached and receives the new
        // arguments.
        if (mFragment != null && isFragmentReady() && mFragment.getParentActivity() == activity)
        {
            return mFragment;
        }

        // The cast fails unless activity is a MainActivity; the fragment is attached under the
        // FRAGMENT_CONTROL_PC index.
        mFragment = new PcControlFragment();
        mFragment.attach((MainActivity) activity, FragmentType.FRAGMENT_CONTROL_PC.ordinal());
        mFragment.setArguments(data);

        return mFragment;
    }

    private void postGifAnimation(){
        // Posting to img_state runs the Glide load on the main thread, queued until the view is
        // attached if it is not attached yet.
        img_state.post(() -> playGifAnimation());
    }

    //==============================================================
    // function
    //==============================================================
    private void reconnect(){
        connectToPc(null);
    }

    private void connectToPc(View v){
        // The GIF starts 500 ms after the attempt begins, and its end triggers message 20, which
        // reports whatever connection state was reached by then.
        new Handler().postDelayed(() -> showDelayedGif(), 500);

        // A new PcCommunicator is made for each attempt and replaces mTcpManager, which
        // CommandHandler then uses for sends.
        mTcpManager = new PcCommunicator(mContext);
        mTcpManager.connectToPc(mContext, new PcCommunicator.CommuListener() {
            @Override
            public void onEvent(int communicationStatus, String errMessage, byte[] recvBuffer) {
                Logger.logError("control PC : communicationState: " + communicationStatus + " / message: " + errMessage);
                // On connect, the connection-check character is sent at once through the TCP
                // handler with COMMU_START. Every other status goes to mMainHandler as its what
                // value, with no obj.
                if (communicationStatus == TcpClient.COMMU_CONNECT) {
                    Message msg = mTcpManager.getTcpHandler().obtainMessage();
                    msg.what = TcpClient.COMMU_START;
                    msg.obj = (char) (MessageType.MSG_MOBILE_CONNECTION_CHECK.ordinal());
                    mTcpManager.getTcpHandler().sendMessage(msg);
                } else {
                    Logger.logError("try connect send msg");
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = communicationStatus;
                    mMainHandler.sendMessage(msg);
                }
            }
        });
    }



    private void sendControlCommand(View clickedView){
        if (bAbleConnected)
        {
            // Stays FAIL until CommandHandler's echo reaches mMainHandler and raises it to
            // SUCCEED.
            nIsSent = FAIL;

            final Message msg = mBtnHandler.obtainMessage();
            msg.what = 0;

            // Each control layout maps to one MessageType ordinal sent as a char; an unmatched id
            // leaves obj null.
            switch (clickedView.getId())
            {
                case R.id.layout_0:
                    msg.obj = (char) MessageType.MSG_MOBILE_MESSAGE_PCOFF.ordinal();
                    break;

                case R.id.layout_1:
                    msg.obj = (char) MessageType.MSG_MOBILE_MESSAGE_PCREBOOT.ordinal();
                    break;

                case R.id.layout_2:
                    msg.obj = (char) MessageType.MSG_MOBILE_VACCINE_BAISC.ordinal();
                    break;

                case R.id.layout_3:
                    msg.obj = (char) MessageType.MSG_MOBILE_VACCINE_DETAIL.ordinal();
                    break;

                default:
                    break;
            }

            // Queued to the HandlerThread so that sendChar runs off the main thread.
            mBtnHandler.sendMessage(msg);
        }

    }

    //===========================================================
    // inner & inface class, enum
    //===========================================================


    private final class CommandHandler extends Handler
    {
        public CommandHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    if (mTcpManager == null)
                    {
                        Logger.logError("mTcpManager is null");
                    } else if (msg.obj == null)
                    {
                        Logger.logError("msg.obj is null");
                    }

                    // sendChar runs on this handler's thread; afterwards the same Character is
                    // echoed to mMainHandler as what 0, which sets nIsSent to SUCCEED.
                    mTcpManager.sendChar((Character) msg.obj);

                    Message message = mMainHandler.obtainMessage();
                    message.what = 0;
                    message.obj = msg.obj;
                    mMainHandler.sendMessage(message);
                    break;
                }

                case 1:
                case 2:
                case 3:
                {
                    // Codes 1 to 3 disconnect the client field and clear the reference.
                    Logger.logError("ㅁㅁㅁ  case " + msg.what);
                    client.disconnect();
                    client = null;
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Each constant's ordinal, cast to char, is the value passed to sendChar, so order matters:
     * MSG_MOBILE_CONNECTION_CHECK is 1, MSG_MOBILE_MESSAGE_PCREBOOT is 8 and
     * MSG_MOBILE_MESSAGE_PCOFF is 9. Inserting or reordering constants changes the characters
     * sent.
     */
    public enum MessageType
    {
        MSG(),                                                                // 메세지
        MSG_MOBILE_CONNECTION_CHECK(),                                            // 서버 상태 체크
        MSG_MOBILE_MESSAGE(),                                                    // 메세지 전송
        MSG_MOBILE_CANCEL(),                                                    // 전송 메세지 취소
        MSG_MOBILE_RUNNING(),                                                    // 구동 여부 체크
        MSG_MOBILE_VACCINE_DETAIL(),                                            // 백신(상세)
        MSG_MOBILE_VACCINE_BAISC(),                                            // 백신(기본)
        MSG_MOBILE_VACCINE_RESULT(),                                            // 백신 결과
        MSG_MOBILE_MESSAGE_PCREBOOT(),                                        // PC 재부팅
        MSG_MOBILE_MESSAGE_PCOFF(),                                            // PC 종료
        MSG_MOBILE_MESSAGE_COUNT(),                                            // 메세지 개수
        MSG_MOBILE_CANCEL_LOCAL(),
    }

}
