/*
 * Drives a guide card inside a caller-supplied view: a top area that is re-inflated and animated
 * per scene, a title, a description, a main button and an optional cancel button. bind() must run
 * first, because it caches the child views, sizes the top area from the screen width and derives
 * cornerRadius, and showGuide() reads all of these. showGuide() maps an integer scene constant to
 * three string resources and fills the top area with that scene's layout and animation. It then
 * writes the texts and returns the cancel button, while bind() returned the main button, so the
 * caller can attach click handling to both.
 */
package com.obvetro.scanner.util;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.widget.GuideDialog.SceneType;
import com.obvetro.scanner.widget.IVPicConstract;
import com.obvetro.scanner.widget.IVSingleShot;
import com.obvetro.scanner.widget.RLOcr;
import com.obvetro.scanner.widget.RLRoundCorner;
import com.obvetro.scanner.widget.VOcrTable;

/**
 * Holds only view references and one derived radius, and is configured by calling bind() once and
 * then showGuide() once per scene to show.
 */
public final class GuideDialog {

    private View rootView;
    /**
     * Derived in bind() from the screen width and reused by showGuide() for every rounded top area
     * and mask, so corners scale with the card.
     */
    private float cornerRadius;
    /**
     * Container whose children are replaced on each showGuide() call; its layout params also
     * supply the width and height used for bitmaps, thumbnails and slide offsets.
     */
    private RelativeLayout topLayout;
    private TextView titleView;
    private TextView descView;
    private TextView cancelView;
    private TextView nextView;

    public GuideDialog() {
    }

    /**
     * Caches the child views, sizes the top area to a fixed 960:500 aspect and builds the card and
     * button backgrounds, then returns the main button. Calling showGuide() before this leaves
     * every field null.
     */
    public final TextView bind(View view, int screenWidth) {
        rootView = view;
        topLayout = rootView.findViewById(R.id.rl_top);
        ViewGroup.LayoutParams params = topLayout.getLayoutParams();
        params.width = screenWidth;
        // Example: screenWidth 1080 gives 1080 / 960 * 500 = 562.5, truncated to a height of 562.
        params.height = (int) (screenWidth / 960f * 500);
        // Radius is 20 units on a 960-wide design, so 1080 gives 22.5 px; it is kept as a float
        // for the radii arrays.
        cornerRadius = screenWidth * 1f / 960 * 20;
        // The first four radii values are doubled and the last four are the base radius, so the
        // card's corners are not uniform.
        GradientDrawable bgDrawable = DrawableUtil.createRoundRectDrawable(Color.WHITE, new float[]{cornerRadius * 2f, cornerRadius * 2f, cornerRadius * 2f, cornerRadius * 2f, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        CompatUtil.setViewBackground(rootView, bgDrawable);
        titleView = rootView.findViewById(R.id.tv_title);
        descView = rootView.findViewById(R.id.tv_desc);
        cancelView = rootView.findViewById(R.id.tv_cancel);
        // Hidden by default. In showGuide() only OLD_RESTORE_REMIND makes it visible, and every
        // other scene hides it again.
        cancelView.setVisibility(View.GONE);
        // Fixed grey for the cancel button; unlike the main button it ignores the theme color.
        int cancelColor = 0xFFAAAAAA;
        // State-list background keyed on android.R.attr.state_pressed, pairing the opaque grey
        // with an 0x88-alpha grey at a 30dp corner radius.
        StateListDrawable cancelBtnDrawable = DrawableUtil.createStateDrawable(cancelColor, 0x88AAAAAA, new float[]{DeviceUtils.dpToPx(30f)}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(cancelView, cancelBtnDrawable);

        nextView = rootView.findViewById(R.id.tv_next);
        int color = ThemeColors.getThemeColor();
        // The theme color at half alpha is the second color of the main button's pressed-state
        // list.
        int disableColor2 = ThemeColors.withAlpha(color, 0.5f);
        StateListDrawable btnDrawable = DrawableUtil.createStateDrawable(color, disableColor2, new float[]{DeviceUtils.dpToPx(30f)}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(nextView, btnDrawable);
        // Returned so the caller can hook the button; this method attaches no listener itself.
        return nextView;
    }

    /**
     * Chooses the three text resources for the scene, rebuilds topLayout with that scene's layout
     * and starts its animation, then applies the texts and returns cancelView. An unrecognised
     * sceneType leaves all three resource ids at 0, and because no branch below matches, topLayout
     * keeps whatever a previous call put there.
     */
    public final TextView showGuide(int sceneType) {
        rootView.setVisibility(View.VISIBLE);
        // Reset on every call so a previous OLD_RESTORE_REMIND call does not leave the cancel
        // button showing for another scene.
        cancelView.setVisibility(View.GONE);
        int descResId;
        int titleResId;
        int btnResId;
        // Read once per call and used by every branch below to choose between the _zh and _en
        // variants of images and strings.
        boolean isChinese = DeviceUtils.isChineseLanguage();
        if (sceneType == SceneType.OCR) {
            titleResId = R.string.guide_ocr_title;
            descResId = R.string.guide_ocr_desc;
            btnResId = R.string.guide_ocr_btn;
        } else if (sceneType == SceneType.SINGLE_SHOT) {
            titleResId = R.string.guide_singleshot_title;
            descResId = R.string.guide_singleshot_desc;
            btnResId = R.string.guide_singleshot_btn;
        } else if (sceneType == SceneType.SERIAL_SHOT) {
            titleResId = R.string.guide_serialshot_title;
            descResId = R.string.guide_serialshot_desc;
            btnResId = R.string.guide_serialshot_btn;
        } else if (sceneType == SceneType.EXCEL) {
            titleResId = R.string.guide_excel_title;
            descResId = R.string.guide_excel_desc;
            btnResId = R.string.guide_excel_btn;
        } else if (sceneType == SceneType.OLD_RESTORE) {
            titleResId = R.string.guide_old_restore_title;
            descResId = R.string.guide_old_restore_desc;
            btnResId = R.string.guide_old_restore_btn;
        } else if (sceneType == SceneType.OLD_RESTORE_TWO) {
            titleResId = R.string.guide_old_restore_title;
            descResId = R.string.guide_old_restore_desc_two;
            btnResId = R.string.guide_old_restore_btn;
        } else if (sceneType == SceneType.OLD_RESTORE_REMIND) {
            // Only this scene shows the cancel button, and it also relabels it.
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(R.string.guide_old_restore_not_remind);
            titleResId = R.string.guide_old_restore_title_one;
            descResId = R.string.guide_old_restore_desc_two;
            btnResId = R.string.guide_old_restore_i_know;
        } else if (sceneType == SceneType.GIF) {
            titleResId = R.string.guide_gif_title;
            descResId = R.string.guide_gif_desc;
            btnResId = R.string.guide_gif_btn;
        } else {
            titleResId = 0;
            descResId = 0;
            btnResId = 0;
        }

        // All three old-restore scenes use the same animated top area; they differ only in the
        // texts chosen above and the cancel button.
        if (sceneType == SceneType.OLD_RESTORE || sceneType == SceneType.OLD_RESTORE_TWO || sceneType == SceneType.OLD_RESTORE_REMIND) {
            // Clearing first keeps exactly one inflated top view; inflating with attachToRoot
            // false and then calling addView keeps topLayout's own params untouched.
            topLayout.removeAllViews();
            View topView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_old_restore, topLayout, false);
            topLayout.addView(topView);
            RLRoundCorner roundCorner = topView.findViewById(R.id.rlRoundCorner);
            // Only the first four radii values are non-zero; the four zeros leave the other
            // corners square where the top area meets the text below.
            roundCorner.setRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            // iv
            IVPicConstract ivPicConstract = rootView.findViewById(R.id.ivPicContract);

            // animation
            ValueAnimator valueAnimator = ivPicConstract.animateProgress(new IVPicConstract.AnimationCallback() {
            });
            // 2000 ms with repeatCount 2 plays the comparison three times in total, about 6 s,
            // then stops.
            valueAnimator.setDuration(2000);
            valueAnimator.setRepeatCount(2);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();

            // 2个图像
            ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
            // These are the sizes bind() wrote, not measured sizes, so they are available before
            // layout has run.
            int width = layoutParams.width;
            int height = layoutParams.height;
            Bitmap beforeBtimap;
            Bitmap afterBitmap;
            if (isChinese) {
                beforeBtimap = DrawableUtil.loadScaledBitmap(R.drawable.camera_restore_before_zh, width, height, true);
                afterBitmap = DrawableUtil.loadScaledBitmap(R.drawable.camera_restore_after_zh, width, height, true);
            } else {
                beforeBtimap = DrawableUtil.loadScaledBitmap(R.drawable.camera_restore_before_en, width, height, true);
                afterBitmap = DrawableUtil.loadScaledBitmap(R.drawable.camera_restore_after_en, width, height, true);
            }
            // Only the before image gets this extra scaling to exactly width by height; the after
            // image is passed on as loadScaledBitmap returned it.
            beforeBtimap = DrawableUtil.scaleBitmap(beforeBtimap, width, height);
            ivPicConstract.setBitmaps(beforeBtimap, afterBitmap, width, height);
        } else if (sceneType == SceneType.OCR) {
            topLayout.removeAllViews();
            View topView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_ocr, topLayout, false);
            topLayout.addView(topView);
            RLRoundCorner roundCorner = topView.findViewById(R.id.rlRoundCorner);
            roundCorner.setRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            // 指引建议
            TextView tvOcrContent = topView.findViewById(R.id.tv_ocrContent);
            // Light grey background with a 1dp value from dpToPx around the text that the
            // animation types out.
            Drawable ocrContentBg = DrawableUtil.createStrokedRoundRect(0xFFEAEAEA, 0, DeviceUtils.dpToPx(1));
            CompatUtil.setViewBackground(tvOcrContent, ocrContentBg);
            String contentText = topView.getContext().getString(isChinese ? R.string.guide_ocr_content_zh : R.string.guide_ocr_content_en);
            tvOcrContent.setText(contentText);

            // tv_title
            TextView tvTitle = topView.findViewById(R.id.tv_title);
            String title = topView.getContext().getString(isChinese ? R.string.guide_title_zh : R.string.guide_title_en);
            tvTitle.setText(title);

            // 图片
            // 图片手机
            final LinearLayout llDialog = topView.findViewById(R.id.ll_dialog);
            final RLOcr rlOcr = topView.findViewById(R.id.rlSingleShot);
            Bitmap ocrBitmap1;
            if (isChinese) {
                // The Chinese image uses a second argument of 2 where every other call in this
                // file passes 1.
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_zh, 2);
            } else {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_en, 1);
            }
            CompatUtil.setViewBackground(rlOcr, new BitmapDrawable(topView.getContext().getResources(), ocrBitmap1));

            // Final locals so the anonymous listener can capture the full text and its view.
            final String contentTextFinal = contentText;
            final TextView contentTextViewFinal = tvOcrContent;
            ValueAnimator valueAnimator = rlOcr.createAnimator(new RLOcr.ProgressListener() {
                @Override
                public void onProgress(float percent) {
                    // Progress in [0,1] is the first phase, with the text box hidden. Any other
                    // value shows the box and types the text in proportion to how far progress has
                    // passed 1.
                    if (percent >= 0f && percent <= 1f) {
                        llDialog.setVisibility(View.GONE);
                    } else {
                        llDialog.setVisibility(View.VISIBLE);
                        // Example: a 40-character text at percent 1.5 gives (0.5 * 40) = 20, so
                        // the first 20 characters show; at 2.0 the whole text shows.
                        int index = (int) ((percent - 1) * contentTextFinal.length());
                        contentTextViewFinal.setText(contentTextFinal.substring(0, index));
                    }
                }
            }, cornerRadius);
            // Same timing as the other RLOcr scenes: three plays of 2000 ms each.
            valueAnimator.setDuration(2000);
            valueAnimator.setRepeatCount(2);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();
        } else if (sceneType == SceneType.EXCEL) { // excel
            topLayout.removeAllViews();
            View topView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_ocr_table, topLayout, false);
            topLayout.addView(topView);
            RLRoundCorner roundCorner = topView.findViewById(R.id.rlRoundCorner);
            roundCorner.setRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            // 工具表
            final VOcrTable vOcrTable = topView.findViewById(R.id.vOcrTable);
            Bitmap bmTableC;
            if (isChinese) {
                bmTableC = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_table_res_zh, 1);
            } else {
                bmTableC = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_table_res_en, 1);
            }
            // The result-table image goes to vOcrTable, while the phone image below becomes the
            // background of rlOcr.
            vOcrTable.setImage(bmTableC);

            // tv_title
            TextView tvTitle = topView.findViewById(R.id.tv_title);
            String title = topView.getContext().getString(isChinese ? R.string.guide_title_ocr_table_zn : R.string.guide_title_ocr_table_en);
            tvTitle.setText(title);

            // 图片
            // 图片手机
            final LinearLayout llDialog = topView.findViewById(R.id.ll_dialog);
            final RLOcr rlOcr = topView.findViewById(R.id.rlSingleShot);
            Bitmap ocrBitmap1;
            if (isChinese) {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_table_zh, 1);
            } else {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_table_en, 1);
            }
            CompatUtil.setViewBackground(rlOcr, new BitmapDrawable(topView.getContext().getResources(), ocrBitmap1));

            ValueAnimator valueAnimator = rlOcr.createAnimator(new RLOcr.ProgressListener() {
                @Override
                public void onProgress(float percent) {
                    // Same two-phase split as the OCR scene, but the second phase drives the table
                    // reveal ratio instead of typing text.
                    if (percent >= 0f && percent <= 1f) {
                        llDialog.setVisibility(View.GONE);
                    } else {
                        llDialog.setVisibility(View.VISIBLE);
                        // Shifts progress down by 1, so percent 1.25 passes a ratio of 0.25.
                        vOcrTable.setRatio(percent - 1);
                    }
                }
            }, cornerRadius);
            valueAnimator.setDuration(2000);
            valueAnimator.setRepeatCount(2);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();
        } else if (sceneType == SceneType.SINGLE_SHOT) { // snapshot
            topLayout.removeAllViews();
            View topView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_snapshot, topLayout, false);
            topLayout.addView(topView);
            RLRoundCorner roundCorner = topView.findViewById(R.id.rlRoundCorner);
            roundCorner.setRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            final View mask = topView.findViewById(R.id.v_mask);
            // Two masks with identical radii: this 0x88 black one is used for the flash, and the
            // darker 0xAA one below is used while the result is shown.
            final GradientDrawable maskDrawable = DrawableUtil.createRoundRectDrawable(0x88000000, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
            CompatUtil.setViewBackground(mask, maskDrawable);
            final GradientDrawable maskDrawable2 = DrawableUtil.createRoundRectDrawable(0xAA000000, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            // 建议内容
            final ImageView iv = topView.findViewById(R.id.iv);
            {
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                // The result image fills the top area's height less 40dp and keeps a 6:8
                // width-to-height ratio. Example: height 562 with 40dp = 120 px gives 442, and
                // width (442 / 8 * 6) = 331.5, truncated to 331.
                params.height = topLayout.getLayoutParams().height - DeviceUtils.dpToPx(40);
                params.width = (int) (params.height / 8f * 6);

                Bitmap bitmap;
                if (isChinese) {
                    bitmap = DrawableUtil.loadResBitmap(R.drawable.camera_snapshot_res_zh, 1);
                } else {
                    bitmap = DrawableUtil.loadResBitmap(R.drawable.camera_snapshot_res_en, 1);
                }
                iv.setImageBitmap(bitmap);
            }

            // 图片手机
            final IVSingleShot ivSingleShot = topView.findViewById(R.id.ivSingleShot);
            // Starts invisible; the update listener hides it during the flash and shows it in the
            // 3–4 phase.
            ivSingleShot.setVisibility(View.INVISIBLE);
            Bitmap ocrBitmap1;
            if (isChinese) {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_zh, 1);
            } else {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_en, 1);
            }
            // Here the phone image is the background of the whole inflated top view rather than a
            // child view.
            CompatUtil.setViewBackground(topView, new BitmapDrawable(topView.getContext().getResources(), ocrBitmap1));

            // ValueAnimator spreads keyframes evenly, so these six values make five 600 ms
            // segments over 3000 ms. The jump from 4 to 6 is one segment, and 6 to 7 only holds
            // the last state.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 2, 3, 4, 6, 7);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    // Values above 4 shrink ivSingleShot from 1.3 − 0.05·4 = 1.1 at 4 to 1.0 at 6,
                    // matching the 1.1 set at the end of the 3–4 phase; beyond 6 nothing changes.
                    if (!(value >= 0 && value <= 4)) {
                        if (value <= 6) {
                            float scale = 1.3f - 0.05f * value;
                            ivSingleShot.setScaleX(scale);
                            ivSingleShot.setScaleY(scale);
                        }
                        return;
                    }
                    // Phase 1–2 hides the result views, puts back the lighter mask and fades it in
                    // from 0 to 1, which also resets the views when the animator restarts at 1.
                    if (value <= 2) {
                        iv.setVisibility(View.GONE);
                        ivSingleShot.setVisibility(View.GONE);
                        CompatUtil.setViewBackground(mask, maskDrawable);
                        mask.setAlpha(value - 1);
                    } else if (value <= 3) {
                        mask.setAlpha(3f - value);
                    } else {
                        // Phase 3–4 swaps in the darker mask and fades it, the result image and
                        // the small shot in together, with the shot held at 1.1 scale before the
                        // shrink that follows.
                        CompatUtil.setViewBackground(mask, maskDrawable2);
                        iv.setVisibility(View.VISIBLE);
                        ivSingleShot.setVisibility(View.VISIBLE);
                        mask.setAlpha(value - 3f);
                        iv.setAlpha(value - 3f);
                        ivSingleShot.setAlpha(value - 3f);
                        ivSingleShot.setScaleX(1.1f);
                        ivSingleShot.setScaleY(1.1f);
                    }
                }
            });
            valueAnimator.setDuration(3000);
            // A repeatCount of 1 plays the 3000 ms sequence twice.
            valueAnimator.setRepeatCount(1);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();
        } else if (sceneType == SceneType.SERIAL_SHOT) {
            topLayout.removeAllViews();
            View topView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_serial, topLayout, false);
            topLayout.addView(topView);
            RLRoundCorner roundCorner = topView.findViewById(R.id.rlRoundCorner);
            roundCorner.setRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            final View mask = topView.findViewById(R.id.v_mask);
            final GradientDrawable maskDrawable = DrawableUtil.createRoundRectDrawable(0x88000000, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
            CompatUtil.setViewBackground(mask, maskDrawable);
            DrawableUtil.createRoundRectDrawable(0xAA000000, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

            // 建议内容
            final ImageView ivOne = topView.findViewById(R.id.iv_one);
            final ImageView ivTwo = topView.findViewById(R.id.iv_two);
            final ImageView ivThree = topView.findViewById(R.id.iv_three);
            final ImageView iv = topView.findViewById(R.id.iv);
            final ImageView ivPdf = topView.findViewById(R.id.iv_pdf);
            {
                ViewGroup.LayoutParams layoutParams;
                layoutParams = ivOne.getLayoutParams();
                ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
                // Each thumbnail is one fifth of the top width with a 6:8 aspect. Example: width
                // 1080 gives 216 by (216 / 6 * 8) = 288. The other four views copy these exact
                // sizes.
                layoutParams.width = (int) (topParams.width / 5f);
                layoutParams.height = (int) (layoutParams.width / 6f * 8);

                layoutParams = ivTwo.getLayoutParams();
                layoutParams.width = ivOne.getLayoutParams().width;
                layoutParams.height = ivOne.getLayoutParams().height;

                layoutParams = ivThree.getLayoutParams();
                layoutParams.width = ivOne.getLayoutParams().width;
                layoutParams.height = ivOne.getLayoutParams().height;

                layoutParams = iv.getLayoutParams();
                layoutParams.width = ivOne.getLayoutParams().width;
                layoutParams.height = ivOne.getLayoutParams().height;

                layoutParams = ivPdf.getLayoutParams();
                layoutParams.width = ivOne.getLayoutParams().width;
                layoutParams.height = ivOne.getLayoutParams().height;
            }

            Bitmap ocrBitmap1;
            if (isChinese) {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_zh, 1);
            } else {
                ocrBitmap1 = DrawableUtil.loadResBitmap(R.drawable.camera_ocr_en, 1);
            }
            CompatUtil.setViewBackground(topView, new BitmapDrawable(topView.getContext().getResources(), ocrBitmap1));

            // Thirteen evenly spaced values make twelve segments over 5000 ms, about 416.7 ms
            // each, which is why every TranslateAnimation below lasts 416 ms. Each whole-number
            // range is one step of the flash, fly-in, merge and fade sequence.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // resetDone makes the 1–2 reset run once per pass, even though this callback fires
                // every frame; the 2–3 phase clears it again. crossDone does the same for the
                // 10–11 merge and is cleared by that reset.
                private boolean resetDone = false;
                private boolean crossDone = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (value <= 2) {
                        if (!resetDone) {
                            crossDone = false;
                            resetDone = true;
                            ivOne.setVisibility(View.INVISIBLE);
                            ivTwo.setVisibility(View.INVISIBLE);
                            ivThree.setVisibility(View.INVISIBLE);
                            iv.setVisibility(View.INVISIBLE);
                            ivPdf.setVisibility(View.INVISIBLE);
                            CompatUtil.setViewBackground(mask, maskDrawable);
                        }
                        // Phase 1–2 fades the mask in; phases 2–3, 4–5, 5–6, 7–8 and 8–9 repeat
                        // this fade in and out as one flash before each shot.
                        mask.setAlpha(value - 1);
                        return;
                    }
                    if (value <= 3) {
                        resetDone = false;
                        mask.setAlpha(3 - value);
                        return;
                    }
                    if (value <= 4) {
                        // The visibility check makes the slide start only on the first frame of
                        // this phase, not on every frame.
                        if (ivOne.getVisibility() != View.VISIBLE) {
                            ivOne.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
                            ViewGroup.LayoutParams layoutParams = ivOne.getLayoutParams();
                            // The slide starts offset horizontally by topWidth/2 − ivOne.getLeft()
                            // − width/2 and upward by topHeight/2 − height/2, then returns to its
                            // laid-out spot. Example: 562 high with 288-high thumbs gives an
                            // upward start of 137 px.
                            TranslateAnimation animation1 = new TranslateAnimation(
                                    Animation.ABSOLUTE, (topParams.width / 2f - ivOne.getLeft() - (layoutParams.width / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.height / 2f - (layoutParams.height / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f
                            );
                            animation1.setDuration(416);
                            ivOne.startAnimation(animation1);
                        }
                        return;
                    }
                    if (value <= 5) {
                        mask.setAlpha(value - 4);
                        return;
                    }
                    if (value <= 6) {
                        mask.setAlpha(6 - value);
                        return;
                    }
                    if (value <= 7) {
                        if (ivTwo.getVisibility() != View.VISIBLE) {
                            ivTwo.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
                            ViewGroup.LayoutParams layoutParams = ivOne.getLayoutParams();
                            // Unlike ivOne, this slide has no horizontal offset and moves
                            // vertically only; the offset is still computed from ivOne's size.
                            TranslateAnimation animation1 = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.height / 2f - (layoutParams.height / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f
                            );
                            animation1.setDuration(416);
                            ivTwo.startAnimation(animation1);
                        }
                        return;
                    }
                    if (value <= 8) {
                        mask.setAlpha(value - 7);
                        return;
                    }
                    if (value <= 9) {
                        mask.setAlpha(9 - value);
                        return;
                    }
                    if (value <= 10) {
                        if (ivThree.getVisibility() != View.VISIBLE) {
                            ivThree.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
                            ViewGroup.LayoutParams layoutParams = ivOne.getLayoutParams();
                            // The horizontal offset is the negation of ivOne's, and it is computed
                            // from ivOne's left edge rather than ivThree's.
                            TranslateAnimation animation1 = new TranslateAnimation(
                                    Animation.ABSOLUTE, -(topParams.width / 2f - ivOne.getLeft() - (layoutParams.width / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.height / 2f - (layoutParams.height / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f
                            );
                            animation1.setDuration(416);
                            ivThree.startAnimation(animation1);
                        }
                        return;
                    }
                    // Phase 10–11 reverses all three slides: each moves from its slot to the
                    // offset it started from, ending stacked at the same upward offset.
                    if (value <= 11) {
                        if (!crossDone) {
                            crossDone = true;
                            ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
                            ViewGroup.LayoutParams layoutParams = ivOne.getLayoutParams();
                            // With fillAfter left at its default, a TranslateAnimation snaps back
                            // to the view's laid-out position when it ends, which is why the
                            // listener hides the three views at that point.
                            TranslateAnimation animation1 = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, (topParams.width / 2f - ivOne.getLeft() - (layoutParams.width / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.height / 2f - (layoutParams.height / 2f))
                            );
                            animation1.setDuration(416);
                            ivOne.startAnimation(animation1);
                            TranslateAnimation animation2 = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.height / 2f - (layoutParams.height / 2f))
                            );
                            animation2.setDuration(416);
                            ivTwo.startAnimation(animation2);
                            TranslateAnimation animation3 = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.width / 2f - ivOne.getLeft() - (layoutParams.width / 2f)),
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.ABSOLUTE, -(topParams.height / 2f - (layoutParams.height / 2f))
                            );
                            animation3.setDuration(416);
                            ivThree.startAnimation(animation3);
                            // Only ivThree's animation has a listener, so the end of the merge is
                            // taken from that animation alone; all three have the same duration.
                            animation3.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ivOne.setVisibility(View.INVISIBLE);
                                    ivTwo.setVisibility(View.INVISIBLE);
                                    ivThree.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                        return;
                    }
                    if (value <= 12) {
                        // Phase 11–12 hides the three thumbnails and shows iv, with its alpha
                        // going from 1 down to 0 as value rises.
                        if (iv.getVisibility() != View.VISIBLE) {
                            iv.setVisibility(View.VISIBLE);
                            ivOne.setVisibility(View.INVISIBLE);
                            ivTwo.setVisibility(View.INVISIBLE);
                            ivThree.setVisibility(View.INVISIBLE);
                        }
                        iv.setAlpha(1 - (value - 11));
                        return;
                    }
                    if (value <= 13) {
                        if (ivPdf.getVisibility() != View.VISIBLE) {
                            ivPdf.setVisibility(View.VISIBLE);
                        }
                        // Phase 12–13 fades the last image in from 0 to 1 and leaves it shown,
                        // since repeatCount 0 plays the 5000 ms sequence once.
                        ivPdf.setAlpha(value - 12);
                    }
                }
            });
            valueAnimator.setDuration(5000);
            valueAnimator.setRepeatCount(0);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();
        } else if (sceneType == SceneType.GIF) {
            // The GIF scene only inflates its layout and rounds the corners; no animator is
            // started here.
            topLayout.removeAllViews();
            View topView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_gif, topLayout, false);
            topLayout.addView(topView);
            RLRoundCorner roundCorner = topView.findViewById(R.id.rlRoundCorner);
            roundCorner.setRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
        }

        // 建议文案
        titleView.setText(titleResId);
        // 建议文案
        descView.setText(descResId);
        // 建议btn
        nextView.setText(btnResId);
        // Texts are applied after the branches for every scene. Returning cancelView lets the
        // caller attach its handler, which only matters for OLD_RESTORE_REMIND, where the button
        // is visible.
        return cancelView;
    }
}
