/*
 * Shows the user's reservation history and opens the form for a new reservation. On view creation
 * it inflates the layout and builds a SimpleList. About 200 ms later it shows a loading indicator
 * and posts a trace request, and each entry of the response is bound by bindReserveItem. Tapping a
 * row expands or collapses it with scale animations, and finished entries also reveal a completion
 * note. The package-private fields are shared with the dialog classes, which fill the date and
 * time lists and the three spinner positions that the dialog's submit reads.
 */
package net.welrato.cjroic.fragments.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.json.JsonUtils;
import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.typography.TypefaceUtil;
import app.util.AnimationHelper;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.ArrayList;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.DelayedAnimator;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.util.Decryptor;
import net.welrato.widget.list.simplelist.SimpleList;

public class ReserveRemoteFragment extends BaseFragment {
	/**
	 * Read from preferences in setupViews and sent as pcno with every trace and save request.
	 */
	String 				mStrPCNO;
	/**
	 * Positions chosen in the dialog's spinners; -1 marks an empty date or time list.
	 */
	int 				mSpinnerValue1, mSpinnerValue2, mSpinnerValue3;	//날짜. 시간, 문의타입
	/**
	 * Each entry is {display text, request value}, indexed the same way as the matching spinner.
	 */
	ArrayList<String[]> mArrayReserveDate, mArrayReserveTime;	//spinner data

    private String samMenu = "140";
	private ArrayList<String> mArrayData;
	private SimpleList mList;

	/**
	 * Keeps an insertion only if every character is whitespace, a letter or digit in any script,
	 * or one of the listed punctuation marks. Returning "" drops the whole inserted text, not just
	 * the bad character, so pasting "ab#" inserts nothing and shows a toast. Returning null keeps
	 * the input unchanged.
	 */
	InputFilter textFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (Character.isWhitespace(source.charAt(i)) ||
						source.charAt(i)=='·' ||
						source.charAt(i)=='‥' ||
						source.charAt(i)=='_' ||
						source.charAt(i)=='-' ||
						source.charAt(i)=='^' ||
						source.charAt(i)==',' ||
						source.charAt(i)=='.' ||
						source.charAt(i)=='?' ||
						Character.isLetterOrDigit(source.charAt(i))) {
					// allowed character
				} else {
					Toast.makeText(getParentActivity(), "특수문자/이모티콘은 입력하실 수 없습니다.", Toast.LENGTH_SHORT).show();
					return "";
				}
			}
			return null;
		}
	};

    private void setupViews() {
		mStrPCNO = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");

		TypefaceUtil.setTextSize2(getLayoutView().findViewById(R.id.tv_desc), 14);
		mArrayData 	= new ArrayList<>();

		final Context context = getParentActivity();
		(this.mList = new SimpleList(getParentActivity(), (LinearLayout) getLayoutView().findViewById(R.id.layout_list1)) {
			@Override public View setEmptyView(int emptyResId) {
				View layout = super.setEmptyView(emptyResId);
				TypefaceUtil.applyToChildren((ViewGroup) layout, TypefaceUtil.FontType.CONTENTS, 14, View.class);
				return layout;
			}

			@Override public <T> void setItemlayout(ItemObject<T> item) {
				View itemView = bindReserveItem(context, (String) item.data, item.view);

				// The shared delay is increased before each use, so rows fade in one after
				// another; showReserveList resets it to 0 so every reload starts again from the
				// first row.
				DelayedAnimator.showWithDelay(context, itemView, DelayedAnimator.mDelay += DelayedAnimator.mAddDelay);
			}
		}).setEmptyView(R.layout.item_list_empty);
		getLayoutView().findViewById(R.id.btn_1).setOnClickListener(v -> {
			onRequestClick(v);
		});
		// Posted on the main looper so the first request starts 200 ms after the views are set up.
		new Handler(Looper.getMainLooper()).postDelayed(() ->{
			loadRemoteData();
		}, 200);
	}

	private void showReserveList(String json) {
		DelayedAnimator.mDelay = 0;
		mArrayData.clear();
		mList.removeAll();

		// Rows come from the "trs" array of the response, and each row reaches bindReserveItem as
		// a JSON string.
		mArrayData = JsonUtils.parseStringList(JsonUtils.getJsonString(json,"trs"));
		mList.updateList(mArrayData, R.layout.item_list_remote);
	}

	/**
	 * The tag on layoutQ records the row state, where "Y" means expanded. Collapsing shrinks the
	 * contents vertically toward the top over 200 ms and hides both panels when it ends. Expanding
	 * shows the question panel, grows the contents back and, as that starts, widens tvA from the
	 * left over 400 ms.
	 */
	private void toggleDetail(LinearLayout layoutQ, ImageView ivSwitch, LinearLayout layoutA, LinearLayout layoutContents, TextView tvA, String change_date, String rsv_status_cd, TextView tvAnswerStatus, View v) {
		ScaleAnimation scaleAnimation;
		if (layoutQ.getTag().equals("Y")) {
			layoutQ.setTag("N");
			ivSwitch.setImageResource(R.drawable.btn_list_open);
			scaleAnimation 		= new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ScaleAnimation finalScaleAnimation = scaleAnimation;
			AnimationHelper.setupAnimation(finalScaleAnimation, 200, false, new AnimationHelper.AnimationCallback() {

				@Override
				public void onEnd(Animation animation) {
					layoutQ.setVisibility(View.GONE);
					layoutA.setVisibility(View.GONE);
				}
			});
			AnimationHelper.setInterpolator(getParentActivity(), scaleAnimation, android.R.anim.accelerate_interpolator);
			layoutContents.startAnimation(scaleAnimation);

		} else {

			layoutQ.setTag("Y");
			layoutQ.setVisibility(View.VISIBLE);
			ivSwitch.setImageResource(R.drawable.btn_list_close);
			scaleAnimation 		= new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			AnimationHelper.setupAnimation(scaleAnimation, 200, false, new AnimationHelper.AnimationCallback() {

				@Override
				public void onStart(Animation animation) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					AnimationHelper.setupAnimation(scaleAnimation, 400, false, null);
					AnimationHelper.setInterpolator(getParentActivity(), scaleAnimation, android.R.anim.decelerate_interpolator);
					tvA.startAnimation(scaleAnimation);
				}
			});
			AnimationHelper.setInterpolator(getParentActivity(), scaleAnimation, android.R.anim.decelerate_interpolator);

			layoutContents.startAnimation(scaleAnimation);


		}

		// The answer panel only applies to completed entries (status "C") that have a change date.
		// Its own tag flips on every tap. On opening, the panel stays invisible and showDetail
		// runs 400 ms later, after the expand animation has had time to play.
		String rsv_status_styp = rsv_status_cd;
		if((TextMeasureUtils.hasText(change_date)) &&  (rsv_status_styp.equals("C"))) {
			if(layoutA.getTag().equals("Y")){
				layoutA.setTag("N");
			}else {
				layoutA.setVisibility(View.INVISIBLE);
				layoutA.setTag("Y");
				// showDetail re-checks the tag, so a second tap within 400 ms flips it back to "N"
				// and the panel is not revealed.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					showDetail(layoutA, tvAnswerStatus);
				}, 400);
			}
		}
	}

	/**
	 * Returns without doing anything when hasSuBinary reports true, and stops when
	 * showNoNetworkAlert returns true. Otherwise it opens the request dialog under the tag
	 * "REMOTE_REQUEST", which the dialog classes later use to dismiss it.
	 */
	private void onRequestClick(View v) {

		if(MainActivity.hasSuBinary(getParentActivity())) {
			return;
		}

		if (MainActivity.showNoNetworkAlert(getParentActivity())) {
			return;
		}
		DialogUtils.showDialog(getParentActivity(), R.layout.dialog_remote_request, "REMOTE_REQUEST", new ReserveDialogListener(this));
	}

	private void loadRemoteData() {
		LoadingDialogUtils.showLoading(getParentActivity(), true);
		requestReserveTrace();
	}

	private void showDetail(LinearLayout layoutA2, TextView tvAnswerStatus) {
		if (layoutA2.getTag().equals("Y")) {
			layoutA2.setVisibility(View.VISIBLE);
			ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			AnimationHelper.setupAnimation(scaleAnimation, 300, false, null);
			AnimationHelper.setInterpolator(getParentActivity(), scaleAnimation, android.R.anim.decelerate_interpolator);
			tvAnswerStatus.startAnimation(scaleAnimation);
		}
	}

	public static ReserveRemoteFragment newInstance(Activity activity, Bundle bundle) {
		ReserveRemoteFragment fragment = new ReserveRemoteFragment();
		fragment.attach((MainActivity) activity, FragmentType.FRAGMENT_REMOTE.ordinal());
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onReady() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops any previously inflated layout before inflating again. setupViews has to run after
        // inflation, because it looks up the list container, the button and the description in
        // that view.
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_remote);

        TypefaceUtil.applyToChildren((ViewGroup) getLayoutView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);

        setupViews();

		setSubtitle(samMenu);

		return getLayoutView();
	}

	@Override
	public void onDestroyView() {
		setTitle2(samMenu);
		super.onDestroyView();
	}

	/**
	 * Fetches the reservation history and passes the payload to showReserveList on status "1", and
	 * hides the loading indicator whatever the result. It runs after the initial delay and again
	 * from SaveCallback after a successful save, and each time the list is rebuilt from scratch.
	 */
	final void requestReserveTrace() {
		Logger.logError("url: " + "https://service.example/api/Apps/getReserveTraceByPcNo");
		final ParamBuilder paramBuilder = new ParamBuilder();
		paramBuilder.add("view", "1");
		paramBuilder.add("pcno", 		mStrPCNO);
        paramBuilder.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
		paramBuilder.add("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(getParentActivity())));
		paramBuilder.logParams();

		new RequestTask("POST", "https://service.example/api/Apps/getReserveTraceByPcNo", paramBuilder.getQuery(), new RequestTask.ResultListener() {
			@Override public void onComplete(boolean success, int statusCode, String result) {
				LoadingDialogUtils.showLoading(getParentActivity(), false);
                String[] results = ResponseParser.parseStringResponse(success, getParentActivity(), result, true, "");
				if ( results[0].equals("1"))
					showReserveList(results[1]);
                LoadingDialogUtils.showLoading(getParentActivity(), false);
            }
		}).execute();
	}

	/**
	 * Fills one history row from its JSON string and wires its tap to toggleDetail. Both panels
	 * start with the tag "N" (collapsed), since toggleDetail and showDetail compare against these
	 * tags.
	 */
	public View bindReserveItem(Context context, String item, View view){
		TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);
		LinearLayout layoutContents  	= (LinearLayout) view.findViewById(R.id.layout_contents);
		LinearLayout layoutQ  			= (LinearLayout) view.findViewById(R.id.layout_q);
		LinearLayout layoutA  			= (LinearLayout) view.findViewById(R.id.layout_a);
		ImageView ivSwitch  			= (ImageView) view.findViewById(R.id.iv_switch);
		ImageView ivStatus  			= view.findViewById(R.id.iv_icon);
		layoutQ.setTag("N");
        layoutA.setTag("N");
		final String rsv_status_cd  = JsonUtils.getJsonString(item, "rsv_status_cd");//  C 상담/점검완료
		final String rec_kind  		= JsonUtils.getJsonString(item, "rec_kind");
		final String change_date 	= JsonUtils.getJsonString(item, "change_date");
		final String add_date 		= JsonUtils.getJsonString(item, "add_date");
		final String question 		= JsonUtils.getJsonString(item, "question");
		TextView tvAnswerStatus = (TextView) view.findViewById(R.id.tv_a);

		// Only completed entries get the completion icon, and their status line is filled only
		// when change_date is non-empty; other rows keep the layout's defaults.
		if(rsv_status_cd.equals("C")) {
			ivStatus.setImageResource(R.drawable.img_complete);
			if(TextMeasureUtils.isNotEmpty(change_date)) {
				tvAnswerStatus.setText(change_date + "에 상담/점검 완료");
				TypefaceUtil.setTextSize2(tvAnswerStatus, 12);
			}
		}
		((TextView)view.findViewById(R.id.tv_date)).setText(add_date);
		((TextView)view.findViewById(R.id.tv_memo)).setText(rec_kind);
		TextView tvQuestion = (TextView)view.findViewById(R.id.tv_q);
		// The kind is shown in bold on its own line, and newlines in the question become <br> so
		// that Html.fromHtml keeps the line breaks.
		tvQuestion.setText(Html.fromHtml("<b>" + rec_kind + "</b><br>" + question.replace("\n", "<br>")));
		TypefaceUtil.setTextSize2(tvQuestion, 12);

		view.setOnClickListener(v -> {
			toggleDetail(layoutQ, ivSwitch, layoutA, layoutContents, tvQuestion, change_date, rsv_status_cd, tvAnswerStatus, v);
		});
		return view;
	}

	/**
	 * Requests the time slots for the date at position, using that date's value string as the ymd
	 * query, and refills the spinner with the results. DateSelectedListener calls it whenever a
	 * date is picked.
	 */
	public void loadTimeSlots(Spinner spinner, int position) {
		final String requestUrl = "https://service.example/api/Apps/getReserveHopeHHmm?ymd=" + mArrayReserveDate.get(position)[1];
		new RequestTask("GET", requestUrl, "", new RequestTask.ResultListener() {
			@Override public void onComplete(boolean success, int statusCode, String result) {
                LoadingDialogUtils.showLoading(getParentActivity(), false);
                String[] results = ResponseParser.parseStringResponse(success, getParentActivity(), result, true, "");
				if ( results[0].equals("1")) {
					ArrayList<String> mArryList = JsonUtils.parseStringList(JsonUtils.getJsonString(results[1],"time"));
					String[] arry = new String[mArryList.size()];
					// the time list must match the spinner's positions for the selected date only
					mArrayReserveTime.clear();
					for(int i=0; i<mArryList.size(); i++) {
						arry[i] = JsonUtils.getJsonString(mArryList.get(i), "text");
						mArrayReserveTime.add(new String[]{arry[i], JsonUtils.getJsonString(mArryList.get(i), "val")});
					}


					// The adapter array and the list are filled in the same loop, so time position
					// i maps to mArrayReserveTime index i; selecting a time stores that position
					// in mSpinnerValue2.
					ArrayAdapter adapterSpinner = new ArrayAdapter<String>(getParentActivity(), R.layout.item_sp_default, arry);
					spinner.setAdapter(adapterSpinner);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							mSpinnerValue2 = position;
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});

					// An empty list is marked with -1, so the range check in onSubmitClick refuses
					// the request instead of indexing into an empty list.
					if(mArrayReserveDate.size() < 1) {
						mSpinnerValue1 = -1;
					}

					if(mArrayReserveTime.size() < 1) {
						mSpinnerValue2 = -1;
					}

                }
            }
        }).execute();
	}

}
