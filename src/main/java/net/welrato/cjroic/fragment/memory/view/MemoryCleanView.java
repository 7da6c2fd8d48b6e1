/*
 * Animates a memory-clean cycle as a grid of colored blocks drawn on this image view, together
 * with a two-digit percent counter and a status panel found in the host layout passed to the
 * constructor. The constructor looks up those views, creates a MemoryCleaner that calls back into
 * this view, and starts a FrameThread whose start callback builds the first grid. Nothing is drawn
 * until startDrawing opens the draw gate. After that, each onDraw steps the visible blocks, and
 * once they all report done it either rebuilds the grid in the DOWN direction or shows the status
 * panel. runMemoryClean starts the cleaner, onMemoryMeasured sends the blocks UP, and onCleaned
 * releases the UP phase.
 */
package net.welrato.cjroic.fragment.memory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.AnimationHelper;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.welrato.cjroic.R;
import net.welrato.cjroic.memory.blocks.BlockAnimation;
import net.welrato.cjroic.memory.blocks.BlockLayout;
import net.welrato.cjroic.memory.loop.FrameThread;
import net.welrato.cjroic.util.DateUtils;
import net.welrato.cjroic.util.MemoryCleaner;

public class MemoryCleanView extends AppCompatImageView implements MemoryCleaner.CleanListener {
    /**
     * This must be an AppCompatActivity, because setStatusMsg and refreshView cast it to post work
     * to the UI thread.
     */
    private Context mContext;

    /**
     * Static, so the value is shared by all instances. This class only ever sets it back to zero,
     * in refreshBlocks and stopScreenThread.
     */
    public static int COMPLETE_COUNT = 0;

    boolean isStartedDraw;

    /**
     * Counter text. mStrPercentBefore holds the last value sent, so NumberView is only updated
     * when the text changes.
     */
    private String mStrPercent;
    private String mStrPercentBefore;

    private FrameLayout mBackground;
    private Button mBtnStart;
    private TextView mTvDesc;
    private NumberView mTvPer;
    private LinearLayout mLayoutStatus;

    private ImageView mIvFace;

    /**
     * Used percent recorded when the status panel was last shown. The next panel measures its
     * reported drop against it.
     */
    private int mBeforeMemoeryClearPercent;

    /**
     * mIsFirst stays true until the first completed UP phase fades the background. mShowStatus
     * lets a DOWN completion show the panel once. mStartAutoRun holds a clean request made while
     * mIsFirst is true.
     */
    private boolean mIsFirst;
    private boolean mShowStatus;
    private boolean mStartAutoRun = false;

    private ArrayList<BlockAnimation> mArrBlock;
    private BlockLayout mMVI;
    private FrameThread mScreenThread;
    private MemoryData mMemoryData;

    /**
     * nMemoryPercent is the used percent that the counter climbs to. nStartOffset is the counter's
     * running float value, truncated to an int for display.
     */
    public class MemoryData {
        public int nMemoryPercent;
        public float nStartOffset;
    }

    /**
     * mIsRunningDraw gates onDraw and is set only by startDrawing. mIsRunningProcess blocks
     * another runMemoryClean until a DOWN phase completes. mIsRunningCleaning is true from
     * onMemoryMeasured until onCleaned, and it holds the UP phase open.
     */
    private AtomicBoolean mIsRunningDraw;
    private AtomicBoolean mIsRunningProcess;
    private AtomicBoolean mIsRunningCleaning;

    private MemoryCleaner mMemoryUtil;

    public MemoryCleanView(Context context, Point screenSize, View v, Button button) {
        super(context);
        this.mContext = context;

        mMemoryData = new MemoryData();

        mIsRunningDraw = new AtomicBoolean(false);
        mIsRunningProcess = new AtomicBoolean(false);
        mIsRunningCleaning = new AtomicBoolean(false);

        mMVI = new BlockLayout(screenSize);
        mArrBlock = new ArrayList<BlockAnimation>();

        // The listener is registered before the frame thread starts, so the cleaner's callbacks
        // reach this view.
        mMemoryUtil = new MemoryCleaner(context);
        mMemoryUtil.setListener(this);

        mIsFirst = true;
        mShowStatus = true;

        // A non-empty start value, since updateDisplayPercent returns early while mStrPercent is
        // empty.
        mStrPercent = "10";

        // init layout
        mBtnStart = button;
        // The button stays hidden until the status panel's last animation fades it in.
        mBtnStart.setVisibility(View.INVISIBLE);

        mBackground = (FrameLayout) v.findViewById(R.id.layout_memory_background);

        mTvPer = (NumberView)v.findViewById(R.id.tv_per);

        mLayoutStatus = (LinearLayout) v.findViewById(R.id.layout_status);
        mTvDesc = (TextView) v.findViewById(R.id.tv_desc);
        mIvFace = (ImageView) v.findViewById(R.id.iv_face);

        mTvDesc.setVisibility(View.INVISIBLE);
        mIvFace.setVisibility(View.INVISIBLE);

        TypefaceUtil.applyFont(v.findViewById(R.id.tv_per3), TypefaceUtil.FontType.CONTENTS,25);
        //start frame thread
        mScreenThread = new FrameThread(this);
        // Every field above is assigned before start(), so the onStart callback, which rebuilds
        // the grid with stopDraw true and therefore the red colors, never sees them unset.
        mScreenThread.setPriority(Thread.MAX_PRIORITY);
        mScreenThread.setRunning(true);
        mScreenThread.setListener(new FrameThread.FrameListener() {
            @Override
            public void onStart() {
                resetBlocks(true);
            }
        });

        mScreenThread.start();

    }

    private int nextRandomStep() {
        // nextInt(x) yields 0 to x-1, then 1 is added and nextInt(3) adds 0 to 2, giving a range
        // of 1 to x+2. With 8 columns, the step is 1 to 10.
        return new Random().nextInt(mMVI.getBlockCount().x) + 1 + new Random().nextInt(3);
    }

    private void updateStatus(boolean isShow) {
        // Hiding only animates a panel that is currently shown. The panel fades while rising 100
        // px and the button fades while dropping 200 px, and each is made invisible when its set
        // ends.
        if(!isShow) {
            if(mLayoutStatus.isShown()) {

                AnimationSet set = AnimationHelper.createAnimationSet(new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onEnd(Animation animation) {
                        mLayoutStatus.setVisibility(View.INVISIBLE);
                        mLayoutStatus.clearAnimation();
                    }
                }, false);

                AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                AnimationHelper.setupAnimation(alpha, 800, false, null);
                AnimationHelper.setInterpolator(mContext, alpha, android.R.anim.accelerate_decelerate_interpolator);
                set.addAnimation(alpha);

                TranslateAnimation trans = new TranslateAnimation(0, 0, 0, -1 * 100);
                AnimationHelper.setupAnimation(trans, 1000, false, null);
                AnimationHelper.setInterpolator(mContext, trans, android.R.anim.accelerate_interpolator);
                set.addAnimation(trans);

                AnimationSet set2 = AnimationHelper.createAnimationSet(new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onEnd(Animation animation) {
                        mBtnStart.setVisibility(View.INVISIBLE);
                    }
                }, false);

                AlphaAnimation alpha2 = new AlphaAnimation(1.0f, 0.0f);
                AnimationHelper.setupAnimation(alpha2, 800, false, null);
                AnimationHelper.setInterpolator(mContext, alpha2, android.R.anim.accelerate_decelerate_interpolator);
                set2.addAnimation(alpha2);

                TranslateAnimation trans2 = new TranslateAnimation(0, 0, 0, 1 * 200);
                AnimationHelper.setupAnimation(trans2, 1000, false, null);
                AnimationHelper.setInterpolator(mContext, trans2, android.R.anim.accelerate_interpolator);
                set2.addAnimation(trans2);

                mLayoutStatus.startAnimation(set);
                mBtnStart.startAnimation(set2);
            }
        } else {
            // After the first run, the message reports the drop from the baseline. For example, 72
            // before and 58 now gives 14. If there is no drop, face 2 is shown. On the first
            // showing, only the baseline is recorded and face 3 is shown.
            if(!mIsFirst) {

                if(mBeforeMemoeryClearPercent > mMemoryData.nMemoryPercent) {
                    int n = mBeforeMemoeryClearPercent - mMemoryData.nMemoryPercent;
                    mTvDesc.setText(" 메모리가 " + n + "%" + " 향상되었습니다.");
                    mIvFace.setImageResource(R.drawable.img_face_1);
                } else {
                    mTvDesc.setText("메모리가 최적화 되었습니다.");
                    mIvFace.setImageResource(R.drawable.img_face_2);
                }

                mBeforeMemoeryClearPercent = mMemoryData.nMemoryPercent;

            } else {
                mBeforeMemoeryClearPercent = mMemoryData.nMemoryPercent;
                mTvDesc.setText("메모리 최적화가 필요합니다.");
                mIvFace.setImageResource(R.drawable.img_face_3);
            }

            // The description is kept hidden until the face's 300 ms fade ends. The chain then
            // runs face, then description, then the button, which fades in over 500 ms while
            // sliding up 50 px over 700 ms.
            mTvDesc.setVisibility(View.INVISIBLE);
            mLayoutStatus.setVisibility(View.VISIBLE);
            
            // update animation
            mTvDesc.clearAnimation();
            mIvFace.clearAnimation();
            
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            AnimationHelper.setupAnimation(alpha, 300, false, new AnimationHelper.AnimationCallback() {
                @Override
                public void onEnd(Animation animation) {
                    mTvDesc.setVisibility(View.VISIBLE);

                    AlphaAnimation a1 = new AlphaAnimation(0.0f, 1.0f);
                    AnimationHelper.setupAnimation(a1, 300, true, new AnimationHelper.AnimationCallback() {
                        @Override
                        public void onEnd(Animation animation) {
                            mBtnStart.setVisibility(View.VISIBLE);

                            AnimationSet set = AnimationHelper.createAnimationSet(null, false);

                            // fade
                            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                            AnimationHelper.setupAnimation(alpha, 500, true, null);
                            AnimationHelper.setInterpolator(mContext, alpha, android.R.anim.accelerate_decelerate_interpolator);
                            set.addAnimation(alpha);

                            // translate
                            TranslateAnimation trans = new TranslateAnimation(0, 0, 50, 0);
                            AnimationHelper.setupAnimation(trans, 700, true, null);
                            AnimationHelper.setInterpolator(mContext, trans, android.R.anim.decelerate_interpolator);
                            set.addAnimation(trans);

                            // run
                            mBtnStart.startAnimation(set);

                            Logger.logError("mStartAutoRun: " + mStartAutoRun);
                            // A clean requested while mIsFirst was true is carried out here by
                            // clicking the now-visible button. The flag is then cleared so the
                            // click happens only once.
                            if(mStartAutoRun) {
                                mBtnStart.performClick();
                                mStartAutoRun = false;
                            }
                        }
                    });

                    AnimationHelper.setInterpolator(mContext, a1, android.R.anim.accelerate_decelerate_interpolator);
                    mTvDesc.startAnimation(a1);
                    mTvDesc.setVisibility(View.VISIBLE);
                }
            });

            AnimationHelper.setInterpolator(mContext, alpha, android.R.anim.accelerate_decelerate_interpolator);

            mIvFace.setVisibility(View.VISIBLE);
            mIvFace.startAnimation(alpha);

        }
    }

    private void fadeOutBackground() {
        // Runs only once. Clearing mIsFirst also makes later startMemoryClean calls run directly
        // and sends updateStatus into its comparison branch.
        if(mIsFirst) {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            AnimationHelper.setupAnimation(alpha, 1500, true, new AnimationHelper.AnimationCallback() {
                @Override
                public void onEnd(Animation animation) {
                    mBackground.setVisibility(View.GONE);
                }
            });

            AnimationHelper.setInterpolator(mContext, alpha, android.R.anim.accelerate_decelerate_interpolator);
            mBackground.startAnimation(alpha);

            mIsFirst = false;
        }
    }

    private void setStatusMsg(boolean isShow) {
        ((AppCompatActivity)mContext).runOnUiThread(() -> updateStatus(isShow));
    }

    private void updateDisplayPercent() {

        synchronized (this) {
            if(!TextMeasureUtils.isNotEmpty(mStrPercent))
                return;

            // In DOWN, the counter climbs by 1 per frame up to nMemoryPercent. For example, going
            // from 1.0 to 45 takes 44 frames. In UP, it falls by 0.3 per frame, floored at 1. For
            // example, 45.0 becomes 44.7, which shows as "44".
            if(mMVI.ACTION == BlockLayout.Direction.DOWN) {
                if(mMemoryData.nStartOffset < mMemoryData.nMemoryPercent) {
                    mMemoryData.nStartOffset += 1.0;
                    mStrPercent = "" + (int)mMemoryData.nStartOffset;

                } else {
                    mStrPercent = "" + (int)mMemoryData.nStartOffset;
                }
            } else {
                if(mMemoryData.nStartOffset > 1.0) {
                    mMemoryData.nStartOffset = (float) (mMemoryData.nStartOffset - 0.3);
                    mStrPercent = "" + (int)mMemoryData.nStartOffset;

                } else {
                    mMemoryData.nStartOffset = 1.0f;
                    mStrPercent = "" + (int)mMemoryData.nStartOffset;
                }
            }

            // repaint for number
            if(!mStrPercent.equals(mStrPercentBefore)) {
                if (mTvPer != null) {
                    // Single digits are zero-padded, so "7" becomes "07", because
                    // NumberView.setText reads two characters.
                    if (mStrPercent.length() < 2) {
                        mStrPercent = "0" + mStrPercent;

                    } else if(mStrPercent == "0") {
                        mStrPercent = "01";
                    }
                    mTvPer.setText(mStrPercent);
                }

                mStrPercentBefore = mStrPercent;
            }
        }

    }

    // MemoryCleaner.CleanListener
    @Override
    public void onCleaned(MemoryCleaner.CleanResult result) {
        // Clearing this flag lets onDraw finish the UP phase. Re-arming mShowStatus and storing
        // the new used percent feed the next status panel.
        mIsRunningCleaning.set(false);

        mShowStatus = true;

        mMemoryData.nMemoryPercent = mMemoryUtil.getUsedPercent();
    }

    @Override
    public void onMemoryMeasured(double percent) {
        // Hides the panel, marks cleaning as running and restarts every visible block UP. It walks
        // mArrBlock from its last entry backward, which is the top row that resetBlocks added
        // last. refreshBlocks then repeats the start, since ACTION is now UP.
        setStatusMsg(false);

        mIsRunningCleaning.set(true);
        mMVI.ACTION = BlockLayout.Direction.UP;
        int[] arrOffsetY = new int[mMVI.getBlockCount().x];
        int k = mMVI.getVisibleBlockCount() - 1;

        for (int i = 0; i < mMVI.getVisibleLineCount(); i++) {
            for (int j = 0; j < mMVI.getBlockCount().x; j++) {
                arrOffsetY[j] += nextRandomStep();
                mArrBlock.get(k).start(mMVI.ACTION, arrOffsetY[j]);
                k--;
            }
        }

        refreshBlocks();
    }


    public void stopScreenThread() {
        // Clears the running flag first so the thread can end, then joins it, retrying after each
        // interruption until it has ended.
        mScreenThread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                mScreenThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }

        COMPLETE_COUNT = 0;
        mScreenThread = null;
    }

    public boolean getDrawing() {
        return mIsRunningDraw.get();
    }

    public boolean getIsStartedDraw() {
        return isStartedDraw;
    }


    public void resetBlocks(boolean stopDraw)  {
        BlockLayout.Direction dAction = mMVI.ACTION;

        mArrBlock.clear();

        // get used memory percent and convert it
        // to visible line count
        int nMemoryPercent = mMemoryUtil.getUsedPercent();
        // Turns the used percent into grid rows. For example, 20 rows at 63% gives round(12.6),
        // which is 13 lines.
        int nVisibleLineCount = Math.round((float) mMVI.getBlockCount().y * (float) nMemoryPercent / (float) 100);
        // init for measuring memory clean process
        mMemoryData.nStartOffset = 1.0f;
        mMemoryData.nMemoryPercent = nMemoryPercent;

        mMVI.setVisibleLineCount(nVisibleLineCount);

        // block 추가
        int k = 0;
        int[] arrOffsetY = new int[mMVI.getBlockCount().x];
        for (int i = 0; i < mMVI.getVisibleLineCount(); i++) {
            for (int j = 0; j < mMVI.getBlockCount().x; j++) {
                BlockLayout.BlockColor sColor = BlockLayout.BlockColor.COLOR_DEFAULT_BLOCK_R1;

                // 색깔지정
                if (!stopDraw) {
                    // A checkerboard: cells where i+j is odd get the second shade. stopDraw true
                    // uses R1/R2, and false uses G1/G2.
                    if ((i % 2 == 1) && (j % 2 == 0) || (i % 2 == 0) && (j % 2 == 1)) {
                        sColor = BlockLayout.BlockColor.COLOR_DEFAULT_BLOCK_G2;
                    } else {
                        sColor = BlockLayout.BlockColor.COLOR_DEFAULT_BLOCK_G1;
                    }

                } else {
                    if ((i % 2 == 1) && (j % 2 == 0) || (i % 2 == 0) && (j % 2 == 1)) {
                        sColor = BlockLayout.BlockColor.COLOR_DEFAULT_BLOCK_R2;
                    }
                }

                // rect
                Rect rect = new Rect(mMVI.getBlockSize() * j, mMVI.getScreenSize().y - (mMVI.getBlockSize()  * (i+1)),
                        mMVI.getBlockSize() * (j + 1), mMVI.getScreenSize().y - mMVI.getBlockSize() * i);

                // 크기지정
                arrOffsetY[j] += nextRandomStep();
                mArrBlock.add(new BlockAnimation(mMVI.getBlockSize(), sColor, rect));
                mArrBlock.get(k).start(dAction, arrOffsetY[j]);

                k++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Nothing is stepped until startDrawing has set this flag.
        if(mIsRunningDraw == null || !mIsRunningDraw.get())
            return;

        // cnt counts blocks whose step reports done. Only indices that exist in mArrBlock are
        // stepped.
        int cnt = 0;
        for (int i = 0; i < mMVI.getVisibleBlockCount(); i++) {
            if (i < mArrBlock.size() && mArrBlock.get(i) != null) {
                if (mArrBlock.get(i).step(canvas))
                    cnt++;
            }
        }

        // The UP phase ends only after onCleaned has cleared mIsRunningCleaning, even if every
        // block finished earlier. Until then the blocks keep being stepped on each frame.
        if (cnt == mMVI.getVisibleBlockCount() && !mIsRunningCleaning.get() && mMVI.ACTION == BlockLayout.Direction.UP) {
            // when cleaning process is completed, clear draw status and run animation
            fadeOutBackground();

            mIsRunningCleaning.set(false);
            mMVI.ACTION = BlockLayout.Direction.DOWN;

            // and then, re-init block
            resetBlocks(false);
            refreshBlocks();

        } else if(cnt == mMVI.getVisibleBlockCount() && !mIsRunningCleaning.get() && mMVI.ACTION == BlockLayout.Direction.DOWN) {
            // Ending DOWN releases runMemoryClean's guard. The panel is shown at most once per
            // mShowStatus arming.
            mIsRunningProcess.set(false);

            if(mShowStatus) {
                setStatusMsg(true);
                mShowStatus = false;
            }
        }

        // The counter advances once on each frame drawn after the gate opens.
        updateDisplayPercent();
    }

    public void startMemoryClean() {
        // While the first run is pending, the request is deferred until the status panel has fully
        // appeared.
        if(mIsFirst) {
            mStartAutoRun = true;
        } else {
            Logger.logError("startMemoryCliear");
            runMemoryClean();
        }
    }

    public void startDrawing() {
        refreshBlocks();
        mIsRunningDraw.set(true);
        this.invalidate();
        isStartedDraw = true;
    }

    public void runMemoryClean() {

        // Stops a second clean from starting while a cycle is in progress.
        if(mIsRunningProcess.get())
            return;

        mIsRunningProcess.set(true);
        mMemoryUtil.startClean();
        // Stores the current timestamp under this preference key after the clean has started.
        PrefsUtils.putValue(mContext, "LAST_MEMEORY_DATE", DateUtils.getCurrentTimestamp());
    }

    public void refreshBlocks() {
        COMPLETE_COUNT = 0;

        // Only the UP direction restarts blocks. It walks the list in reverse of the order
        // resetBlocks built it.
        if (mMVI.ACTION == BlockLayout.Direction.UP) {
            int[] arrOffsetY = new int[mMVI.getBlockCount().x];

            int k = mMVI.getVisibleBlockCount() - 1;

            for (int i = 0; i < mMVI.getVisibleLineCount(); i++) {
                for (int j = 0; j < mMVI.getBlockCount().x; j++) {
                    arrOffsetY[j] += nextRandomStep();

                    mArrBlock.get(k).start(mMVI.ACTION, arrOffsetY[j]);
                    k--;
                }
            }
        }
    }

    public void refreshView() {
        ((AppCompatActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
}
