/*
 * Shows four feed sections (news, notice, cast, push) on one screen, each drawn by its own
 * SimpleList in a container from mResListLayout. initViews builds the lists, hides the third
 * section and posts requestFeed 200 ms later. requestFeed POSTs the certification number, and its
 * callback hands the body to loadFeed, which splits it into four JSON arrays in TYPE_ order. Rows
 * are filled by the static bindNewsItem, which NoticeListFragment also uses, and tapping a section
 * header opens NoticeListFragment for that type.
 */
package net.welrato.cjroic.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.ArrayList;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.custom.DelayedAnimator;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.TransitionAnimations;
import net.welrato.widget.list.simplelist.SimpleList;

public class NoticeFragment extends BaseFragment {

	/**
	 * These values are also the index into mList, mArrayData, mResListLayout and mResTop, and the
	 * "type" argument passed to NoticeListFragment.
	 */
	public static final int TYPE_NEWS   = 0;
	public static final int TYPE_NOTICE = 1;
	public static final int TYPE_CAST   = 2;
	public static final int TYPE_PUSH   = 3;

	private final int[] mResListLayout = new int[] {
		R.id.layout_list1,
		R.id.layout_list2,
		R.id.layout_list3,
		R.id.layout_list4
	};
	
	/**
	 * Section headers, parallel to mResListLayout; the loop in initViews indexes both arrays by i,
	 * so they must keep the same length and order.
	 */
	private final int[] mResTop = new int[] {
			R.id.layout_top1,
			R.id.layout_top2,
			R.id.layout_top3,
			R.id.layout_top4
		};
	
	private SimpleList[] mList;
	
	/**
	 * One list of JSON object strings per section, rebuilt in TYPE_ order on each loadFeed.
	 */
	private ArrayList<ArrayList<String>> mArrayData;
	
	/**
	 * Passed to setSubtitle when the view is created and to setTitle2 when it is destroyed.
	 */
	private String samMenu = "120";
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		removeLayoutView();
		
		inflateLayout(inflater, container, R.layout.layout_fragment_notice);
		
		TypefaceUtil.applyToChildren((ViewGroup) getLayoutView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);
		 
		initViews();
		
		setSubtitle(samMenu);
		
		return getLayoutView();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();

		setTitle2(samMenu);
	
	}
	
	private void initViews(){
		
		// Shown here and hidden only in requestFeed's completion callback, so it stays up through
		// the 200 ms delay and the request.
		LoadingDialogUtils.showLoading(getParentActivity(), true);
		
		mArrayData = new ArrayList<ArrayList<String>>(); 
		
		mList = new SimpleList[mResListLayout.length];
		
		final Context context = getParentActivity();
		for (int i = 0; i < mResListLayout.length; i++) {
			// A final copy of i, because the anonymous SimpleList below cannot capture the
			// changing loop variable.
			final int listType = i;
			mList[i] = new SimpleList(context, (LinearLayout) getLayoutView().findViewById(mResListLayout[i])) {
				
				// Empty views are inflated after the root-wide font pass in onCreateView, so they
				// need the same font applied here.
				@Override
				public View setEmptyView(int resEmpty) {
					View v = super.setEmptyView(resEmpty);
					TypefaceUtil.applyToChildren((ViewGroup) v, TypefaceUtil.FontType.CONTENTS, 14, View.class);
					
					return v;
				}
				
				@Override
				public <T> void setItemlayout(ItemObject<T> e) {
					
					// e.data is one JSON object string from loadFeed; listType decides the label
					// and icon in the detail dialog.
					bindNewsItem(context, (String) e.data, listType, e.view);
					// The shared static counter grows by mAddDelay for every row bound in any
					// section, so rows fade in one after another: after loadFeed sets it to 100,
					// the n-th row bound waits 100 + n × mAddDelay.
					DelayedAnimator.showWithDelay(context, e.view, DelayedAnimator.mDelay += DelayedAnimator.mAddDelay); 
				}
			};
			
			mList[i].setEmptyView(R.layout.item_list_empty);
			
			// The cast list (index 2) is hidden together with its header and container
			if(i == 2) {
				// The cast section still receives data in loadFeed; only its container, header and
				// the container's parent are hidden.
				getLayoutView().findViewById(mResListLayout[i]).setVisibility(View.GONE);
				getLayoutView().findViewById(mResTop[i]).setVisibility(View.GONE);
				((View) getLayoutView().findViewById(mResListLayout[i]).getParent()).setVisibility(View.GONE);
			}
			
			final int type = i;
			getLayoutView().findViewById(mResTop[i]).setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					openNoticeList(type, v);
				}
			});
		}
		
		// requestFeed runs 200 ms later on the main thread, after onCreateView has returned the
		// inflated layout.
		Handler handle = new Handler(Looper.getMainLooper());
		handle.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestFeed();
			}
		}, 200);
		
		
	}
	
	private void loadFeed(String result) {
		// Restarts the row fade-in stagger for this batch.
		DelayedAnimator.mDelay = 100;
		
		// Cleared first so the four adds below land at indexes 0 to 3.
		mArrayData.clear();

		// The add order (news, notice, cast, push) must match TYPE_NEWS to TYPE_PUSH and mList;
		// reordering would put data in the wrong section.
		mArrayData.add(JsonUtils.parseStringList(JsonUtils.getJsonString(result, "news")));
		mArrayData.add(JsonUtils.parseStringList(JsonUtils.getJsonString(result, "notice")));
		mArrayData.add(JsonUtils.parseStringList(JsonUtils.getJsonString(result, "cast")));
		mArrayData.add(JsonUtils.parseStringList(JsonUtils.getJsonString(result, "push")));
		
		// mArrayData now holds exactly four entries, one per element of mList.
		for (int i = 0; i < mArrayData.size(); i++) {
			ArrayList<String> ent = mArrayData.get(i);
			mList[i].setListData(ent, R.layout.item_list_notice);			
		}
	}
	
	/**
	 * Fills one row from a JSON object string and makes a tap on it open the detail dialog;
	 * returns the same view it was given.
	 */
	public static View bindNewsItem(final Context context, String jsonstr, final int type, final View view) {
		
		// getJsonString is static (it is called through the class in loadFeed), so the call is
		// resolved by the cast type and the null is never dereferenced.
		final String title		=  ((JsonUtils) null).getJsonString(jsonstr, "title");
		final String w_date		=  ((JsonUtils) null).getJsonString(jsonstr, "w_date");
		final String category	=  ((JsonUtils) null).getJsonString(jsonstr, "category");
		
		final String contents	=  ((JsonUtils) null).getJsonString(jsonstr, "contents");
		final String article_paper		=  ((JsonUtils) null).getJsonString(jsonstr, "article_paper");
		final String article_url	=  ((JsonUtils) null).getJsonString(jsonstr, "article_url");
		
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		((TypefaceUtil) null).setTextSize2(tv_title, 14);
        tv_title.setText(title);
        
        TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
        tv_date.setText(w_date);
        ((TypefaceUtil) null).setTextSize2(tv_date, 12);
        
        // The category is written only when non-empty, with two trailing spaces; otherwise
        // tv_category keeps its layout content.
        if (((TextMeasureUtils) null).isNotEmpty(category)) {
	        TextView tv_category = (TextView) view.findViewById(R.id.tv_category);
	        tv_category.setText(category + "  ");
	        ((TypefaceUtil) null).setTextSize2(tv_category, 12);
        }
        
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
								
				// Each tap builds a fresh dialog from R.layout.dialog_notice under the tag
				// "NOTICE"; the close button dismisses by that tag.
				DialogUtils.showDialog(context, R.layout.dialog_notice, "NOTICE", new DialogUtils.DialogListener() {
					@Override
					public void onViewCreated(final Dialog dialog, final String tag) {
						
						final LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.layout_root);
						final TextView tv_type = (TextView) dialog.findViewById(R.id.tv_type);
						
						final ImageView iv_icon = (ImageView) dialog.findViewById(R.id.iv_icon);
						final TextView tv_desc = (TextView) dialog.findViewById(R.id.tv_desc);
						final TextView tv_link = (TextView) dialog.findViewById(R.id.tv_link);
						final TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
						final TextView tv_date = (TextView) dialog.findViewById(R.id.tv_date);
						((TypefaceUtil) null).setTextSize2(tv_type, 13);
						((TypefaceUtil) null).setTextSize2(tv_title, 13);
						((TypefaceUtil) null).setTextSize2(tv_date, 12);

						// Only TYPE_NEWS makes tv_desc and tv_link visible; the other cases leave
						// them as the layout has them, and a type outside 0 to 3 sets no label or
						// icon.
						switch (type) {
						case TYPE_NEWS:
							tv_desc.setVisibility(View.VISIBLE);
							tv_link.setVisibility(View.VISIBLE);
							tv_type.setText("보안뉴스");
							iv_icon.setImageResource(R.drawable.img_news_1);
							tv_link.setMovementMethod(LinkMovementMethod.getInstance());
							((TypefaceUtil) null).setTextSize2(tv_desc, 12);
							((TypefaceUtil) null).setTextSize2(tv_link, 12);
							String langText = "원문 보러가기";
							// The source link is built as an HTML anchor from article_url and
							// article_paper plus a fixed label; LinkMovementMethod above makes it
							// tappable.
							String htmlText = "<a href="+ article_url +">" + article_paper + " " + langText + "</a>";
							tv_link.setText(Html.fromHtml(htmlText));
							tv_title.setText(title);
							break;
						case TYPE_NOTICE:
							tv_type.setText("공지사항");
							iv_icon.setImageResource(R.drawable.img_notice_1);
							break;
						case TYPE_CAST:
							tv_type.setText("보안알림");
							iv_icon.setImageResource(R.drawable.img_msg_1);
							break;
						case TYPE_PUSH:
							tv_type.setText("스마트 안심케어 에이전트 알림");
							iv_icon.setImageResource(R.drawable.img_pushnoti_1);
							break;
						}
						// Title and date are set for every type.
						tv_title.setText(title);
						tv_date.setText(w_date);
						
						if (((TextMeasureUtils) null).isNotEmpty(category)) {
							TextView tv_category = (TextView) dialog.findViewById(R.id.tv_category);
					        tv_category.setText(category + "  ");
					        ((TypefaceUtil) null).setTextSize2(tv_category, 12);
				        }
						
						TextView tv_contents = (TextView) dialog.findViewById(R.id.tv_contents);				 
						((TypefaceUtil) null).setTextSize2(tv_contents, 12);
						// The contents are rendered as HTML, and the movement method lets links
						// inside them open on tap.
						tv_contents.setText(Html.fromHtml(contents));
						tv_contents.setMovementMethod(LinkMovementMethod.getInstance());
						
						final View btn_ok = dialog.findViewById(R.id.btn_close);
						btn_ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogUtils.dismissByTag(context, tag);
							}
						});
						
						// Dragging the title area moves layout_root within the dialog.
						DialogDragHelper.makeDraggable(layout_root, dialog.findViewById(R.id.layout_title), dialog);
						
					}					
					
					@Override
					public void onViewDestroyed(Dialog dialog, String tag) {
						
					}
				});
			}
		});
		
		return view;
		
	}
	
	private void requestFeed() {
				
		// The pcno value comes from the stored certification preferences.
		String pcno_type = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO_TYPE");
		String pcno = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");
		
		// Account-number certification sends the ACNO instead of the PCNO
		if (TextMeasureUtils.isNotEmpty(pcno_type) && pcno_type.equals("ACN")) {  
			pcno = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_ACNO");
		}
		
		String url = "https://api.example/api/Apps/getRecentlyFeed";
		
		Logger.logError("url: " + url);
		
		ParamBuilder pb = new ParamBuilder();
		pb.add("pcno", pcno);
		
		pb.logParams();
		
		// POSTs only pcno to the fixed feed URL.
		new RequestTask("POST", url, pb.getQuery(), new RequestTask.ResultListener() {
			
			@Override
			public void onComplete(boolean bSuccess, int reponse, String value) {
				// Hidden before parsing, whether or not the request succeeded.
				LoadingDialogUtils.showLoading(getParentActivity(), false);
				
				String[] result = ResponseParser.parseStringResponse(bSuccess, getParentActivity(), value, true, "");
				
				// result[1] holds the response body that loadFeed splits into sections.
				loadFeed(result[1]);
			}
		}).execute();
	}

	private void openNoticeList(int type, View v) 
	{
		// Each check shows its own alert when it applies, and the list is then not opened.
		if (MainActivity.showAirplaneModeAlert(getParentActivity())) {
			return;
		}
		if (MainActivity.showNoNetworkAlert(getParentActivity())) {
			return;
		}
		
		Bundle bundle = new Bundle();
		// Read back under the same key by NoticeListFragment.initViews.
		bundle.putInt("type", type);
		((MainActivity) getParentActivity()).showFragment(FragmentType.FRAGMENT_NOTICE_LIST, TransitionAnimations.ANIMATION_RIGHT_IN_OUT, bundle);
	}

	/**
	 * Registers the fragment with MainActivity under the FRAGMENT_NOTICE ordinal; the bundle may
	 * be null.
	 */
	public static NoticeFragment newInstance(Activity parent, Bundle bundle)
	{
		NoticeFragment frag = new NoticeFragment();
		frag.attach((MainActivity) parent, FragmentType.FRAGMENT_NOTICE.ordinal());
		frag.setArguments(bundle);
		
		return frag;
	}
}
