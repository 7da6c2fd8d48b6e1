/*
 * Shows a screen blind as overlay windows on the Android WindowManager: a background image that
 * lets touches through, a handle bar with settings, close and drag controls, and a settings panel.
 * Mode (secret or safe), theme (dark or light) and opacity are read from preferences at
 * construction and written back as the user changes them. In secret mode the background runs from
 * the top of the screen down to mBlindHeight minus the bar, with the bar placed just below it;
 * dragging the handle resizes the background and panel live and stores the new height on release.
 * Safe mode covers the whole screen and has no bar. setMode and applyTheme touch
 * mImgViewBackground and mSettingBackground, so they only work once both the background and the
 * settings panel have been created.
 */
package net.welrato.cjroic.blind;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.log.Logger;

import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.R;
import net.welrato.cjroic.util.DisplayUtils;

// Screen overlay blind with a draggable handle bar and a settings panel.
public class BlindManager {
    private static final String LOG_TAG = "BlindManager2 ";
    /**
     * Mode values, compared with equals and stored under BLIND_MODE.
     */
    private static class Mode {
        public static String SECRET = "secret";
        public static String SAFE = "safe";
    }

    /**
     * Theme values, compared with equals and stored under BLIND_THEME.
     */
    private static class Theme {
        public static String DARK = "dark";
        public static String LIGHT = "light";
    }

    private Context mContext;
    /**
     * Window params for the bar, the settings panel and the background. Each size change builds a
     * new params object rather than editing the old one.
     */
    private WindowManager.LayoutParams mViewSettingBarParam, mViewSettingParam, mImgViewBackgroundParam;
    private WindowManager mWindowManager;
    private View mViewSettingBar, mViewSetting;

    private ImageView mImgViewBackground, btnSetting, mSettingBackground;
    /**
     * Bar height in pixels, converted from 32 dp; at a density of 3.0 it is 96 px.
     */
    private float mSettingBarHeight;
    /**
     * mBlindHeight is the distance from the screen top to the bottom of the bar in secret mode,
     * and -1 in safe mode. mLayoutSettingHeight is filled in lazily on the first handle touch.
     */
    private int mBlindHeight, mLayoutSettingHeight;

    private LayoutInflater mLayoutInflater;

    /**
     * True while the settings panel is shown. It starts true, so the constructor always opens the
     * panel, and while it is true getBlindHeight ignores the stored height.
     */
    private boolean bIsSetting = true;
    private String mMode, mTheme;

    private LinearLayout mLayoutSettingBar;
    private LinearLayout mLayoutSetting;

    /**
     * mTouchPointY is the finger's offset inside the handle at ACTION_DOWN; mMoveHeight is the
     * background height (the bar top) while dragging.
     */
    private float mTouchPointY, mMoveHeight;
    /**
     * Drag limits in screen pixels, set by initSettingBar. mOpposite is the opacity slider value;
     * the default of 50 maps to alpha 0.1 + 0.009 * 50 = 0.55.
     */
    private int mMoveAreaMax, mMoveAreaMin, mSettingMin, mOpposite = 50;

    /**
     * Notified once close() has removed every window.
     */
    public interface BlindListener {
        void onClosed();
    }

    private BlindListener mListener;


    /**
     * Loads saved settings, then creates the windows in a fixed order: background first, then bar,
     * then panel.
     */
    public BlindManager(Context context, BlindListener listener) {
        mContext = context;
        mListener = listener;

        mSettingBarHeight     = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mContext.getResources().getDisplayMetrics());

        // A new instance has no manager yet, so this always fetches it.
        if (mWindowManager == null)
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        String setMode = PrefsUtils.getString2(mContext, "BLIND_MODE");

        // Any stored value other than "safe", including a missing or empty one, gives secret mode.
        if(TextMeasureUtils.isNotEmpty(setMode)){
            if(setMode.equals(Mode.SAFE))
                mMode = Mode.SAFE;
            else
                mMode = Mode.SECRET;
        }else {
            mMode = Mode.SECRET;
        }

        // bIsSetting is still true here, so secret mode always starts at half the real display
        // height, and safe mode gives -1.
        mBlindHeight          = getBlindHeight(mMode);

        String setTheme = PrefsUtils.getString2(mContext, "BLIND_THEME");

        // Only "light" selects the light theme; anything else, or nothing, gives dark.
        if(TextMeasureUtils.isNotEmpty(setTheme)){
            if(setTheme.equals(Theme.LIGHT))
                mTheme = Theme.LIGHT;
            else
                mTheme = Theme.DARK;
        }else {
            mTheme = Theme.DARK;
        }

        String setOpposite = PrefsUtils.getString2(mContext, "BLIND_OPPOSITE");

        // The stored opacity is parsed as an int; a non-numeric value throws NumberFormatException
        // and ends construction.
        if (TextMeasureUtils.isNotEmpty(setOpposite)) {
            mOpposite = Integer.parseInt(setOpposite);
        }

        // The background must exist first, because initSettingBar reads its alpha and the panel's
        // theme code sets its image.
        initBackground(mMode);

        initSettingBar(mMode);

        // Always true at this point, so a new blind opens with the settings panel showing.
        if (bIsSetting)
            initSettingView();
    }

    /**
     * The parameter shadows the field of the same name. A false value builds a window that cannot
     * be touched, so touches reach whatever is beneath; a true value builds one that takes touches
     * but not focus. Gravity is top-left, so a y offset counts down from the screen top.
     */
    private WindowManager.LayoutParams createLayoutParams(int width, int height, boolean bIsSetting) {
        WindowManager.LayoutParams layoutParams;
        int flag;
        int currentapiVersion = Build.VERSION.SDK_INT;

        // The type differs by API level: TYPE_APPLICATION_OVERLAY from Android O on, and the older
        // system overlay or phone types below it.
        if (!bIsSetting) {
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        width,
                        height,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        width,
                        height,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            }
            // This full flag set replaces the flags passed to the constructor above once it is
            // assigned at the end.
            flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        } else {
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        width,
                        height,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        width,
                        height,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            }
            flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        }
        layoutParams.flags = flag;
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        return layoutParams;
    }

    /**
     * Returns -1 in safe mode. In secret mode it returns the stored BLIND_HEIGHT only when the
     * panel is closed and a value exists; otherwise half the real display height, e.g. 2400 / 2 =
     * 1200.
     */
    private int getBlindHeight(String mode) {
        int blindHeight = -1;

        if (mode.equals(Mode.SECRET)) {
            String getBlindHeight = PrefsUtils.getString2(mContext, "BLIND_HEIGHT");

            // A non-numeric stored height throws NumberFormatException here.
            if (!bIsSetting && TextMeasureUtils.isNotEmpty(getBlindHeight)) {
                blindHeight = Integer.parseInt(getBlindHeight);
            } else {
                blindHeight = DisplayUtils.getRealDisplaySize(mContext).y / 2;
            }
        }

        return blindHeight;
    }

    /**
     * Reads the platform's status_bar_height dimension; it becomes the top limit of the drag.
     */
    private int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        } else {
            Logger.logError("status_bar_height not found");
            // Fallback in pixels when the resource id is not found.
            return 80;//default
        }
    }

    /**
     * Nulls the reference after removal, so a second call does nothing.
     */
    private void removeBackground() {
        if (mImgViewBackground != null) {
            mWindowManager.removeView(mImgViewBackground);
            mImgViewBackground = null;
        }
    }

    /**
     * Drops any earlier background window, then creates and adds a new ImageView that is cropped
     * to fill the window.
     */
    private void initBackground(String mode) {
        // A removal failure, such as a view that is no longer attached, is logged and ignored so a
        // new background can still be added.
        try {
            if (mWindowManager != null) {
                removeBackground();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception: " + e);
        }

        if (mWindowManager == null)
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mImgViewBackground = new ImageView(mContext);
        mImgViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

        showBackground(mode, false);
    }

    /**
     * bIsUpdate chooses updateViewLayout for a window that is already attached and addView for a
     * new one.
     */
    private void showBackground(String mode, boolean bIsUpdate) {
        if (mode.equals(Mode.SAFE)) {
            mImgViewBackgroundParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    false);
        } else {
            // The background ends where the bar begins; with a 1200 px blind and a 96 px bar it is
            // 1104 px tall.
            mImgViewBackgroundParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    mBlindHeight - (int)mSettingBarHeight,
                    false);
        }
        Logger.logError("mHeight2: " + mBlindHeight);
        if (bIsUpdate) {
            mWindowManager.updateViewLayout(mImgViewBackground, mImgViewBackgroundParam);
        } else {
            mWindowManager.addView(mImgViewBackground, mImgViewBackgroundParam);
        }
    }

    /**
     * Removes the bar window only when both the manager and the bar exist, and nulls the bar so
     * repeated calls are no-ops.
     */
    private void removeSettingBar() {
        if (mWindowManager != null) {
            Logger.logError("WindowManager not null");
        }

        if (mViewSettingBar != null) {
            Logger.logError("ViewSettingBar not null");
        }

        // The bar reference is cleared only after removeView returns; if removal throws, the
        // reference is kept.
        if (mWindowManager != null && mViewSettingBar != null) {
            mWindowManager.removeView(mViewSettingBar);
            mViewSettingBar = null;
        }
    }

    /**
     * Closes the panel window and restores the background and settings button that initSettingView
     * hid.
     */
    private void hideSettingView() {
        if (mViewSetting != null) {
            mViewSetting.setVisibility(View.GONE);
            mWindowManager.removeView(mViewSetting);
            mViewSetting = null;
        }
        if (mImgViewBackground != null)
            mImgViewBackground.setVisibility(View.VISIBLE);

        // From now on getBlindHeight uses the stored height instead of half the screen.
        bIsSetting = false;

        if (btnSetting != null)
            btnSetting.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the settings panel, wires its controls, sizes it to the current mode and adds it as
     * a window. mImgViewBackground must already exist.
     */
    private void initSettingView() {
        try {
            // When a panel is already attached it is removed and the manager reference cleared;
            // the manager is fetched again just below.
            if (mWindowManager != null && mViewSetting != null) {
                mWindowManager.removeView(mViewSetting);
                mWindowManager = null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception: " + e);
        }
        Logger.logError("initSettingView");

        if (mWindowManager == null)
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        bIsSetting = true;

        if (btnSetting != null) {
            btnSetting.setVisibility(View.INVISIBLE);
        }
        // The background is hidden while the panel is shown; the panel's own mSettingBackground
        // shows the same image.
        mImgViewBackground.setVisibility(View.GONE);

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewSetting    = mLayoutInflater.inflate(R.layout.layout_blind_setting_view, null);

        if (mViewSetting == null) {
            Log.e(LOG_TAG, "mViewSetting is null");
        }

        mSettingBackground      = (ImageView) mViewSetting.findViewById(R.id.img_setting_background);
        mLayoutSetting          = (LinearLayout) mViewSetting.findViewById(R.id.layout_setting);
        // title
        ImageView   imgThemeTitle    = (ImageView)     mViewSetting.findViewById(R.id.img_theme_title);
        TextView    tvThemeTitle     = (TextView)      mViewSetting.findViewById(R.id.tv_theme_title);
        ImageView   imgOppositeTitle = (ImageView)     mViewSetting.findViewById(R.id.img_opposite_title);
        TextView    tvOppositeTitle  = (TextView)      mViewSetting.findViewById(R.id.tv_opposite_title);
        // content
        Button      btnSecret = (Button)        mViewSetting.findViewById(R.id.btn_secret);
        Button      btnSafe          = (Button)      mViewSetting.findViewById(R.id.btn_safe);
        ImageView   btnTheme1        = (ImageView)   mViewSetting.findViewById(R.id.btn_theme1);
        ImageView   btnTheme2        = (ImageView)   mViewSetting.findViewById(R.id.btn_theme2);
        // content - opposite
        TextView    tvOpposite = (TextView)    mViewSetting.findViewById(R.id.tv_opposite);
        SeekBar     seekBar          = (SeekBar)     mViewSetting.findViewById(R.id.seekBar);

        // The same blue for the disabled, pressed and default states; the empty state set matches
        // any state, so it must come last.
        ColorStateList seekColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{android.R.attr.state_pressed}, //pressed
                        new int[]{}
                },
                new int[]{
                        ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null),
                        ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null),
                        ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null)
                }
        );

        // All-white tint used for the dark theme.
        ColorStateList seekColorWhite = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{android.R.attr.state_pressed}, //pressed
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        Color.WHITE
                }
        );

        // Tint lists on a SeekBar need API 21.
        if(Build.VERSION.SDK_INT>=21) {
            ColorStateList colorStateList = new ColorStateList(new int[][]{
                    new int[]{},
            }, new int[]{
                    Color.parseColor("#66000000")
            });
            seekBar.setProgressBackgroundTintList(colorStateList);
        }

        // Tapping the panel's background image closes the panel.
        mSettingBackground.setOnClickListener(this::onBackgroundClick);

        btnSecret.setOnClickListener(view -> onSecretModeClick(btnSecret, btnSafe, view));
        btnSafe.setOnClickListener(view -> onSafeModeClick(btnSecret, btnSafe, view));
        // The light button's listener receives this manager together with the same views the dark
        // handler gets.
        btnTheme1.setOnClickListener(new LightThemeClickListener(this, btnTheme1, btnTheme2, imgThemeTitle, imgOppositeTitle,
                tvThemeTitle, tvOppositeTitle, tvOpposite, seekBar, seekColor));

        btnTheme2.setOnClickListener(view -> applyDarkThemeViews(btnTheme1, btnTheme2, imgThemeTitle, imgOppositeTitle,
                tvThemeTitle, tvOppositeTitle, tvOpposite, seekBar, seekColorWhite, view));

        // Moving the slider changes opacity live; it is saved only when the drag ends.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                mOpposite = progress;
                tvOpposite.setText("" + progress);

                // Progress maps linearly to alpha: 0 gives 0.1, 50 gives 0.55, 100 gives 1.0.
                float f = 0.1f + 0.009f * (float) progress;

                mImgViewBackground.setAlpha(f);
                mSettingBackground.setAlpha(f);

                if(mLayoutSettingBar!=null) {
                    // The bar stays slightly more opaque than the background, e.g. 0.60 against
                    // 0.55.
                    mLayoutSettingBar.setAlpha(f+0.05f);
                }
                Logger.logError("mImgViewBackground.getAlpha: " + mImgViewBackground.getAlpha());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once per drag rather than on every progress step.
                PrefsUtils.putValue(mContext, "BLIND_OPPOSITE", "" + mOpposite);
            }
        });

        applyTheme(mMode, mTheme, mOpposite);

        tvOpposite.setText("" + mOpposite);
        // setProgress fires onProgressChanged when the value changes, which applies the saved
        // opacity to the views.
        seekBar.setProgress(mOpposite);

        if (mMode.equals(Mode.SECRET)) {
            if (bIsSetting) {
                // While the panel is open in secret mode, the blind must be at least mSettingMin
                // (half the display) tall; a shorter blind is raised and its bar and background
                // are rebuilt at the new height.
                if (mBlindHeight < mSettingMin) {
                    mBlindHeight = mSettingMin;
                    mWindowManager.removeView(mViewSettingBar);
                    initSettingBar(mMode);
                    mImgViewBackgroundParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            mBlindHeight - (int)mSettingBarHeight,
                            false);

                    mWindowManager.updateViewLayout(mImgViewBackground, mImgViewBackgroundParam);
                }
            }

            // The panel gets the same height as the background, so the bar sits right below it.
            mViewSettingParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    mBlindHeight - (int)mSettingBarHeight,
                    true);

            btnSecret.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null));
            btnSafe.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            mViewSettingParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    true);

            btnSecret.setBackgroundColor(Color.parseColor("#66000000"));
            btnSafe.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null));
        }

        // Sets the initial look of the theme buttons, titles, slider and bar to match the loaded
        // theme, the same changes the theme buttons make.
        if (mTheme.equals(Theme.DARK)) {
            btnTheme1.setImageResource(R.drawable.btn_blind_color_white_n);
            btnTheme2.setImageResource(R.drawable.btn_blind_color_black_s);

            if(mLayoutSettingBar!=null) {
                mLayoutSettingBar.setBackgroundColor(Color.parseColor("#D8161616"));
            }
            imgThemeTitle.setImageResource(R.drawable.icon_blind_color_white);
            imgOppositeTitle.setImageResource(R.drawable.icon_blind_transparent_white);

            tvThemeTitle.setTextColor(Color.parseColor("#ffffff"));
            tvOppositeTitle.setTextColor(Color.parseColor("#ffffff"));
            tvOpposite.setTextColor(Color.parseColor("#ffffff"));

            if (Build.VERSION.SDK_INT >= 21) {
                seekBar.setProgressTintList(seekColorWhite);
                seekBar.setThumbTintList(seekColorWhite);
            }
            applyTheme(mMode, Theme.DARK, mOpposite);
        } else {
            btnTheme1.setImageResource(R.drawable.btn_blind_color_white_s);
            btnTheme2.setImageResource(R.drawable.btn_blind_color_black_n);

            if(mLayoutSettingBar!=null) {
                mLayoutSettingBar.setBackgroundColor(Color.parseColor("#D8C9C9C9"));
            }
            imgThemeTitle.setImageResource(R.drawable.icon_blind_color_black);
            imgOppositeTitle.setImageResource(R.drawable.icon_blind_transparent_black);

            tvThemeTitle.setTextColor(Color.parseColor("#000000"));
            tvOppositeTitle.setTextColor(Color.parseColor("#000000"));
            tvOpposite.setTextColor(Color.parseColor("#000000"));

            if (Build.VERSION.SDK_INT >= 21) {
                seekBar.setProgressTintList(seekColor);
                seekBar.setThumbTintList(seekColor);
            }
            applyTheme(mMode, Theme.LIGHT, mOpposite);
        }

        // The panel must be attached before setMode, which calls updateViewLayout on it.
        mWindowManager.addView(mViewSetting, mViewSettingParam);

        applyTheme(mMode, mTheme, mOpposite);
        // Reapplies the mode, which resizes the panel and background, saves BLIND_MODE and may
        // create the bar.
        setMode(mMode);
    }

    /**
     * Closes the panel but keeps the blind.
     */
    private void onBackgroundClick(View view){
        hideSettingView();
    }
    /**
     * Highlights the secret button, dims the safe one and switches mode.
     */
    private void onSecretModeClick(Button secretButton, Button safeButton, View view){
        secretButton.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null));
        safeButton.setBackgroundColor(Color.parseColor("#66000000"));

        setMode(Mode.SECRET);
    }
    private void onSafeModeClick(Button secretButton, Button safeButton, View view){
        secretButton.setBackgroundColor(Color.parseColor("#66000000"));
        safeButton.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue, null));

        setMode(Mode.SAFE);
    }

    /**
     * Marks the light button selected and switches titles, text and slider to dark-on-light
     * colors. It ends with applyTheme, which swaps the blind images and saves the theme.
     */
    private void applyLightThemeViews(ImageView btnTheme1,
                                      ImageView btnTheme2,
                                      ImageView imgThemeTitle,
                                      ImageView imgOppositeTitle,
                                      TextView tvThemeTitle,
                                      TextView tvOppositeTitle,
                                      TextView tvOpposite,
                                      SeekBar seekBar,
                                      ColorStateList seekColor, View view) {
        btnTheme1.setImageResource(R.drawable.btn_blind_color_white_s);
        btnTheme2.setImageResource(R.drawable.btn_blind_color_black_n);

        if(mLayoutSettingBar!=null) {
            mLayoutSettingBar.setBackgroundColor(Color.parseColor("#D8C9C9C9"));
        }
        imgThemeTitle.setImageResource(R.drawable.icon_blind_color_black);
        imgOppositeTitle.setImageResource(R.drawable.icon_blind_transparent_black);

        tvThemeTitle.setTextColor(Color.parseColor("#000000"));
        tvOppositeTitle.setTextColor(Color.parseColor("#000000"));
        tvOpposite.setTextColor(Color.parseColor("#000000"));

        if (Build.VERSION.SDK_INT >= 21) {
            seekBar.setProgressTintList(seekColor);
            seekBar.setThumbTintList(seekColor);
        }
        applyTheme(mMode, Theme.LIGHT, mOpposite);
    }

    /**
     * Public entry that makes the same light-theme changes from outside the class.
     */
    public void applyLightTheme(ImageView btnTheme1,
                                       ImageView btnTheme2,
                                       ImageView imgThemeTitle,
                                       ImageView imgOppositeTitle,
                                       TextView tvThemeTitle,
                                       TextView tvOppositeTitle,
                                       TextView tvOpposite,
                                       SeekBar seekBar,
                                       ColorStateList seekColor, View view){
        applyLightThemeViews(btnTheme1,
                btnTheme2,
                imgThemeTitle,
                imgOppositeTitle,
                tvThemeTitle,
                tvOppositeTitle,
                tvOpposite,
                seekBar,
                seekColor,
                view);
    }

    /**
     * Mirror of applyLightThemeViews for the dark theme; the caller passes the white tint list as
     * seekColor.
     */
    private void applyDarkThemeViews(ImageView btnTheme1, ImageView btnTheme2,
                                     ImageView imgThemeTitle, ImageView imgOppositeTitle,
                                     TextView tvThemeTitle, TextView tvOppositeTitle,
                                     TextView tvOpposite, SeekBar seekBar,
                                     ColorStateList seekColor, View view) {
        btnTheme1.setImageResource(R.drawable.btn_blind_color_white_n);
        btnTheme2.setImageResource(R.drawable.btn_blind_color_black_s);

        if(mLayoutSettingBar!=null) {
            mLayoutSettingBar.setBackgroundColor(Color.parseColor("#D8161616"));
        }
        imgThemeTitle.setImageResource(R.drawable.icon_blind_color_white);
        imgOppositeTitle.setImageResource(R.drawable.icon_blind_transparent_white);

        tvThemeTitle.setTextColor(Color.parseColor("#ffffff"));
        tvOppositeTitle.setTextColor(Color.parseColor("#ffffff"));
        tvOpposite.setTextColor(Color.parseColor("#ffffff"));

        if (Build.VERSION.SDK_INT >= 21) {
            seekBar.setProgressTintList(seekColor);
            seekBar.setThumbTintList(seekColor);
        }

        applyTheme(mMode, Theme.DARK, mOpposite);
    }

    /**
     * Drags the bar with the handle. The bar window grows to full screen on touch-down so it keeps
     * getting events anywhere, then shrinks back to the bar size on release.
     */
    private boolean onSettingBarTouch(View view, MotionEvent event) {
        // The layout height is 0 until layout has run, so it is read until a non-zero value is
        // cached.
        if (mLayoutSetting != null && mLayoutSettingHeight < 1)
            mLayoutSettingHeight = mLayoutSetting.getHeight();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // A full-screen touchable window lets moves be tracked over the whole screen.
                mViewSettingBarParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        true);

                mWindowManager.updateViewLayout(mViewSettingBar, mViewSettingBarParam);

                // getY is relative to the handle, so it is the finger's offset inside it.
                mTouchPointY = event.getY();
                // A tap with no move leaves the blind where it is.
                mMoveHeight = mBlindHeight - (int)mSettingBarHeight;
                Logger.logError("\n" +
                        "                    mLayoutSettingBar.getBottom(): " + mLayoutSettingBar.getBottom());
                Logger.logError("mStartY: " + mTouchPointY);
                break;

            case MotionEvent.ACTION_MOVE:
                // Screen Y minus that offset gives the new bar top; a finger at raw 1150 with
                // offset 46 gives 1104.
                float y = event.getRawY() - mTouchPointY;

                // While the panel is open, a finger above half the screen pins the bar top at
                // mSettingMin. This test uses the raw finger position, not y.
                if (bIsSetting && mLayoutSetting != null && event.getRawY() < mSettingMin) {
                    y = mSettingMin;

                } else if (y <= mMoveAreaMin) {
                    // Keeps the bar below the status bar.
                    y = mMoveAreaMin;

                } else if (y >= mMoveAreaMax) {
                    // Keeps the whole bar on screen; on a 2400 px display with a 96 px bar the
                    // limit is 2304.
                    y = mMoveAreaMax;
                }

                // The bar top equals the background height, since both are measured from the
                // screen top.
                mMoveHeight = y;
                Logger.logError("mMoveHeight; " + mMoveHeight);
                // Moves the bar layout inside the full-screen window straight away, with zero
                // duration.
                mLayoutSettingBar.animate().y(mMoveHeight).setDuration(0).start();

                // The background and the open panel are resized on every move, so they follow the
                // finger.
                mImgViewBackgroundParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        (int) mMoveHeight, false);
                mImgViewBackgroundParam.gravity = Gravity.START | Gravity.TOP;
                mWindowManager.updateViewLayout(mImgViewBackground, mImgViewBackgroundParam);

                if (mViewSetting != null && mViewSettingParam != null) {
                    mViewSettingParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            (int) mMoveHeight,
                            true);
                    mViewSettingParam.gravity = Gravity.START | Gravity.TOP;
                    mWindowManager.updateViewLayout(mViewSetting, mViewSettingParam);
                }
                break;

            // The full-screen drag window is removed and the bar is re-added at the new height.
            // The blind height includes the bar. For example, a top of 1104 px plus a 96 px bar
            // gives a stored BLIND_HEIGHT of 1200.
            case MotionEvent.ACTION_UP:
                mWindowManager.removeView(mViewSettingBar);

                mBlindHeight = (int) (mMoveHeight + mSettingBarHeight);
                PrefsUtils.putValue(mContext, "BLIND_HEIGHT", "" + mBlindHeight);
                // Builds a new bar window at bar height, positioned by its window y, replacing the
                // full-screen window used for the drag.
                initSettingBar(mMode);
                break;
        }
        // Returning false lets the ImageButton's own touch handling run too.
        return false;
    }

    /**
     * Sets the blind images for a mode and theme, saves the theme and applies the opacity. Secret
     * mode uses a tinted background color behind the image; safe mode clears that background.
     */
    private void applyTheme(String mode, String theme, int opposite) {
        mTheme = theme;
        // Same mapping as the slider, e.g. 50 gives 0.55.
        float alpha = 0.1f + 0.009f * opposite;

        if (mode.equals(Mode.SECRET)) {
            if (mTheme.equals(Theme.DARK)) {
                mImgViewBackground.setImageResource(R.drawable.img_blind_secret_mode_black);
                mSettingBackground.setImageResource(R.drawable.img_blind_secret_mode_black);
                mImgViewBackground.setBackgroundColor(Color.parseColor("#B2000000"));
                mSettingBackground.setBackgroundColor(Color.parseColor("#B2000000"));
            } else {
                mImgViewBackground.setImageResource(R.drawable.img_blind_secret_mode_white);
                mSettingBackground.setImageResource(R.drawable.img_blind_secret_mode_white);
                mImgViewBackground.setBackgroundColor(Color.parseColor("#D8ffffff"));
                mSettingBackground.setBackgroundColor(Color.parseColor("#D8ffffff"));
            }
        } else {
            // Clears any tint left over from secret mode.
            mImgViewBackground.setBackground(null);
            mSettingBackground.setBackground(null);

            if (mTheme.equals(Theme.DARK)) {
                mImgViewBackground.setImageResource(R.drawable.img_blind_protect_mode_black);
                mSettingBackground.setImageResource(R.drawable.img_blind_protect_mode_black);
            } else {
                mImgViewBackground.setImageResource(R.drawable.img_blind_protect_mode_orange);
                mSettingBackground.setImageResource(R.drawable.img_blind_protect_mode_orange);
            }
        }
        // Saved on every call, including the ones made during setup.
        PrefsUtils.putValue(mContext, "BLIND_THEME", theme);
        mImgViewBackground.setAlpha(alpha);
        mSettingBackground.setAlpha(alpha);
    }

    /**
     * Switches mode and updates the windows to match. The background must already be attached,
     * since this ends with an update, not an add.
     */
    private void setMode(String mode) {
        mMode = mode;

        if (mode.equals(Mode.SECRET)) {
            // While the panel is open this is always half the display height.
            mBlindHeight = getBlindHeight(mode);

            if (bIsSetting) {
                mViewSettingParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        mBlindHeight - (int)mSettingBarHeight,
                        bIsSetting);

                mWindowManager.updateViewLayout(mViewSetting, mViewSettingParam);
            }
            if (mViewSettingBar == null) {
                initSettingBar(mode);
            }
        } else {
            // Safe mode has no bar; the panel and background cover the whole screen.
            removeSettingBar();

            if (bIsSetting) {
                mViewSettingParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        bIsSetting);

                mWindowManager.updateViewLayout(mViewSetting, mViewSettingParam);
            }
        }

        applyTheme(mMode, mTheme, mOpposite);

        PrefsUtils.putValue(mContext, "BLIND_MODE", mode);

        // Resizes the background to full screen or to mBlindHeight minus the bar.
        showBackground(mode, true);
    }

    /**
     * Builds and adds the bar window in secret mode only; safe mode just removes any bar. The drag
     * limits are recomputed from the real display size on every call.
     */
    private void initSettingBar(String mode) {
        if (mode.equals(Mode.SECRET)) {
            try {
                if(mWindowManager!=null)
                    removeSettingBar();
            } catch (Exception e) {
                Logger.logError("exception: " + e);
            }

            if(mWindowManager==null) {
                mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            }

            // Example: a 2400 px display with a 96 px bar gives a top limit of the status bar
            // height, a bottom limit of 2304 and mSettingMin of 1200.
            int displayHeight = DisplayUtils.getRealDisplaySize(mContext).y;
            mMoveAreaMin = getStatusBarHeight(mContext);
            mMoveAreaMax = displayHeight - (int)mSettingBarHeight;

            // The smallest blind height allowed while the panel is open.
            mSettingMin = displayHeight / 2;

            mViewSettingBarParam = createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    (int)mSettingBarHeight,
                    true);

            mViewSettingBarParam.gravity = Gravity.START | Gravity.TOP;
            // Puts the bar just below the background: 1200 - 96 = 1104.
            mViewSettingBarParam.y=mBlindHeight -(int)mSettingBarHeight;

            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mViewSettingBar = mLayoutInflater.inflate(R.layout.layout_blind_bottom_view, null);
            if (mViewSettingBar == null) {
                Log.e(LOG_TAG, "mViewSettingBar is null");
            }

            Logger.logError("mViewSettingBar.getHeight(): " + mSettingBarHeight);

            btnSetting = (ImageView) mViewSettingBar.findViewById(R.id.img_setting);
            ImageButton btnHandle = (ImageButton) mViewSettingBar.findViewById(R.id.imgbtn_handle);
            ImageView btnClose = (ImageView) mViewSettingBar.findViewById(R.id.img_close);
            mLayoutSettingBar = (LinearLayout) mViewSettingBar.findViewById(R.id.layout_setting_bar);

            Logger.logError("mImgViewBackground.getAlpha: " + mImgViewBackground.getAlpha());
            // Reads the background alpha, so the background must exist first.
            mLayoutSettingBar.setAlpha(mImgViewBackground.getAlpha()+0.05f);

            if(mTheme.equals(Theme.DARK))
                mLayoutSettingBar.setBackgroundColor(Color.parseColor("#D8161616"));
            else
                mLayoutSettingBar.setBackgroundColor(Color.parseColor("#D8C9C9C9"));

            // The settings button is hidden while the panel is open, as hideSettingView and
            // initSettingView also do.
            if (bIsSetting)
                btnSetting.setVisibility(View.INVISIBLE);
            else
                btnSetting.setVisibility(View.VISIBLE);

            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(LOG_TAG, "CLICKCLCL: " + bIsSetting);
                    // Acts as a toggle: it closes the panel if it is open, otherwise it opens it.
                    if (bIsSetting) {
                        hideSettingView();
                    } else {
                        // After the panel is created, the bar is removed and added again, so the
                        // bar window is added after the panel window.
                        if(mViewSetting == null)
                            initSettingView();
                        removeSettingBar();
                        initSettingBar(mMode);
                    }
                }
            });
            // Only the handle starts a drag; other parts of the bar do not move it.
            btnHandle.setOnTouchListener((view,event) -> onSettingBarTouch(view,event));

            btnClose.setOnClickListener(view -> onCloseClick(view));

            mWindowManager.addView(mViewSettingBar, mViewSettingBarParam);
        } else {
            removeSettingBar();
        }
    }
    private void onCloseClick(View view){
        close();
    }
    /**
     * Removes the panel, bar and background, then drops the manager; the listener must be
     * non-null, since it is called without a check.
     */
    public void close() {
        hideSettingView();
        removeSettingBar();
        removeBackground();
        mWindowManager=null;
        mListener.onClosed();
    }
}
