/*
 * Stand-in for EnchantedViewPager (com.tiagosantos.enchantedviewpager), which no registry
 * reachable here serves. A ViewPager whose side pages can shrink and fade. HomeFragment configures
 * its banner pager with two members: useScale() turns the scale effect on, removeAlpha() turns the
 * alpha effect off (side pages stay opaque).
 */
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class EnchantedViewPager extends ViewPager {

    /** Scale of a page one full page away from the centre. */
    private static final float SIDE_SCALE = 0.85f;
    /** Alpha of a page one full page away from the centre, while the alpha effect is on. */
    private static final float SIDE_ALPHA = 0.5f;

    private boolean scaleEnabled;
    private boolean alphaEnabled = true;

    public EnchantedViewPager(Context context) {
        super(context);
        init();
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // position is 0 for the centred page, -1/1 for the pages beside it
                float distance = Math.min(1f, Math.abs(position));
                float scale = scaleEnabled ? 1f - (1f - SIDE_SCALE) * distance : 1f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(alphaEnabled ? 1f - (1f - SIDE_ALPHA) * distance : 1f);
            }
        });
    }

    /** Turns on the scale effect: pages away from the centre shrink. */
    public void useScale() {
        scaleEnabled = true;
    }

    /** Turns off the alpha effect: pages away from the centre stay opaque. */
    public void removeAlpha() {
        alphaEnabled = false;
    }
}
