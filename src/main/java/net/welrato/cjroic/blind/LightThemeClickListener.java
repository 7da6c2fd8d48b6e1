package net.welrato.cjroic.blind;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Click on the light theme button of the blind settings panel: applies the light theme to the
 * panel's views through BlindManager.applyLightTheme.
 */
class LightThemeClickListener implements View.OnClickListener {
    final BlindManager manager;
    final ImageView btnTheme1, btnTheme2, imgThemeTitle, imgOppositeTitle;
    final TextView tvThemeTitle, tvOppositeTitle, tvOpposite;
    final SeekBar seekBar;
    final ColorStateList seekColor;

    LightThemeClickListener(BlindManager manager, ImageView btnTheme1, ImageView btnTheme2,
                            ImageView imgThemeTitle, ImageView imgOppositeTitle,
                            TextView tvThemeTitle, TextView tvOppositeTitle, TextView tvOpposite,
                            SeekBar seekBar, ColorStateList seekColor) {
        this.manager = manager;
        this.btnTheme1 = btnTheme1;
        this.btnTheme2 = btnTheme2;
        this.imgThemeTitle = imgThemeTitle;
        this.imgOppositeTitle = imgOppositeTitle;
        this.tvThemeTitle = tvThemeTitle;
        this.tvOppositeTitle = tvOppositeTitle;
        this.tvOpposite = tvOpposite;
        this.seekBar = seekBar;
        this.seekColor = seekColor;
    }

    @Override
    public void onClick(View v) {
        manager.applyLightTheme(btnTheme1, btnTheme2, imgThemeTitle, imgOppositeTitle,
                tvThemeTitle, tvOppositeTitle, tvOpposite, seekBar, seekColor, v);
    }
}
