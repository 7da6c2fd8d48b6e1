/*
 * Reveals a view after a delay with a grow-from-left and fade-in animation. The view is hidden at
 * once. A runnable posted on the view then builds and starts the animation set. Each call stores
 * its delay in the shared static mDelay.
 */
package net.welrato.cjroic.custom;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import app.util.AnimationHelper;

@SuppressWarnings("Convert2Lambda")
public class DelayedAnimator {
    /**
     * Public and static, so every call overwrites it and any caller can read the last delay used.
     */
    public static int mDelay = 0;
    public static int mAddDelay = 30;
    private static int MAX_DELAY = 50000;

    public static void showWithDelay(final Context ctx, final View view, int delay) {
        mDelay = delay;
        view.setVisibility(View.INVISIBLE);

        // The callback handed to AnimationHelper is what makes the view visible again; nothing
        // else here undoes the INVISIBLE set above.
        final Runnable runnable = () -> {
                AnimationSet set = AnimationHelper.createAnimationSet(new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onEnd(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                }, true);
                // Scales only X, from 0 to 1, with the pivot at the left edge, so the view widens
                // rightward over 400 ms while the alpha fade finishes in 200 ms.
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                AnimationHelper.setupAnimation(scaleAnimation, 400, false, null);
                set.addAnimation(scaleAnimation);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                AnimationHelper.setupAnimation(alphaAnimation, 200, false, null);
                set.addAnimation(alphaAnimation);
                AnimationHelper.setInterpolator(ctx, set, android.R.anim.decelerate_interpolator);
                view.startAnimation(set);
        };

        // Delays above MAX_DELAY run at once rather than being capped: 60000 posts with 0, while
        // 50000 posts with 50000 ms.
        view.postDelayed(runnable, mDelay > MAX_DELAY ? 0 : mDelay);

    }
}
