/*
 * Shows a list of the user's submitted inquiries and a dialog for sending a new one, both backed
 * by POST requests built with ParamBuilder. loadReserveTrace reads the stored identifier into
 * mStrPCNO, fetches the trace and hands the "trs" array to loadInquiryList, which feeds
 * SimpleList; each row is then filled by bindItem, and tapping it runs toggleAnswer. The submit
 * path in showInquiryDialog reuses mStrPCNO and mSpinnerValue, so it relies on a trace load having
 * run first; after a successful submit the list is reloaded. Expanded or collapsed state lives in
 * the "Y"/"N" view tags of each row's question and answer layouts.
 */
package net.welrato.cjroic.inquiry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.dialog.MessageDialogs;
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
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.DelayedAnimator;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.consult.request.ConsultRequestType;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.util.Decryptor;
import net.welrato.widget.list.simplelist.SimpleList;

public class InquiryFragment extends BaseFragment {
	
	/**
	 * Menu code passed to setSubtitle and setTitle2, and restored as the title when the request
	 * dialog is destroyed.
	 */
	private String samMenu = "160";
	

	/**
	 * Filled by loadReserveTrace from preferences and sent as "pcno" by both requests.
	 */
	private String mStrPCNO;
	private SimpleList mList;
	private ArrayList<String> mArrayData;
	/**
	 * Position chosen in the request-type spinner, used as an index into
	 * ConsultRequestType.REQUEST_VALUE.
	 */
	private int mSpinnerValue;

	private void loadInquiryList(String result) {
		// Resetting the shared delay to 0 makes the staggered row animation start over, so row n
		// of the new list appears after n times mAddDelay rather than continuing from the previous
		// list.
		DelayedAnimator.mDelay = 0;
		mArrayData.clear();
		mList.removeAll();
		// The server payload's "trs" value is parsed into one JSON string per row, and each row is
		// later read field by field in bindItem.
		mArrayData = JsonUtils.parseStringList(JsonUtils.getJsonString(result, "trs"));
		
		mList.setListData(mArrayData, R.layout.item_list_remote);
	}

	private void initViews() {
		TypefaceUtil.setTextSize2(getLayoutView().findViewById(R.id.tv_desc), 14);

		// Must exist before the first load, because loadInquiryList clears it before replacing it.
		mArrayData = new ArrayList<String>();
		Context context = getParentActivity();
		(mList = new SimpleList(context, (LinearLayout) getLayoutView().findViewById(R.id.layout_list1)) {
			@Override
			public View setEmptyView(int resId) {
				View v = super.setEmptyView(resId);
				// The empty view gets the same content font and 14 size as the rows.
				TypefaceUtil.applyToChildren((ViewGroup) v, TypefaceUtil.FontType.CONTENTS, 14, View.class);
				return v;
			}

			@Override
			public <T> void setItemlayout(SimpleList.ItemObject<T> object) {
				bindItem(context, (String) object.data, object.view);
				// The delay grows with each row bound, so with mAddDelay of 50 the first three
				// rows appear at 50, 100 and 150.
				DelayedAnimator.showWithDelay(context, object.view, (DelayedAnimator.mDelay += DelayedAnimator.mAddDelay));
			}
		}).setEmptyView(R.layout.item_list_empty);

		// The first load is posted 200 ms later on the main thread instead of running inline
		// during onCreateView.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			refresh();
		}, 200);

		getLayoutView().findViewById(R.id.btn_1).setOnClickListener((view) -> {
			showInquiryDialog(context, view);
		});
	}

	/**
	 * Flips a row between collapsed and expanded using layQ's tag, and also schedules the answer
	 * panel for finished rows; tvMemo receives the question text view from bindItem.
	 */
	private void toggleAnswer(LinearLayout layQ, ImageView ivSwitch, LinearLayout layA, LinearLayout layRoot, TextView tvMemo, String changeDate, String rsvStatusCd, TextView tvA, View view) {
		if (layQ.getTag().equals("Y")) {
			layQ.setTag("N");
			ivSwitch.setImageResource(R.drawable.btn_list_open);

			// Scales the row's height from full to zero with the pivot at the top; the layouts are
			// hidden only once the animation ends, so the shrink stays visible.
			ScaleAnimation s = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0);
			AnimationHelper.setupAnimation(s, 200, false, new AnimationHelper.AnimationCallback() {
				@Override
				public void onEnd(Animation animation) {
					layQ.setVisibility(View.GONE);
					layA.setVisibility(View.GONE);
				}
			});
			AnimationHelper.setInterpolator(getParentActivity(), s, android.R.anim.accelerate_interpolator);
			layRoot.startAnimation(s);

		} else {
			layQ.setTag("Y");
			// Made visible before the grow animation starts, otherwise the animation would run on
			// a view with no height.
			layQ.setVisibility(View.VISIBLE);
			ivSwitch.setImageResource(R.drawable.btn_list_close);

			ScaleAnimation s = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0);
			AnimationHelper.setupAnimation(s, 200, false, new AnimationHelper.AnimationCallback() {
				@Override
				public void onStart(Animation animation) {
					// On start, the question text also grows horizontally from its left edge over
					// 400 ms, twice the row's 200 ms.
					ScaleAnimation a = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF,
							0, Animation.RELATIVE_TO_SELF, 0);
					AnimationHelper.setupAnimation(a, 400, false, null);
					AnimationHelper.setInterpolator(getParentActivity(), a, android.R.anim.decelerate_interpolator);
					tvMemo.startAnimation(a);
				}
			});
			AnimationHelper.setInterpolator(getParentActivity(), s, android.R.anim.decelerate_interpolator);
			layRoot.startAnimation(s);
		}

		// The answer panel only takes part when the item has a change date and status "C"; other
		// rows toggle just the question.
		if (TextMeasureUtils.isNotEmpty(changeDate)) {
			if (rsvStatusCd.equals("C")) {
				if (layA.getTag().equals("Y")) {
					layA.setTag("N");
				} else {
					// Kept INVISIBLE for the 400 ms delay so it takes its space without showing
					// before its own animation.
					layA.setVisibility(View.INVISIBLE);
					layA.setTag("Y");
					// showLayoutAnimated rechecks the tag, so if the row is tapped again within
					// 400 ms the tag is already "N" and nothing is shown.
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						showLayoutAnimated(layA, tvA);
					}, 400);
				}
			}
		}
	}

	private void refresh() {
		loadReserveTrace();
	}

	/**
	 * Opens the request dialog, wires the type spinner, the memo field and its buttons, and swaps
	 * the title while the dialog is open.
	 */
	private void showInquiryDialog(Context context, View view) {
		DialogUtils.showDialog(getParentActivity(),
				R.layout.dialog_inquery_request,
				"INQUERY_REQUEST", new DialogUtils.DialogListener() {

					@Override
					public void onViewDestroyed(final Dialog dlg, String tag) {
						setTitle2(samMenu);
					}

					@Override
					public void onViewCreated(final Dialog dlg, String tag) {
						setSubtitle("161");
						// Not cancelable, so the dialog closes only through the close button or
						// after a submit.
						dlg.setCancelable(false);

						Spinner sp1 = (Spinner) dlg.findViewById(R.id.spinner1);
						EditText et3 = (EditText) dlg.findViewById(R.id.editText3);

						// The spinner shows REQUEST labels, and the chosen position is later used
						// to read REQUEST_VALUE, so both arrays must stay in the same order.
						sp1.setAdapter(new ArrayAdapter(getParentActivity(), R.layout.item_sp_default, ConsultRequestType.REQUEST));
						sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								mSpinnerValue = arg2;
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});

						dlg.findViewById(R.id.btn_close).setOnClickListener((v) -> {
							closeDialog(et3, tag, v);
						});

						// Input passes specialCharFilter first and is then capped at 200
						// characters.
						et3.setFilters(new InputFilter[] {specialCharFilter, new InputFilter.LengthFilter(200) });

						dlg.findViewById(R.id.btn_1).setOnClickListener((v) -> {
							submitRequest(et3, context, tag, v);
						});

						DialogDragHelper.makeDraggable(dlg.findViewById(R.id.layout_root),
								dlg.findViewById(R.id.layout_title), dlg);

						setTitle2("161");
					}
					
					private void closeDialog(EditText et3, String tag, View v) {
						DeviceUtils.hideKeyboard(getParentActivity(), et3);
						DialogUtils.dismissByTag(getParentActivity(), tag);
					}

					private void submitRequest(EditText et3, Context context, String tag, View v) {
						// Each alert check returns true when it has shown a warning, and the
						// submit stops there.
						if (MainActivity.showAirplaneModeAlert(getParentActivity()))
							return;

						if (MainActivity.showNoNetworkAlert(getParentActivity()))
							return;

						String strMemo = et3.getText().toString();
						// An empty memo shows a message and aborts before any loading indicator or
						// request.
						if (!TextMeasureUtils.isNotEmpty(strMemo)) {
							MessageDialogs.showGravityMessage(getParentActivity(), "내용을 입력하세요.", 19);
							return;
						}

						LoadingDialogUtils.showLoading(getParentActivity(), true);

						ParamBuilder params = new ParamBuilder();
						params.add("pcno", mStrPCNO);
						params.add("rec_kind", ConsultRequestType.REQUEST_VALUE[mSpinnerValue]);
						params.add("memo", TextMeasureUtils.isNotEmpty(strMemo) ? Decryptor.ParamEncoder.encode(strMemo) : "");
						params.add("join_way", "B");
						params.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
						params.add("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(getParentActivity())));

						// The URL is written through the error log level along with the
						// parameters.
						Logger.logError("Url: " + "https://api.example/api/Apps/saveReserveRegist");
						params.logParams();

						new RequestTask("POST", "https://api.example/api/Apps/saveReserveRegist", params.getQuery(), new RequestTask.ResultListener() {

							@Override
							public void onComplete(boolean succeed, int returnCode, String result) {
								LoadingDialogUtils.showLoading(getParentActivity(), false);

								String[] arrResult = ResponseParser.parseStringResponse(succeed, getParentActivity(), result, true, "");
								// A first element of "1" marks success; only then is a
								// confirmation shown and the list reloaded so the new inquiry
								// appears.
								if (arrResult[0].equals("1")) {
									MessageDialogs.showGravityMessage(getParentActivity(), "정상 접수되었습니다.", 19);
									DeviceUtils.hideKeyboard(context, v);
									loadReserveTrace();
								}
								
								DeviceUtils.hideKeyboard(getParentActivity(), et3);
							}
						}).execute();

						// The dialog is dismissed right after the request starts, not after its
						// response, so the response handler works without the dialog.
						DialogUtils.dismissByTag(getParentActivity(), tag);
					}
				});
	}

	private void showLayoutAnimated(LinearLayout layA, TextView tvA) {
		// Runs only if the answer panel is still marked expanded after the delay set in
		// toggleAnswer.
		if (layA.getTag().equals("Y")) {
			// Grows the answer text horizontally from its right edge, since the X pivot is 1.
			ScaleAnimation a = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF,
					1, Animation.RELATIVE_TO_SELF, 0);
			layA.setVisibility(View.VISIBLE);
			AnimationHelper.setupAnimation(a, 300, false, null);
			AnimationHelper.setInterpolator(getParentActivity(), a, android.R.anim.decelerate_interpolator);
			tvA.startAnimation(a);
		}
	}

	public static InquiryFragment newInstance(Activity activity, Bundle args) {
		InquiryFragment fragment = new InquiryFragment();
		// The fragment type's ordinal is the identifier passed to attach on the host activity.
		fragment.attach((MainActivity) activity, FragmentType.FRAGMENT_INQUIRY.ordinal());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any previously inflated layout is dropped so each call builds a fresh view tree before
		// initViews looks up its views.
		removeLayoutView();
		inflateLayout(inflater, container, R.layout.layout_fragment_inquery);

		setSubtitle(samMenu);
		initViews();

		return getLayoutView();
	}

	private void loadReserveTrace() {

		// The stored type decides which preference key holds the identifier: "ACN" selects the
		// account key, anything else the PC number key.
		String status = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO_TYPE");
		mStrPCNO = PrefsUtils.getString2(getParentActivity(), status.equals("ACN") ? "CERTIFICATION_ACNO" : "CERTIFICATION_PCNO");

		LoadingDialogUtils.showLoading(getParentActivity(), true);

		ParamBuilder params = new ParamBuilder();
		params.add("view", "2");
		params.add("pcno", mStrPCNO);
		params.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
		params.add("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(getParentActivity())));

		Logger.logError("url: " + "https://api.example/api/Apps/getReserveTraceByPcNo");
		params.logParams();

		new RequestTask("POST", "https://api.example/api/Apps/getReserveTraceByPcNo", params.getQuery(), new RequestTask.ResultListener() {

					@Override
					public void onComplete(boolean succeed, int returnCode, String result) {
						LoadingDialogUtils.showLoading(getParentActivity(), false);

						// On a result starting with "1", element 1 holds the JSON that
						// loadInquiryList expects; other results leave the current list unchanged.
						String[] arrResponse = ResponseParser.parseStringResponse(succeed, getParentActivity(), result, true, "");
						if (arrResponse[0].equals("1"))
							loadInquiryList(arrResponse[1]);
					}
				}).execute();
	}

	// Allows only letters, digits, whitespace and a few punctuation marks
	InputFilter specialCharFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			for (int i = start; i < end; i++) {
				if (Character.isWhitespace(source.charAt(i))
						|| source.charAt(i) == '·'
						|| source.charAt(i) == '‥'
						|| source.charAt(i) == '_'
						|| source.charAt(i) == '-'
						|| source.charAt(i) == '^'
						|| source.charAt(i) == ','
						|| source.charAt(i) == '.'
						|| source.charAt(i) == '?'
						|| Character.isLetterOrDigit(source.charAt(i))) {
					continue;
				} else {
					Toast.makeText(getParentActivity(), "특수문자/이모티콘은 입력하실 수 없습니다.", Toast.LENGTH_SHORT).show();
					// Returning an empty string drops the whole inserted chunk, so pasting "ab#"
					// inserts nothing, not "ab"; a toast explains the rejection.
					return "";
				}
			}
			// Null keeps the source text unchanged when every character passed.
			return null;
		}
	};

	/**
	 * Fills one row from its JSON string: date, request type, question and, for status "C", the
	 * formatted answer, then attaches the tap toggle.
	 */
	public View bindItem(Context context, String item, View view) {
		TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);

		LinearLayout layRoot = (LinearLayout) view.findViewById(R.id.layout_contents);
		LinearLayout layQ = (LinearLayout) view.findViewById(R.id.layout_q);
		LinearLayout layA = (LinearLayout) view.findViewById(R.id.layout_a);
		// Each bound row starts collapsed, matching the "N" branch that toggleAnswer expects on
		// the first tap.
		layQ.setTag("N");
		layA.setTag("N");

		ImageView ivSwitch = (ImageView) view.findViewById(R.id.iv_switch);
		ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);

		String addDate = JsonUtils.getJsonString(item, "add_date");
		String rsvStatusCd = JsonUtils.getJsonString(item, "rsv_status_cd");
		String tvMemo1 = JsonUtils.getJsonString(item, "rec_kind");
		String changeDate = JsonUtils.getJsonString(item, "change_date");
		String result = JsonUtils.getJsonString(item, "proc_memo");
		String tvMemo2 = JsonUtils.getJsonString(item, "question");
		TextView tvA = (TextView) view.findViewById(R.id.tv_a);

		// Status "C" switches the icon to the completed image and fills the answer text only when
		// a process memo exists.
		if (rsvStatusCd.equals("C")) {
			ivIcon.setImageResource(R.drawable.img_complete);

			if (TextMeasureUtils.isNotEmpty(result)) {
				tvMemo2 = tvMemo2.replace("\n", "<br>");
				tvA.setText(Html.fromHtml(result));
				TypefaceUtil.setTextSize2(tvA, 12);
			}
		}

		((TextView) view.findViewById(R.id.tv_date)).setText(addDate);

		TextView tvMemo = (TextView) view.findViewById(R.id.tv_memo);
		tvMemo.setText(tvMemo1);

		TextView tvQ = (TextView) view.findViewById(R.id.tv_q);
		// The request type is shown bold above the question, with line breaks turned into HTML
		// breaks so Html.fromHtml keeps them.
		Spanned memo = Html.fromHtml("<b>" + tvMemo1 + "</b><br>"+ tvMemo2.replace("\n", "<br>"));

		// LinkMovementMethod makes any links in the question HTML tappable.
		tvQ.setMovementMethod(LinkMovementMethod.getInstance());
		tvQ.setText(memo);
		TypefaceUtil.setTextSize2(tvQ, 12);

		view.setOnClickListener((v) -> {
			toggleAnswer(layQ, ivSwitch, layA, layRoot, tvQ, changeDate, rsvStatusCd, tvA, v);
		});

		return view;
	}
}
