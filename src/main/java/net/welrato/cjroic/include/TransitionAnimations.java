/*
 * Each direction holds four animation resource ids in a fixed order. LEFT and DOWN reuse the ids
 * of RIGHT and UP with the two pairs swapped.
 */
package net.welrato.cjroic.include;

import net.welrato.cjroic.R;

public  class TransitionAnimations {
    public static final int[] ANIMATION_RIGHT_IN_OUT = { R.anim.innative_anim_slide_left_in, R.anim.innative_anim_slide_in_right, R.anim.innative_anim_slide_out_left, R.anim.innative_anim_slide_out_right};

    /**
     * Holds RIGHT's third and fourth ids first, then its first and second.
     */
    public static final int[] ANIMATION_LEFT_IN_OUT = { R.anim.innative_anim_slide_out_left, R.anim.innative_anim_slide_out_right, R.anim.innative_anim_slide_left_in, R.anim.innative_anim_slide_in_right};

    public static final int[] ANIMATION_UP_IN_OUT = { R.anim.innative_anim_slide_bottom_in, R.anim.innative_anim_slide_full_bottom_in, R.anim.innative_anim_slide_top_out, R.anim.innative_anim_slide_full_top_out};

    /**
     * Holds UP's last two ids first, then its first two.
     */
    public static final int[] ANIMATION_DOWN_IN_OUT = { R.anim.innative_anim_slide_top_out, R.anim.innative_anim_slide_full_top_out, R.anim.innative_anim_slide_bottom_in, R.anim.innative_anim_slide_full_bottom_in};

    /**
     * Alternates the platform fade_in and fade_out in each pair.
     */
    public static final int[] ANIMATION_FADE_IN_OUT = { android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out};
}
