/*
 * A RelativeLayout that stacks three equal circle images at its centre, plays a looping, staggered
 * animation on them and recolours them, along with a status icon and two text views passed in from
 * outside, to match a Mode. initCircles must run first, because it creates the circle views and
 * stores the status views that setMode and startAnimations use. startAnimations loads one
 * animation per circle and restarts the whole set each time the last one ends, for as long as
 * bIsRunning stays true. setMode changes icons, text and colours, and either completed mode also
 * stops the loop.
 */
package net.welrato.cjroic.fragment.vaccine.activity.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welrato.cjroic.R;

public class CircleAnim extends RelativeLayout {

    /**
     * Kept from the constructor; used to build the circle views and to load the animation
     * resource.
     */
    private Context mContext;
    /**
     * Filled by initCircles; startAnimations and setMode iterate it without a null check.
     */
    private ImageView mImageViews[];
    private ImageView mImageSatus;
    private TextView mTvProgress;
    private TextView mTvStatus;

    /**
     * Replaced by a fresh array on every startAnimations call. stopAnimations iterates it, so it
     * needs a prior startAnimations, and so does setMode with a completed mode, which calls
     * stopAnimations.
     */
    Animation[] animations;

    /**
     * Read by the end listener to decide whether to loop again.
     */
    private boolean bIsRunning = false;

    private Mode mMode;

    public CircleAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * On API 21 and later it uses the overload that takes a theme and passes null; older devices
     * use the one-argument call.
     */
    private void applyDrawable(ImageView imageView, int iResourceId) {
        Drawable drawable;

        // 앱이 실행되는 기기가 Lollipop 이상이라면 아래 동작을 수행한다.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(iResourceId, null);
        } else {
            // 이전 버전이라면 아래 동작을 수행한다.
            drawable = getResources().getDrawable(iResourceId);
        }

        imageView.setImageDrawable(drawable);
    }

    public enum Mode {
        UPDATE, SCAN, COMPLETED_CLEAN, COMPLETED_DANGER
    }

    /**
     * The flag is cleared before cancelling so that an end callback fired during cancel fails the
     * bIsRunning test and does not restart the loop.
     */
    public void stopAnimations() {
        bIsRunning = false;
        for (Animation animation : animations) {
            animation.cancel();
        }
    }

    /**
     * The three views are stored for setMode. Every call builds three new circle views and adds
     * them to this layout.
     */
    public void initCircles(int width, ImageView imgSatus, TextView tvProgress, TextView tvStatus) {
        mImageSatus=imgSatus;
        mTvProgress=tvProgress;
        mTvStatus=tvStatus;
        if (null == mImageViews) {
            mImageViews = new ImageView[3];
        }

        // All circles share one params object, half the given width on each side and centred, so
        // they overlap exactly; width 400 gives 200 by 200.
        RelativeLayout.LayoutParams params = new LayoutParams(width / 2, width / 2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        for (int i = 0; i < mImageViews.length; i++) {
            mImageViews[i] = new ImageView(mContext);
            // Circles start with the red drawable, the same one SCAN mode applies.
            mImageViews[i].setImageDrawable(mContext.getResources().getDrawable(R.drawable.line_circle_red, null));
            mImageViews[i].setLayoutParams(params);
            addView(mImageViews[i]);
        }
    }

    public boolean isRunning() {
        return bIsRunning;
    }

    /**
     * Each call makes new Animation objects from the same resource, so a restart never reuses a
     * finished animation.
     */
    public void startAnimations() {

        bIsRunning = true;

        animations = new Animation[mImageViews.length];

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end of the last animation, which has the largest start offset, triggers
                // the restart, so the whole set loops once per cycle and not once per circle.
                if (bIsRunning && animation == animations[animations.length - 1]) {
                    startAnimations();
                }
            }
        };

        for (int i = 0; i < mImageViews.length; i++) {
            animations[i] = AnimationUtils.loadAnimation(mContext, R.anim.vaccine_effect);

            animations[i].setAnimationListener(animationListener);

            // Offsets are 0, 100 and 200 ms for circles 0, 1 and 2, which staggers the ripple.
            animations[i].setStartOffset(i * 100);
            mImageViews[i].startAnimation(animations[i]);
        }
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Needs initCircles first, since it writes to the status icon and text views stored there.
     */
    public void setMode(Mode mode) {
        int sdkInt = Build.VERSION.SDK_INT;

        mMode = mode;

        if (mMode == Mode.UPDATE) { // 업데이트
            applyDrawable(mImageSatus,R.drawable.vaccine_update);
            mTvStatus.setText("업데이트 중..");
            // The getColor overload that takes a theme exists from API 23; older devices use the
            // deprecated one-argument form.
            if(sdkInt>=23) {
                mTvProgress.setTextColor(getResources().getColor(R.color.sub_orange, null));
                mTvStatus.setTextColor(getResources().getColor(R.color.sub_orange, null));
            }
            else {
                mTvProgress.setTextColor(getResources().getColor(R.color.sub_orange));
                mTvStatus.setTextColor(getResources().getColor(R.color.sub_orange));
            }

            for (int i = 0; i < mImageViews.length; i++) {
                applyDrawable(mImageViews[i],R.drawable.line_circle_orange);
            }
        } else if (mMode == Mode.SCAN) { // 스캔
            applyDrawable(mImageSatus,R.drawable.vaccine_checkup);
            mTvStatus.setText("바이러스 검사 중..");

            if(sdkInt>=23) {
                mTvProgress.setTextColor(getResources().getColor(R.color.main_red_btn, null));
                mTvStatus.setTextColor(getResources().getColor(R.color.main_red_btn, null));
            }
            else {
                mTvProgress.setTextColor(getResources().getColor(R.color.main_red_btn));
                mTvStatus.setTextColor(getResources().getColor(R.color.main_red_btn));
            }

            for (int i = 0; i < mImageViews.length; i++) {
                applyDrawable(mImageViews[i],R.drawable.line_circle_red);
            }
        } else { // 종료
            // Both completed modes share this text and stop the animation; the circle drawables
            // keep whatever the previous mode set.
            mTvStatus.setText("바이러스 검사 완료");
            stopAnimations();
            if(mMode == Mode.COMPLETED_CLEAN){
                applyDrawable(mImageSatus,R.drawable.vaccine_complete);
                if(sdkInt>=23) {
                    mTvProgress.setTextColor(getResources().getColor(R.color.sub_blue2, null));
                    mTvStatus.setTextColor(getResources().getColor(R.color.sub_blue2, null));
                }
                else {
                    mTvProgress.setTextColor(getResources().getColor(R.color.sub_blue2));
                    mTvStatus.setTextColor(getResources().getColor(R.color.sub_blue2));
                }
            }else{
                // COMPLETED_DANGER changes only the icon, so the text colours stay as the previous
                // mode left them.
                applyDrawable(mImageSatus,R.drawable.vaccine_complete_danger);
            }

        }
    }
}
