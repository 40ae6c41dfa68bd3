/*
 * Image view that plays a looping loading animation as its background from the moment it is
 * created. The constructor builds an AnimationDrawable from twelve frames of 100 ms each, so one
 * cycle lasts 1.2 s. It sets the sequence to repeat, installs it through
 * CompatUtil.setViewBackground and starts it, so the spinner runs as soon as the view is inflated.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;

public class CustomProgressBar extends ImageView {

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		AnimationDrawable progressBar = new AnimationDrawable();       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_01), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_02), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_03), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_04), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_05), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_06), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_07), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_08), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_09), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_10), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_11), 100);       
        progressBar.addFrame(CompatUtil.getDrawable2(R.drawable.loading_12), 100);       
        // setOneShot(false) makes the sequence wrap back to loading_01 after loading_12 instead of
        // stopping on the last frame.
        progressBar.setOneShot(false);       
        CompatUtil.setViewBackground(CustomProgressBar.this, progressBar);       
        if(!progressBar.isRunning()){       
         progressBar.start();       
        }
	}

}
