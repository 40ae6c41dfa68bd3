/*
 * Plays a looping loading animation as soon as the view is built: twelve drawables, each shown for
 * 100 ms, so one full cycle lasts 1.2 s. The animation is set as the view's background, not as its
 * image source, so an image set on the view is drawn over it.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;

public class IVProgressBar extends ImageView {

    public IVProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        AnimationDrawable animationDrawable = new AnimationDrawable();
        // Frames play in the order they are added, loading_01 through loading_12.
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_01), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_02), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_03), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_04), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_05), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_06), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_07), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_08), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_09), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_10), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_11), 100);
        animationDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.loading_12), 100);
        // Not one-shot, so after the last frame it starts again from the first.
        animationDrawable.setOneShot(false);
        CompatUtil.setViewBackground(this, animationDrawable);
        // Starts the animation in the constructor, so the caller does not have to.
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }
}
