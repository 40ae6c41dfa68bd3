/*
 * Clickable text span that keeps a reference to the activity and starts AgreementActivity from it
 * on each tap.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obvetro.scanner.ui.AgreementActivity;

/**
 * Same as AgreementLinkSpan except that AgreementActivity receives "type" 1.
 */
public final class PrivacyLinkSpan extends ClickableSpan {
    private final int color;
    private final Activity activity;

    public PrivacyLinkSpan(Activity activity, int color) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(activity, AgreementActivity.class);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies ClickableSpan's link styling first, underline and link color; setting the
        // color afterwards replaces only the color and keeps the underline.
        super.updateDrawState(ds);
        ds.setColor(color);
    }
}
