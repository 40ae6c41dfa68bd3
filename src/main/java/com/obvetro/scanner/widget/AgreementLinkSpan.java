/*
 * Clickable text span: a tap starts AgreementActivity from the held activity with the extra "type"
 * set to 0. The text is drawn in the given color after ClickableSpan applies its default link
 * styling, so the underline remains and only the color is replaced.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obvetro.scanner.ui.AgreementActivity;

public final class AgreementLinkSpan extends ClickableSpan {
    private final int color;
    private final Activity activity;


    public AgreementLinkSpan(Activity activity, int color) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(activity, AgreementActivity.class);
        intent.putExtra("type", 0);
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
    }
}
