/*
 * Configures android.view.animation objects. setupAnimation sets the duration and fill-after on an
 * existing Animation, and both it and createAnimationSet forward Android's AnimationListener
 * events to an AnimationCallback whose hooks are all optional. Interpolators are loaded from
 * resource ids through AnimationUtils.
 */
package app.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class AnimationHelper {
	
	/**
	 * Each hook does nothing by default, so a subclass overrides only the events it needs.
	 */
	public static abstract class AnimationCallback {
		public void onStart(final Animation animation) {
			// 必要な場合のみオーバーライドする
		}

		public void onEnd(final Animation animation) {
			// 必要な場合のみオーバーライドする
		}

		public void onRepeat(final Animation animation) {
			// 必要な場合のみオーバーライドする
		}
	}

	public static Animation setupAnimation(
			final Animation animation,
			final int duration,
			final boolean fillAfter,
			final AnimationCallback callback) {
		// The instance passed in is changed and then returned, so the call can be chained.
		animation.setFillAfter(fillAfter);
		animation.setDuration(duration);
		// With a null callback no listener is set, so an existing listener stays. A non-null
		// callback replaces it, because an Animation holds a single listener.
		if (callback != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					callback.onStart(animation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					callback.onRepeat(animation);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					callback.onEnd(animation);
				}
			});
		}
		return animation;
	}

	public static AnimationSet createAnimationSet(
			final AnimationCallback callback, final boolean shareInterpolator) {
		// When shareInterpolator is true, the set's own interpolator drives every child animation
		// instead of each child's own.
		final AnimationSet animationSet = new AnimationSet(shareInterpolator);
		if (callback != null) {
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					callback.onStart(animation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					callback.onRepeat(animation);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					callback.onEnd(animation);
				}
			});
		}
		return animationSet;
	}

	public static Interpolator loadInterpolator(
			final Context context,
			final int id) {
		return AnimationUtils.loadInterpolator(context, id);
	}

	public static void setInterpolator(
			final Context context,
			final Animation animation,
			final int id) {
		// Loads and applies the interpolator in one step, whereas loadInterpolator returns it so
		// it can be reused across animations.
		animation.setInterpolator(AnimationUtils.loadInterpolator(context, id));
	}
}
