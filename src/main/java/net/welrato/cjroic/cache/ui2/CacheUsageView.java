/*
 * Draws a round storage-usage gauge and runs its scan and clean animations, one frame per onDraw.
 * The gauge has a grey ring, a thin arc for the "back" percentage, a faded arc marking the first
 * scan result, and a dark usage arc, around an inner disc shaded by a moving gradient. mStep picks
 * the phase: 0 grows the usage arc to the scanned percentage, 1 holds still, 2 drains the arcs
 * while turning the disc green, and 3 waits for cleaning to stop before asking the parent fragment
 * to scan again. Callers set the percentages, texts, visibility and mStep through the public
 * setters and fields. The view reads usage figures back from the fragment and calls it to enable
 * its start button, report the end of the clean animation and restart the scan.
 */
package net.welrato.cjroic.cache.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.Formatter;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import net.welrato.cjroic.R;
import net.welrato.cjroic.cache.ui.CacheCleanFragment;
import net.welrato.cjroic.util.DisplayUtils;

public class CacheUsageView extends View {

    /**
     * Stroke width for the ring and arcs, set to one twentieth of the view height once the view
     * has been laid out.
     */
    private float mBarSize;

    /**
     * Denominator for mPercentage; onDraw divides by it, so it must not be zero.
     */
    private long mMaxPercentage = 100;
    private long mMaxPercentageBack = 100;
    /**
     * Scan result as a fraction of mMaxPercentage; it sets the target angle and the whole number
     * percent shown in step 0.
     */
    private long mPercentage;
    /**
     * Value for the thin arc. Step 2 counts it down to zero as part of the drain animation.
     */
    private long mPercentageBack;

    /**
     * Angle the usage arc reached at the end of the first scan, kept and drawn faintly so later
     * scans can be compared with it.
     */
    private long mFirstSweep;
    /**
     * Current angle of the usage arc in whole degrees, moved toward or away from its target a
     * little on each frame.
     */
    private long mSweep;
    private long mSweepFinder;
    /**
     * Y coordinate where the inner disc's gradient reaches full red. Pushing it down spreads the
     * green part of the gradient over the disc.
     */
    private float mSweepCircle;
    /**
     * Per-frame acceleration. It grows by one step each frame and is reset to 0 whenever a phase
     * finishes.
     */
    private float mWeight;

    /**
     * While false, onDraw draws only the rings and the disc: no animation advances and no text is
     * shown.
     */
    private boolean mVisible;

    /**
     * Counts finished scans: 0 before the first, 1 after it, 2 after the scan that follows a
     * cleaning. It picks the status message.
     */
    public int mIsFirst;
    /**
     * Animation phase read by onDraw: 0 scan fill, 1 idle, 2 clean drain, 3 wait and rescan. Phase
     * 2 is entered only by outside code writing this field.
     */
    public int mStep;
    private String mStrTotalUsageSize;
    /**
     * Whole number percent shown in the centre, counted up or down one frame at a time instead of
     * jumping to the target.
     */
    long displayPercent;

    private CacheCleanFragment mParent;
    /**
     * Set by the caller while a cleaning runs; step 3 keeps redrawing until it turns false.
     */
    public AtomicBoolean mRunningCleaning;

    private int mBackgroundColor;
    private int mCircleInGreen;
    private int mCircleInRed;

    private String mStrInStatus;
    private String mStrStatus;

    private RectF mOvals;
    private RectF mOvalsIn;
    private RectF mOvalsFinder;

    private Paint mPaintBackWhite;//원형배경 해당 색상
    private Paint mPaintIcon;
    private Paint mPaintInCircle;
    private Paint mPaintBack;//원형테두리 굵은선 해당 색상
    private Paint mPaintLine;//원형테두리 가느다란선 해당 색상
    private Paint mPaintLineUsage;//원형테두리 진한선 해당 색상
    private Paint mPaintLineUsageFirst;
    private Paint mPaintPercentText;
    private Paint mPaintPercentText2;
    private Paint mPaintPercentText3;
    private Paint mPaintUsageSizeText;
    private Paint mPaintTextStatus;

    private Bitmap mBitmapIcon;

    /**
     * When true, the next finished scan shows the extra-space message instead of the usual one,
     * and step 2 skips the parent's finish callback.
     */
    public long mFileDeletedTotalSize;
    public boolean mIsFileDeleted;
    private Context mContext;

    /**
     * Builds the paints and loads the icon bitmap. Sizes that depend on the view's dimensions are
     * set in a posted runnable, because getWidth and getHeight are still 0 inside the constructor.
     */
    public CacheUsageView(Context context, CacheCleanFragment parent) {

        super(context);
        mContext = context;
        mFirstSweep = 0;
        mVisible = false;
        mIsFirst = 0;
        mStep = 0;
        mParent = parent;
        mRunningCleaning = new AtomicBoolean(false);

        mBackgroundColor = Color.parseColor("#e8eaeb");

        mCircleInGreen = ResourcesCompat.getColor(mContext.getResources(), R.color.main_blue,
                null);
        mCircleInRed = ResourcesCompat.getColor(mContext.getResources(), R.color.sub_red, null);

        mStrInStatus = "분석중";
        mStrStatus = "불필요한 임시파일을 정리하여 최적화 합니다.";

        mOvals = new RectF();
        mOvalsIn = new RectF();
        mOvalsFinder = new RectF();

        mPaintBackWhite = new Paint();//원형배경 해당 색상
        mPaintBackWhite.setAntiAlias(true);
        mPaintBackWhite.setColor(ResourcesCompat.getColor(mContext.getResources(), R.color.real_white, null));

        mPaintIcon = new Paint();
        mPaintIcon.setAntiAlias(true);

        mPaintInCircle = new Paint();
        mPaintInCircle.setAntiAlias(true);

        Paint paintRedCircle = new Paint();
        paintRedCircle.setAntiAlias(true);
        paintRedCircle.setColor(ResourcesCompat.getColor(mContext.getResources(), R.color.sub_red, null));

        mPaintBack = new Paint();//원형테두리 굵은선 해당 색상
        mPaintBack.setStyle(Paint.Style.STROKE);
        mPaintBack.setAntiAlias(true);
        mPaintBack.setColor(Color.parseColor("#cfcfcf"));
        mPaintBack.setStrokeCap(Paint.Cap.BUTT);

        mPaintLine = new Paint();//원형테두리 가느다란선 해당 색상
        mPaintLine.setColor(Color.parseColor("#999999"));
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);

        mPaintLineUsage = new Paint();//원형테두리 진한선 해당 색상
        mPaintLineUsage.setStyle(Paint.Style.STROKE);
        mPaintLineUsage.setColor(Color.parseColor("#555555"));
        mPaintLineUsage.setAntiAlias(true);
        mPaintLineUsage.setStrokeCap(Paint.Cap.BUTT);

        mPaintLineUsageFirst = new Paint();
        mPaintLineUsageFirst.setColor(Color.parseColor("#947276"));
        mPaintLineUsageFirst.setStyle(Paint.Style.STROKE);
        mPaintLineUsageFirst.setAntiAlias(true);
        mPaintLineUsageFirst.setStrokeCap(Paint.Cap.BUTT);
        mPaintLineUsageFirst.setAlpha(80);

        mPaintPercentText = new Paint();
        mPaintPercentText.setColor(ResourcesCompat.getColor(context.getResources(), R.color.real_white, null));
        mPaintPercentText.setTextAlign(Paint.Align.CENTER);
        mPaintPercentText.setTextSize(DisplayUtils.dpToPx(context, 60));
        mPaintPercentText.setTypeface(TypefaceUtil.getFont(TypefaceUtil.FontType.NUMBER));
        mPaintPercentText.setAntiAlias(true);

        mPaintPercentText2 = new Paint();
        mPaintPercentText2.setColor(ResourcesCompat.getColor(context.getResources(), R.color.real_white, null));
        mPaintPercentText2.setTextAlign(Paint.Align.LEFT);
        mPaintPercentText2.setTextSize(DisplayUtils.dpToPx(context, 20));
        mPaintPercentText2.setTypeface(Typeface.create(TypefaceUtil.getFont(TypefaceUtil.FontType.NUMBER), Typeface.BOLD));
        mPaintPercentText2.setAntiAlias(true);

        mPaintPercentText3 = new Paint();
        mPaintPercentText3.setColor(ResourcesCompat.getColor(context.getResources(), R.color.real_white, null));
        mPaintPercentText3.setTextAlign(Paint.Align.CENTER);
        mPaintPercentText3.setTextSize(DisplayUtils.dpToPx(context, 13));
        mPaintPercentText3.setTypeface(TypefaceUtil.getFont(TypefaceUtil.FontType.CONTENTS));
        mPaintPercentText3.setAntiAlias(true);

        mPaintUsageSizeText = new Paint();
        mPaintUsageSizeText.setColor(ResourcesCompat.getColor(context.getResources(), R.color.real_white, null));
        mPaintUsageSizeText.setTextAlign(Paint.Align.CENTER);
        mPaintUsageSizeText.setTextSize(DisplayUtils.dpToPx(context, 13));
        mPaintUsageSizeText.setTypeface(TypefaceUtil.getFont(TypefaceUtil.FontType.CONTENTS));
        mPaintUsageSizeText.setAntiAlias(true);

        mPaintTextStatus = new Paint();
        mPaintTextStatus.setColor(Color.parseColor("#333333"));
        mPaintTextStatus.setTextAlign(Paint.Align.CENTER);
        mPaintTextStatus.setTextSize(DisplayUtils.dpToPx(context, 13));
        mPaintTextStatus.setTypeface(TypefaceUtil.getFont(TypefaceUtil.FontType.CONTENTS));
        mPaintTextStatus.setAntiAlias(true);

        mBitmapIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_analysis);
        // Runs after the first layout pass. Until it runs, the rectangles are empty and the stroke
        // widths keep their defaults.
        this.post(new Runnable() {
            @Override
            public void run() {
                float nHeight = getHeight();
                float nWidth = getWidth();
                nHeight /= 2;

                mBarSize = getHeight() / 20.0f;
                mPaintBack.setStrokeWidth(mBarSize);
                mPaintLine.setStrokeWidth(mBarSize);
                mPaintLineUsage.setStrokeWidth(mBarSize);
                mPaintLineUsageFirst.setStrokeWidth(mBarSize);
                // Square of side height/2, centred horizontally and vertically. For example, a
                // 600x800 view gives nHeight 400 and the rectangle (100, 200, 500, 600).
                mOvals.set(nWidth/2-nHeight/2, nHeight-nHeight/2, nWidth/2+ nHeight/2, nHeight+nHeight/2 );
                mOvalsFinder.set(mOvals);
                // The disc sits inside the stroke. With a bar size of 40 the example above gives
                // (140, 240, 460, 560).
                mOvalsIn.set(mOvals.left + mBarSize, mOvals.top + mBarSize, mOvals.right - mBarSize, mOvals.bottom - mBarSize);
                mSweepCircle = mOvalsIn.top;
                // Gradient runs green at the ring's top to red at the disc's top, then clamps.
                // Almost the whole disc therefore starts red.
                mPaintInCircle.setShader(new LinearGradient(0, mOvals.top, 0, mSweepCircle, mCircleInGreen, mCircleInRed, Shader.TileMode.CLAMP));

            }
        });
    }

    /**
     * Starts a new fill from angle 0 toward Per/MaxPer. MaxPer must be non-zero, because onDraw
     * divides by it.
     */
    public void setUsagePercentage(long MaxPer, long Per) {
        mSweep = 0;
        mMaxPercentage = MaxPer;
        mPercentage = Per;
    }

    /**
     * Draws the gauge and also advances the state machine: each case changes fields and calls
     * invalidate() while it needs another frame. Phase 1 and a finished phase 0 stop asking for
     * redraws.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(mBackgroundColor);

        canvas.drawArc(mOvals, -90, 360, false, mPaintBackWhite);
        canvas.drawArc(mOvals, -90, 360, false, mPaintBack);

        // Integer arithmetic. For example, 30 of 100 gives 30*360/100 = 108 degrees, and any
        // remainder is dropped.
        long sweepAngle = (mPercentageBack * 360) / mMaxPercentageBack;
        canvas.drawArc(mOvals, -90, sweepAngle, false, mPaintLine);

        long sweepAngleFinder = (mPercentage * 360) / mMaxPercentage;
        // Never lets the target fall below 1 degree, so even a tiny usage gives a visible arc once
        // the scan finishes.
        sweepAngleFinder = sweepAngleFinder > 0 ? sweepAngleFinder : 1;

        // Zero until the first scan finishes, so nothing shows before then. Its Paint has alpha
        // 80, which draws it faintly.
        canvas.drawArc(mOvalsFinder, -90, mFirstSweep, false, mPaintLineUsageFirst);

        canvas.drawArc(mOvals, -90, mSweep, false, mPaintLineUsage);

        // Returns before the switch, so hidden frames neither advance the animation nor call
        // invalidate().
        if (! mVisible) {
            canvas.drawArc(mOvalsIn, -90, 360, false, mPaintInCircle);
            return;
        }

        switch (mStep) {
            case 0:
                mStrInStatus = "분석중";
                if (mPercentage > 0) {

                    // Target percent, for example 37 of 100 gives 37. The displayed number climbs
                    // one per frame and is clamped so it never passes this value.
                    long temp = (mPercentage * 100) / mMaxPercentage;

                    displayPercent++;
                    if (displayPercent > temp) {
                        displayPercent = temp;
                    }

                    if (mSweep < sweepAngleFinder) {
                        mWeight++;
                        // mSweep is a long, so the float step is truncated. With weights 1 to 3 it
                        // adds 0, 0 and 0, weights 4 to 7 add 1 each, and weights 8 to 11 add 2
                        // each. The arc starts slowly and then speeds up.
                        mSweep += mWeight / 4;

                        // Overshoot is snapped back to the exact target, and the percent jumps to
                        // its final value even if its own count-up is still running.
                        if (mSweep >= sweepAngleFinder) {
                            displayPercent = temp;
                            mSweep = sweepAngleFinder;
                            mWeight = 0;
                            mStep = 1;

                            if (mIsFileDeleted) {
                                setStatusText("추가 저장공간이 확보되었습니다.");
                                mIsFileDeleted = false;
                            } else {
                                // Android O and later use a fixed 5 MiB threshold (5*1024*1024 =
                                // 5,242,880). Older versions compare against a size saved in
                                // preferences.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                    switch (mIsFirst) {
                                        case 0:
                                            //Beginning
                                            mIsFirst = 1;
                                            // Usage of 5 MiB or less gets the "already tidy"
                                            // message. Anything larger is shown as a size
                                            // formatted with formatShortFileSize.
                                            if (mParent.mUsageMemory <= 5 * 1024 * 1024) {
                                                setStatusText("저장공간이 정리되어 있는 상태입니다.");
                                            } else {
                                                String strBackupData =  "총 " + Formatter.formatShortFileSize(mParent.getActivity(), mParent.mUsageMemory);
                                                setStatusText(strBackupData + "의 저장공간이 정리가 가능합니다.");
                                            }
                                            // Saves the first scan's arc so later frames draw it
                                            // faintly with mPaintLineUsageFirst.
                                            mFirstSweep = mSweep;
                                            break;
                                        case 1://Begin

                                            mIsFirst = 2;
                                            setStatusText("저장공간 정리가 완료 되었습니다.");


                                            break;
                                        case 2://End
                                            setStatusText("저장공간이 정리되어 있는 상태입니다.");
                                            break;

                                    }

                                } else {
                                    long temp2 = 0;

                                    switch (mIsFirst) {
                                        case 0:
                                            //Beginning
                                            mIsFirst = 1;
                                            // Cache size saved in preferences after an earlier
                                            // clean, used as the baseline on versions below O.
                                            temp2 = PrefsUtils.getLong2(mContext, "LAST_CACHE_SIZE");

                                            if (mParent.mUsageMemory <= temp2) {
                                                setStatusText("저장공간이 정리되어 있는 상태입니다.");
                                            } else {

                                                // Shows only the growth since the saved size as the
                                                // amount that can be cleaned. For example, a usage
                                                // of 12 MB against a saved 4 MB shows about 8 MB.
                                                temp2 = Math.abs(mParent.mUsageMemory - temp2);
                                                String strBackupData =  "총 " + Formatter.formatShortFileSize(mParent.getActivity(), temp2);
                                                setStatusText(strBackupData + "의 저장공간이 정리가 가능합니다.");
                                            }
                                            mFirstSweep = mSweep;
                                            break;
                                        case 1://Begin

                                            temp2 = PrefsUtils.getLong2(mContext, "LAST_CACHE_SIZE");
                                            mIsFirst = 2;
                                            // The saved baseline is raised only when post-clean
                                            // usage is above it, so it never goes down here.
                                            if (mParent.mUsageAfterMemory > temp2) {
                                                Math.abs(mParent.mUsageAfterMemory - temp2);
                                                PrefsUtils.putValue(mContext, "LAST_CACHE_SIZE", mParent.mUsageAfterMemory);
                                            }

                                            setStatusText("저장공간 정리가 완료 되었습니다.");


                                            break;
                                        case 2://End
                                            setStatusText("저장공간이 정리되어 있는 상태입니다.");
                                            break;

                                    }
                                }
                            }
                            // The start button is enabled only when a fill finishes.
                            mParent.btn_start.setEnabled(true);
                        }
                        // Sits inside the mSweep check, so once the target is reached no further
                        // frames are requested and the view rests in phase 1.
                        invalidate();
                    }
                }
                break;
            case 2:
                // Checks for freed space when a file deletion is pending; otherwise shows the
                // optimizing label.
                mStrInStatus = mIsFileDeleted ? "확보된 공간 확인중" : "최적화 진행중";
                long targetPercent = (mPercentage * 100) / mMaxPercentage;
                // Counts down two per frame. It can reach -1 for one frame, then clamps to 0, and
                // the text branch hides values below 1.
                if (displayPercent > 0) {
                    displayPercent -= 2;
                } else {
                    displayPercent = 0;
                }

                // Tall views above 1600 px accelerate ten times faster, so the drain takes about
                // the same time on them.
                mWeight = getHeight() > 1600 ? mWeight + 10 : mWeight + 1;

                if (mSweep > 0) {
                    // The arc shrinks by weight/6, truncated to a long, so the first few frames
                    // barely move it.
                    mSweep = (long) (mSweep - (mWeight / 6));

                    if (mSweep <= 0) {
                        mSweep = 0;
                    }
                }

                if (mPercentageBack > 0) {
                    // The thin arc drains more slowly than the usage arc, at weight/10 per frame.
                    mPercentageBack = (long) (mPercentageBack - (mWeight / 10));

                    if (mPercentageBack <= 0) {
                        mPercentageBack = 0;
                    }
                }

                // The gradient is pushed down to twice the view height, well past the disc, until
                // the disc appears almost fully green.
                int temp = getHeight() * 2;
                if (mSweepCircle < temp) {
                    mSweepCircle = getHeight() > 1600 ? mSweepCircle + mWeight : mSweepCircle + mWeight / 2;
                    mPaintInCircle.setShader(new LinearGradient(0, mOvals.top, 0, mSweepCircle, mCircleInGreen, mCircleInRed, Shader.TileMode.CLAMP));

                    // Caps the gradient end at four times the height so a large final step cannot
                    // carry it further.
                    if (mSweepCircle >= temp * 2) {
                        mSweepCircle = temp * 2;
                    }
                }

                // The phase ends only when both arcs are empty, the gradient is past its goal and
                // the percent has counted down to 0.
                if ((mSweep <= 0 && mPercentageBack <= 0) && mSweepCircle >= temp) {

                    if(displayPercent <= 0){
                        // Drops the shader so the disc turns solid green once the drain ends.
                        mPaintInCircle.setShader(null);
                        mPaintInCircle.setColor(mCircleInGreen);

                        mSweep = 0;
                        mWeight = 0;
                        mStep = 3;

                        // The finish callback is skipped when a deletion is pending; phase 3 then
                        // goes straight to a rescan.
                        if (! mIsFileDeleted) {
                            mParent.onCleanAnimationFinished();
                        }
                    }


                }

                invalidate();
                break;
            case 3:

                // Restarts scanning as soon as cleaning has stopped or a deletion is pending.
                // Otherwise it redraws every frame to poll mRunningCleaning.
                if (! mRunningCleaning.get() || mIsFileDeleted) {
                    mSweep = 0;
                    mWeight = 0;
                    // Zeroing mPercentage keeps phase 0 idle until a new setUsagePercentage call
                    // supplies a result.
                    mPercentage = 0;
                    mStep = 0;
                    mParent.startScanTask();
                } else {
                    invalidate();
                }
                break;
        }

        // Drawn after the switch, so a gradient or colour change made this frame shows at once.
        canvas.drawArc(mOvalsIn, -90, 360, false, mPaintInCircle);

        int textH;
        String strDisplay;
        if(displayPercent > 0 || mStep == 1){

            // Phase 1 always shows at least 1%, even when the integer percent rounded down to 0.
            if (mStep == 1 && displayPercent == 0) {
                displayPercent = 1;
            }

            int percentH = TextMeasureUtils.getTextHeight(mPaintPercentText, "" + displayPercent);
            int textW = TextMeasureUtils.getTextWidth(mPaintPercentText, "" + displayPercent);
            String strPercent = "" + displayPercent;
            canvas.drawText(strPercent, getWidth() / 2, getHeight() / 2 + (percentH / 4), mPaintPercentText);
            // The left-aligned "%" starts at the right edge of the centred number, half its
            // measured width to the right of centre.
            canvas.drawText("%", getWidth() / 2 + (textW / 2), getHeight() / 2 + percentH / 4, mPaintPercentText2);

            textH = TextMeasureUtils.getTextHeight(mPaintUsageSizeText, mStrTotalUsageSize);
            strDisplay = mStrTotalUsageSize;
        }else{
            textH = TextMeasureUtils.getTextHeight(mPaintPercentText3, mStrInStatus);
            // The icon is centred and raised by one text height, leaving room for the label drawn
            // below it.
            canvas.drawBitmap(mBitmapIcon,
                    getWidth() / 2 - mBitmapIcon.getWidth() / 2,
                    getHeight() / 2 - mBitmapIcon.getHeight() / 2 - textH, mPaintIcon);

            strDisplay = mStrInStatus;
        }


        // Both branches draw with mPaintUsageSizeText, three text heights below centre. The else
        // branch measured its height with mPaintPercentText3, which has the same size and font.
        canvas.drawText(strDisplay, getWidth() / 2, getHeight() / 2 + (textH * 3), mPaintUsageSizeText);

        int textH2 = TextMeasureUtils.getTextHeight(mPaintTextStatus, mStrStatus);
        // The status line sits near the bottom, one seventh of the height up plus its own text
        // height.
        canvas.drawText(mStrStatus, getWidth() / 2, getHeight() - getHeight() / 7 + textH2, mPaintTextStatus);
    }

    /**
     * Sets the thin arc's value. MaxPer must be non-zero, because onDraw divides by it.
     */
    public void setBackPercentage(long MaxPer, long Per) {
        mMaxPercentageBack = MaxPer;
        mPercentageBack = Per;
    }

    /**
     * Label shown under the percent whenever the percent is visible.
     */
    public void setPercentUsageTotalSize(String s){
        mStrTotalUsageSize = s;
    }

    /**
     * Replaces the bottom status line. It shows on the next draw and is not invalidated here.
     */
    public void setStatusText(String text) {
        mStrStatus = text;
    }

    /**
     * Turning this on lets the next onDraw run the current phase. It does not call invalidate
     * itself.
     */
    public void setVisible(boolean visible) {

        mVisible = visible;
    }


}
