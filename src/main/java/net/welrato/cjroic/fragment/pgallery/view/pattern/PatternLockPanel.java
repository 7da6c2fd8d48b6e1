/*
 * Runs an Android pattern-lock screen that either checks a drawn pattern against a saved one or
 * records a new pattern in two draws (first draw, then a confirming draw). The constructor
 * inflates the layout, binds the annotated views, sizes and inserts a PatternLockView, and routes
 * its events into one listener. Whether the button row is visible decides which path a finished
 * pattern takes: visible means setting a new pattern, hidden means verifying. showState sets that
 * visibility along with mode and flag, and the click listeners move between the draw steps by
 * changing mPattern, the touch state and the buttons.
 */
package net.welrato.cjroic.fragment.pgallery.view.pattern;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;
import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;

public class PatternLockPanel {

	@CustomAnnontationInterface.FindView
	private TextView tv_title;
	
	@CustomAnnontationInterface.FindView
	private TextView tv_noti;
	
	@CustomAnnontationInterface.FindView
	private TextView tv_warning;
	
	private PatternLockView view;
	
	/**
	 * Message shown before the first draw was recorded.
	 */
	private String prevNoti;
	
	/**
	 * Candidate pattern from the first draw while setting a new one. Empty or unset means the next
	 * finished draw counts as the first draw. The retry listener clears it, and the OK listener
	 * reports it.
	 */
	private String mPattern;
	
	@CustomAnnontationInterface.FindView
	private Button btn_left;
	
	@CustomAnnontationInterface.FindView
	private Button btn_right;
	
	@CustomAnnontationInterface.FindView
	private LinearLayout layout_button;
	
	private PatternStateListener callback;
	
	PatternMode currentMode;
	/**
	 * Set by showState. A value of 1 forces the plain lock prompt. With 0 in LOCK mode, a correct
	 * pattern calls onReset when a callback exists.
	 */
	private int flag;
	
	public PatternLockPanel(final Context context, FrameLayout layout, int margin, int p_width, final PatternMode mode, final String savedPattern) {
		View content = LayoutInflater.from(context)
								  .inflate(R.layout.layout_pattern, null, false);
		
		// Must run before any annotated field is touched, because it fills tv_title, tv_noti, the
		// buttons and layout_button from the inflated view.
		new CustomAnnontation(context, this, content);
		
		this.currentMode = mode;
		
		TypefaceUtil.applyToChildren((ViewGroup)content, TypefaceUtil.FontType.CONTENTS, 14, TextView.class, Button.class);
		
		TypefaceUtil.setTextSize2(this.tv_title, 18);
		TypefaceUtil.setTextSize2(this.tv_warning, 10);
		
		showState(context, mode, savedPattern, 0);
		
		resetButtons();
		
		// The lock view is square, half the given width on each side; p_width 600 gives a 300 by
		// 300 view.
		final int width = p_width/2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		
		view = new PatternLockView(context, width);
		view.setLayoutParams(params);
		
		final LinearLayout panel = (LinearLayout)content.findViewById(R.id.frame_pattern);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		panel.addView(view);
		
		view.setOnPatternListener(new PatternListener() {
			
			@Override
			public void onPatternStart() {
				tv_noti.setText(Messages.TOUCH);
				setButtonListeners(null, null);
			}
			
			@Override
			public void onPatternTooShort(int length) {
				// Patterns of length 0 or 1 are cleared silently. Longer short patterns flash the
				// error and show SHORT. In both cases only the left button stays active, as RETRY,
				// and the right button keeps its label but is disabled.
				if (length > 1) {
					view.showErrorThenClear(tv_noti);
					tv_noti.setText(Messages.SHORT);
				} else {
					view.clearPattern();
				}
				
				setButtons(Labels.RETRY, null, retryListener, null);
			}
			
			
			@Override
			public void onPatternComplete(String text) {
				
				// A visible button row means a new pattern is being set, not checked.
				if (layout_button.getVisibility() == View.VISIBLE) {
					
					if (TextMeasureUtils.isNotEmpty(mPattern)) {
						if ( mPattern.equals(text) ) {
							
							// Second draw matches the first. Touch is frozen, and only now is OK
							// wired, so the pattern is reported only after both draws agree.
							view.setTouch(false);
							tv_noti.setText(Messages.NEW);
							setButtons(Labels.CANCEL, Labels.OKAY, retryListener, OKListener);
							
						} else {
							view.showErrorThenClear(tv_noti);
							tv_noti.setText(Messages.WRONG);
							setButtons(Labels.CANCEL, Labels.OKAY, retryListener, null);
						}						
					} else {
						mPattern = text;
						view.setTouch(false);
						prevNoti = tv_noti.getText().toString();
						tv_noti.setText(Messages.TEMPORARY);
						setButtons(Labels.RETRY, Labels.CONTINUE, retryListener, continueListener);
					}
					
				} else {
					// savedPattern and mode are the constructor arguments, not values later passed
					// to showState or stored in currentMode. A match in MODIFICATION_LOCK fits
					// neither inner branch and changes nothing.
					if (savedPattern.equals(text)) {
						if (mode == PatternMode.LOCK) {
							if (callback != null && flag == 0) {
								callback.onReset();
								view.reset();
							} else {
								view.reset();
								// Without a callback, or when flag is not 0, a correct LOCK
								// pattern turns the panel into new-pattern setup by passing an
								// empty pattern.
								showState(context, PatternMode.MODIFICATION, "", 0);
							}
						} else if (mode == PatternMode.MODIFICATION) {
							view.reset();
							tv_noti.setText(Messages.INIT);
							// After the saved pattern is confirmed in MODIFICATION, showing the
							// buttons switches later draws to the setup path. mPattern is still
							// empty, so the next draw counts as the first draw.
							layout_button.setVisibility(View.VISIBLE);
							setButtons(Labels.CANCEL, Labels.CONTINUE, retryListener, null);
						}
					} else {
						view.showErrorThenClear(tv_noti);
						tv_noti.setText(Messages.WRONG);
					}
				}
			}
		});
		
		layout.addView(content);
		
		view.setTouch(true);
	}

	
	/**
	 * A null listener disables its button and greys its text. A non-null one enables it in white.
	 */
	private void setButtonListeners(OnClickListener leftListener, OnClickListener rightListener) {
		
		if (leftListener != null) {
			btn_left.setEnabled(true);
			btn_left.setOnClickListener(leftListener);
			btn_left.setTextColor(Color.WHITE);
		} else {
			btn_left.setEnabled(false);
			btn_left.setOnClickListener(null);
			btn_left.setTextColor(Color.DKGRAY);
		}
		
		if (rightListener != null) {
			btn_right.setEnabled(true);
			btn_right.setOnClickListener(rightListener);
			btn_right.setTextColor(Color.WHITE);
		} else {
			btn_right.setEnabled(false);
			btn_right.setOnClickListener(null);
			btn_right.setTextColor(Color.DKGRAY);
		}
	}
	
	
	/**
	 * A null label keeps the button's current text and changes only its listener and enabled
	 * state.
	 */
	private void setButtons(String left, String right, OnClickListener leftListener, OnClickListener rightListener) {
		
		if (left != null) { btn_left.setText(left);   }
		if (right != null){ btn_right.setText(right); }
		
		setButtonListeners(leftListener, rightListener);
	}
	
	/**
	 * Disables both buttons and sets default labels but leaves any earlier click listeners
	 * attached.
	 */
	private void resetButtons() {
		btn_left.setEnabled(false);
		btn_left.setTextColor(Color.DKGRAY);
		btn_left.setText(Labels.CANCEL);
		
		btn_right.setEnabled(false);
		btn_right.setTextColor(Color.DKGRAY);
		btn_right.setText(Labels.CONTINUE);
	}
	
	
	public PatternMode getMode() {
		return currentMode;
	}
	
	
	/**
	 * Clears the drawing and re-enables touch without changing messages, buttons or mPattern.
	 */
	public void restartInput() {
		view.reset();
		view.setTouch(true);
	}
	
	
	private OnClickListener retryListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			tv_noti.setText(prevNoti);
			PatternLockPanel.this.view.reset();
			PatternLockPanel.this.view.setTouch(true);
			
			setButtons(Labels.CANCEL, Labels.CONTINUE, retryListener, retryListener);
			btn_right.setEnabled(false);
			btn_right.setTextColor(Color.DKGRAY);
			tv_noti.setText(Messages.TOUCH);
			
			// Clearing the candidate sends the next finished draw back to the first-draw step.
			mPattern = "";
		}
	};
	
	
	private OnClickListener continueListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// mPattern is kept, so the next finished draw is compared with it as the confirmation.
			PatternLockPanel.this.view.reset();
			PatternLockPanel.this.view.setTouch(true);
			tv_noti.setText(Messages.TEMPORARY_CONFIRM);
			setButtons(Labels.CANCEL, Labels.OKAY, retryListener, null);
			btn_right.setEnabled(false);
		}
	};
	
	
	private OnClickListener CancelListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			if (callback != null) callback.onStart();
		}
	};
	
	private OnClickListener OKListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			
			if (callback != null) callback.onResult(mPattern);
		}
	};
	
	public static enum PatternMode {
		LOCK(0), MODIFICATION(1), MODIFICATION_LOCK(2);
		
		private final int value;
		
		PatternMode(int value) {
			this.value = value;
		}
	};
	
	
	private static class Labels {
		
		public static String CANCEL   = "다시 시도";
		public static String CONTINUE = "계속";
		public static String OKAY     = "확인";
		public static String RETRY    = "다시 시도";
	}
	
	
	public static class Messages {
		
		public static String TOUCH              = "완료되면 손가락을 떼세요.";
		public static String NEW                = "새 잠금해제 패턴";
		public static String INIT               = "잠금해제 패턴을 그리세요.";
		public static String LOCK_MESSAGE       = "저장된 잠금해제 패턴을 그리세요.";
		public static String MODIFICATION_CONFIRM = "저장된 패턴 확인";
		public static String TEMPORARY          = "패턴이 기록되었습니다.";
		public static String TEMPORARY_CONFIRM  = "확인을 위해 패턴을 다시 그리세요.";
		public static String SHORT              = "잘못된 패턴을 입력하였습니다.";		
		public static String INIT_NEW           = "등록할 신규 패턴을 그리세요.";
		public static String WRONG              = "죄송합니다. 다시 시도하세요.";
	}
	
	/**
	 * Sets currentMode and flag and chooses the screen. Flag 1 always shows the lock prompt with
	 * buttons hidden. A non-empty pattern hides the buttons for verification. An empty pattern
	 * shows the setup screen with the buttons visible.
	 */
	public void showState(Context p_context, PatternMode p_mode, String p_pattern, int p_flag) {
		
		currentMode = p_mode;
		
		PatternMode mode = p_mode;
		
		flag = p_flag;
		
		if (p_flag == 1) {
			
			layout_button.setVisibility(View.GONE);
			
			tv_title.setVisibility(View.INVISIBLE);
			tv_noti.setText(Messages.LOCK_MESSAGE);
			
			return;
			
		} else {
			
			if (TextMeasureUtils.isNotEmpty(p_pattern)) {
				
				layout_button.setVisibility(View.GONE);
				
				if (mode == PatternMode.LOCK) {
					
					tv_title.setVisibility(View.INVISIBLE);
					tv_noti.setText(Messages.LOCK_MESSAGE);
					
				} else if (mode == PatternMode.MODIFICATION) {
					tv_title.setVisibility(View.VISIBLE);
					
					tv_title.setText("잠금해제 패턴 설정");
					tv_noti.setText(Messages.MODIFICATION_CONFIRM);
				} else if (mode == PatternMode.MODIFICATION_LOCK)
				{
					tv_title.setVisibility(View.INVISIBLE);
					tv_noti.setText(Messages.LOCK_MESSAGE);
				}
			} else {
				tv_title.setVisibility(View.VISIBLE);
				
				tv_title.setText("잠금해제 패턴 설정");
				layout_button.setVisibility(View.VISIBLE);
				
				tv_noti.setText(Messages.INIT);
				
				// For locking modes with no pattern, a note stored under the preference key
				// replaces the prompt when one exists. Otherwise INIT_NEW is shown.
				if (mode == PatternMode.LOCK || mode == PatternMode.MODIFICATION_LOCK) {
					
					String prev = PrefsUtils.getString2(p_context, "SaferPatternLockResetInfo");
					if (TextMeasureUtils.isNotEmpty(prev)) {
						tv_noti.setText(prev);
					} else {
						tv_noti.setText(Messages.INIT_NEW);
					}
				}
			}
		}
	}
	
	
	public void setCallback(PatternStateListener p_callback) {
		
		callback = p_callback;
	}
}
