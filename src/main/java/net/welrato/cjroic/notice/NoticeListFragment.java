/*
 * Shows the full list for one section, chosen by the "type" argument that
 * NoticeFragment.openNoticeList sets. initViews reads that type, sets the header, icon and API
 * path and posts requestList 200 ms later. requestList adds type-specific parameters, and when the
 * response code is "1", showList binds the "list" array through NoticeFragment.bindNewsItem. mType
 * and mStrAPI are set in initViews and must be in place before requestList runs.
 */
package net.welrato.cjroic.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.json.JsonUtils;
import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.typography.TypefaceUtil;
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
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.TransitionAnimations;
import net.welrato.cjroic.util.Decryptor;
import net.welrato.widget.list.simplelist.SimpleList;

public class NoticeListFragment extends BaseFragment {

	private SimpleList mList;
	
	private ArrayList<String> mArrayData;
	
	/**
	 * API path relative to the base URL, chosen by mType in initViews.
	 */
	private String mStrAPI;
	
	/**
	 * One of the NoticeFragment TYPE_ constants; it selects the API, the request parameters and
	 * the dialog label.
	 */
	private int mType;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		removeLayoutView();
		
		inflateLayout(inflater, container, R.layout.layout_fragment_notice_list);
		
		TypefaceUtil.applyToChildren((ViewGroup) getLayoutView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);
		 
		initViews();
		
		return getLayoutView();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();

	}
	
	private void initViews()
	{
		// Hidden again in requestList's completion callback.
		LoadingDialogUtils.showLoading(getParentActivity(), true);
		
		// Expects the bundle built by openNoticeList. A missing key, or no bundle (the pager
		// builds this page beside the settings and certification pages), reads as TYPE_NEWS.
		mType = getArguments() == null ? NoticeFragment.TYPE_NEWS : getArguments().getInt("type");
		
		mArrayData = new ArrayList<String>();
		
		final Context context = getParentActivity();
		
		TextView tv_title = (TextView)getLayoutView().findViewById(R.id.tv_title);
		((TypefaceUtil) null).setTextSize2(tv_title, 14);
		
		String samMenu = "";
		
		// Every case sets the section code, header text, icon and API path in the same way.
		switch (mType) {
		case NoticeFragment.TYPE_NEWS:
			
			samMenu = "121";
			setSubtitle(samMenu);
			
			tv_title.setText("보안뉴스");
			((ImageView) getLayoutView().findViewById(R.id.iv_icon)).setImageResource(R.drawable.img_news_1);
			mStrAPI = "api/Apps/getNewsFeed";
			
			setTitle2(samMenu);
			break;
		case NoticeFragment.TYPE_NOTICE:
			
			samMenu = "122";
			setSubtitle(samMenu);
			
			tv_title.setText("공지사항");
			((ImageView) getLayoutView().findViewById(R.id.iv_icon)).setImageResource(R.drawable.img_notice_1);
			mStrAPI = "api/Apps/getServiceAnnounce";
			
			setTitle2(samMenu);
			break;
		case NoticeFragment.TYPE_CAST:
			
			samMenu = "123";
			setSubtitle(samMenu);
			
			tv_title.setText("보안알림");
			((ImageView) getLayoutView().findViewById(R.id.iv_icon)).setImageResource(R.drawable.img_msg_1);
			mStrAPI = "api/Raon/getSvcCast";
			
			setTitle2(samMenu);
			break;
		case NoticeFragment.TYPE_PUSH:
			
			samMenu = "124";
			setSubtitle(samMenu);
			
			tv_title.setText("스마트 안심케어 에이전트 알림");
			((ImageView) getLayoutView().findViewById(R.id.iv_icon)).setImageResource(R.drawable.img_pushnoti_1);
			mStrAPI = "api/Apps/getPushList";
			
			setTitle2(samMenu);
			break;
		}
		
		mList = new SimpleList(context, (LinearLayout) getLayoutView().findViewById(R.id.layout_list1)) {
			
			@Override
			public View setEmptyView(int resEmpty) {
				View v = super.setEmptyView(resEmpty);
				TypefaceUtil.applyToChildren((ViewGroup) v, TypefaceUtil.FontType.CONTENTS, 14, View.class);
				
				return v;
			}
			
			@Override
			public <T> void setItemlayout(ItemObject<T> e) {
				
				// Passes this page's type so row dialogs show the matching label and icon.
				NoticeFragment.bindNewsItem(context, (String) e.data, mType, e.view);
				// showList resets the counter to 0, so the n-th row waits n × mAddDelay before it
				// appears.
				DelayedAnimator.showWithDelay(context, e.view, DelayedAnimator.mDelay += DelayedAnimator.mAddDelay); 
				
			}
		};
		
		mList.setEmptyView(R.layout.item_list_empty);
		
		Handler handle = new Handler(Looper.getMainLooper());
		handle.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				requestList(context);
				
			}
		}, 200);
		
	}

	public static NoticeListFragment newInstance(Activity parent, Bundle bundle)
	{
		NoticeListFragment frag = new NoticeListFragment();
		frag.attach((MainActivity) parent, FragmentType.FRAGMENT_NOTICE_LIST.ordinal());
		frag.setArguments(bundle);
		
		return frag;
	}
	
	private void requestList(final Context context) 
	{
		String pcno_type = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO_TYPE");
		String pcno = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");
		
		// Account-number certification sends the ACNO instead of the PCNO
		if (TextMeasureUtils.isNotEmpty(pcno_type) && pcno_type.equals("ACN")) { 
			pcno = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_ACNO");
		}
		
		ParamBuilder pb = new ParamBuilder();
		pb.add("pcno", pcno);
		
		// Only the notice list sends a category filter.
		if (mType == NoticeFragment.TYPE_NOTICE) {
			pb.add("category", "notice");
		}
		
		// Only the push list sends device identifiers, each passed through
		// Decryptor.ParamEncoder.encode.
		if (mType == NoticeFragment.TYPE_PUSH) {
			pb.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
			pb.add("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(context)));
		}
		
		// The paging values are fixed: skip is sent empty and limit as "20".
		pb.add("skip", "");
		pb.add("limit", "20");	
		pb.add("svc", "cjroic");
				
		String url = "https://api.example/" + mStrAPI;
		
		Logger.logError("url: " + url);
		
		pb.logParams();
		
		new RequestTask("POST", url, pb.getQuery(), new RequestTask.ResultListener() {
			
			@Override
			public void onComplete(boolean bSuccess, int reponse, String value) {
				LoadingDialogUtils.showLoading(getParentActivity(), false);
				
				String[] result = ResponseParser.parseStringResponse(bSuccess, getParentActivity(), value, true, "");
				 
				// Rows are bound only when result[0] is "1"; otherwise the list is left as it is.
				if (result[0].equals("1")) {
					 
					showList(result[1]);
					 
				}
			}
		}).execute();
	}

	private void showList(String response) {
		
		mArrayData.clear();
		
		// Replaces the list with the parsed "list" array from the response.
		mArrayData = JsonUtils.parseStringList(JsonUtils.getJsonString(response, "list"));
		
		// Starts the row fade-in stagger at zero.
		DelayedAnimator.mDelay = 0; 
		
		mList.setListData(mArrayData, R.layout.item_list_notice);
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the pair 1000 and 99998 returns to NoticeFragment with a left transition and no
		// bundle; any other result goes to the superclass.
		if (requestCode == 1000 && resultCode == 99998) {
			((MainActivity) getParentActivity()).showFragment(FragmentType.FRAGMENT_NOTICE, TransitionAnimations.ANIMATION_LEFT_IN_OUT, null);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
