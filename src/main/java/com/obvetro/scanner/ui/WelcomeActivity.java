/*
 * Shows a seven-page horizontal welcome tour with a row of dot radio buttons that follows the
 * current page, and a final button that records the tour as seen and opens the next screen.
 * onCreate builds the dots and the pager, then waits for the first layout pass to size the restore
 * and OCR demo images and rebinds those two pages. PageAdapter picks one of four holder kinds per
 * position. Plain pages load their picture on an ImageLoadThread, the restore page loads its image
 * pair on a RestoreThread, and the OCR page builds its animation during bind. The two endlessly
 * repeating animators are kept in activity fields so that a rebind and onDestroy can cancel them.
 */
package com.obvetro.scanner.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.IVPicConstract;
import com.obvetro.scanner.widget.PageRecyclerViewH;
import com.obvetro.scanner.widget.RLOcr;
import com.obvetro.scanner.widget.gif.GifDrawable;
import com.obvetro.scanner.widget.gif.GifImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class WelcomeActivity extends BaseActivity {
    /**
     * Also read by the forward buttons' click listeners to find the page to advance from.
     */
    private PageRecyclerViewH pager;
    /** The endless animations of the OCR and restore pages; a page bound again replaces its own. */
    private ValueAnimator ocrAnimator;
    private ValueAnimator restoreAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        parentLayout.setBackgroundColor(ThemeColors.getThemeColor());
        pager = (PageRecyclerViewH) findViewById(R.id.pageRecyclerViewH);
        final PageAdapter adapter = new PageAdapter();
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_switch);
        // One dot per page. Each dot's id equals its index, so onPageChange can reach it with
        // getChildAt(position), and dot 0 starts checked to match the initial page.
        for (int i = 0; i < adapter.items.length; i++) {
            RadioButton radioButton = (RadioButton) View.inflate(this, R.layout.welcome_radio_rutton, null);
            radioButton.setId(i);
            if (i == 0) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton, i);
            // Layout params are read only after addView, because the button is inflated without a
            // parent and gets its RadioGroup params from the group when added. Only dots after the
            // first get the 6dp left gap.
            if (i != 0) {
                RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                params.leftMargin = DeviceUtils.dpToPx(6.0F);
                radioButton.setLayoutParams(params);
            }
            RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
            params.width = DeviceUtils.dpToPx(6.0F);
            params.height = DeviceUtils.dpToPx(6.0F);
            radioButton.setLayoutParams(params);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        //1. 设置适配器
        pager.setAdapter(adapter);
        //2. 设置布局管理器
        pager.setLayoutManager(layoutManager);
        //3. 添加页面改变监听器
        pager.setCustomListener(new PageRecyclerViewH.CustomListener() {

            // Relies on dot index and page index being the same, as set up in the loop above.
            @Override
            public void onPageChange(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }

            @Override
            public void onLoadMore(boolean isFirst) {
            }

        });
        // titleView.getTop is only meaningful after layout, so this runs on each layout pass until
        // page 0's holder exists, then removes itself so the sizing happens once.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                PageAdapter.BaseHolder viewHolder = (PageAdapter.BaseHolder) pager.findViewHolderForAdapterPosition(0);
                if (viewHolder != null) {
                    CompatUtil.removeGlobalLayoutListener(pager, this);
                    float screenWidth = DeviceUtils.getScreenWidth();
                    int statusBarHeight = DeviceUtils.getStatusBarHeight(WelcomeActivity.this);
                    boolean isChineseLanguage = DeviceUtils.isChineseLanguage();
                    // fit the images into the space above the title, keeping their width/height ratio
                    float limitHeight = (viewHolder.titleView.getTop() - statusBarHeight - DeviceUtils.dpToPx(60.0F)) * 3.0F / 4.0F;
                    // Example with widthRatio 0.8: the title top is 1400px, the status bar is 60px
                    // and 60dp is 180px. The limit is (1400-60-180)*3/4 = 870. With screenWidth
                    // 1080, 1080/870 ≈ 1.24 > 0.8, so the width is 0.8*870 = 696 and the height
                    // stays 870. A narrower screen instead takes the full width and the height
                    // width/ratio.
                    float widthRatio = isChineseLanguage ? 0.60546875F : 0.8F;
                    float maxImgWidth;
                    if (screenWidth / limitHeight > widthRatio) {
                        maxImgWidth = widthRatio * limitHeight;
                    } else {
                        limitHeight = screenWidth / widthRatio;
                        maxImgWidth = screenWidth;
                    }
                    // The adapter reads these sizes when binding the restore page.
                    adapter.restoreWidth = (int) maxImgWidth;
                    adapter.restoreHeight = (int) limitHeight;

                    float ocrWidth;
                    // The height is recomputed from the same formula because the else branch above
                    // may have replaced limitHeight. With the example numbers, ocrWidth =
                    // 870*0.69974875 ≈ 608.
                    float ocrHeight = (viewHolder.titleView.getTop() - statusBarHeight - DeviceUtils.dpToPx(60.0F)) * 3.0F / 4.0F;
                    if (screenWidth / limitHeight > 0.69974875F) {
                        ocrWidth = ocrHeight * 0.69974875F;
                    } else {
                        ocrHeight = screenWidth / 0.69974875F;
                        ocrWidth = screenWidth;
                    }
                    adapter.ocrWidth = (int) ocrWidth;
                    adapter.ocrHeight = (int) ocrHeight;
                    // Positions 5 and 4 are the restore and OCR pages. Their earlier binds skipped
                    // loading while the sizes were still 0, so they are bound again now.
                    adapter.notifyItemChanged(5);
                    adapter.notifyItemChanged(4);
                }
            }
        });
    }

    /**
     * Supplies the tour pages from three parallel arrays indexed by adapter position.
     */
    final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * items, titleIds and imageIds must keep the same length, because getItemCount uses
         * items.length and bind indexes the other arrays by the same position.
         */
        int[] items = {R.string.welcome_one_top, R.string.welcome_two_top, R.string.welcome_thr_top, R.string.welcome_four_top, R.string.welcome_five_top, R.string.welcome_seven_top, R.string.welcome_eight_top};
        int[] titleIds = {R.string.welcome_one_bot, R.string.welcome_two_bot, R.string.welcome_thr_bot, R.string.welcome_four_bot, R.string.welcome_five_bot, R.string.welcome_seven_bot, R.string.welcome_eight_bot};
        /**
         * The -1 entries sit at positions 4 and 5, whose OCR and restore holders never read
         * imageIds.
         */
        int[] imageIds = {R.drawable.welcome_one, R.drawable.welcome_two, R.drawable.welcome_three, R.drawable.welcome_four, -1, -1, R.drawable.welcome_anim};
        /**
         * These stay 0 until the global layout listener sets them, and binding of the restore and
         * OCR pages is skipped while they are 0.
         */
        private int restoreWidth;
        private int restoreHeight;
        private int ocrWidth;
        private int ocrHeight;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only returns 0 to 3, so one of these cases always assigns holder.
            BaseHolder holder = null;
            switch (viewType) {
                case 0:
                    View inflate1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome, parent, false);
                    holder = new IconHolder(inflate1);
                    break;
                case 1:
                    View inflate2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome_gif, parent, false);
                    holder = new GifHolder(inflate2);
                    break;
                case 2:
                    View inflate3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome_restore, parent, false);
                    holder = new RestoreHolder(inflate3);
                    ((RelativeLayout.LayoutParams) ((RestoreHolder) holder).topImage.getLayoutParams()).topMargin = DeviceUtils.getStatusBarHeight(WelcomeActivity.this);
                    break;
                case 3:
                    View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome_ocr, parent, false);
                    holder = new OcrHolder(inflate);
                    // The OCR text view gets a rounded background built by DrawableUtil.
                    GradientDrawable drawable = DrawableUtil.createRoundRect(0xFFEAEAEA, 0, DeviceUtils.dpToPx(1.0F));
                    CompatUtil.setViewBackground(((OcrHolder) holder).contentView, drawable);
                    ((RelativeLayout.LayoutParams) ((OcrHolder) holder).topImage.getLayoutParams()).topMargin = DeviceUtils.getStatusBarHeight(WelcomeActivity.this);
                    break;
            }
            holder.button.getPaint().setFakeBoldText(true);
            int themeSub = CompatUtil.getColor2(R.color.themeSub);
            // The pressed state shows the themeSub color at half alpha.
            StateListDrawable stateListDrawable = DrawableUtil.createPressedDrawable(themeSub, ThemeColors.withAlpha(themeSub, 0.5f), new float[]{DeviceUtils.dpToPx(30.0F)}, android.R.attr.state_pressed);
            CompatUtil.setViewBackground(holder.button, stateListDrawable);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are reassigned on every bind because holders are recycled between
            // positions.
            int itemViewType = getItemViewType(position);
            BaseHolder baseHolder = (BaseHolder) holder;
            baseHolder.titleView.setText(items[position]);
            baseHolder.subtitleView.setText(titleIds[position]);
            // Only the last page's button leaves the tour. Every other page's button advances one
            // page.
            if (position == this.items.length - 1) {
                baseHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The flag is written before getPackageInfo, so a
                            // NameNotFoundException only skips storing the version name.
                            AppPrefs.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            AppPrefs.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION", packageInfo.versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The result may be null, which is handled below by keeping an empty
                        // value.
                        HashMap<String, String> result = CloudApi.getInstance().loadSysParams(new ArrayList<String>(), false);
                        String goMainParam = "";
                        if (result != null) {
                            goMainParam = result.get("ADR_SHOW_PAY_AFTER_WELCOME");
                        }
                        // Only the exact value "0" opens CameraActivity. A null, empty or any
                        // other value, for example "1", opens MemberActivity with the welcome
                        // source and feature flag as extras.
                        if (TextUtils.isEmpty(goMainParam) || !goMainParam.equals("0")) {
                            Intent intent = new Intent(WelcomeActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STR_SOURCE", MemberActivity.MemberEntrySource.WelcomeActivity.name());
                            String enterFlag = CloudApi.VipFeature.WELCOME_PROMPT.name();
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", enterFlag);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(WelcomeActivity.this, CameraActivity.class);
                            startActivity(intent);
                        }
                        // The welcome screen is closed so that Back does not return to it. The
                        // fade transition is applied to this switch.
                        finish();
                        overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
                    }
                });
            } else {
                baseHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops at the last index. setCurrentItem updates the pager's own page
                        // index, and smoothScrollToPosition animates the move.
                        int currentItem = pager.getCurrentItem();
                        if (currentItem < PageAdapter.this.items.length - 1) {
                            pager.setCurrentItem(++currentItem);
                            pager.smoothScrollToPosition(currentItem);
                        }
                    }
                });
            }
            switch (itemViewType) {
                case 0: {
                    IconHolder iconHolder = (IconHolder) holder;
                    // The thread is stored as the view's tag so it can later tell whether the view
                    // was bound to another image meanwhile.
                    final ImageLoadThread imageLoadThread = new ImageLoadThread(iconHolder.iconView, imageIds[position]);
                    iconHolder.iconView.setTag(imageLoadThread);
                    imageLoadThread.start();
                    break;
                }
                case 1: {
                    GifHolder gifHolder = (GifHolder) holder;
                    GifDrawable drawable = (GifDrawable) gifHolder.gifView.getDrawable();
                    // The GIF drawable from the layout is started on each bind of the last page.
                    drawable.start();
                    break;
                }
                case 2: {
                    // Skipped until the layout listener has stored sizes. Loading then happens on
                    // a RestoreThread.
                    if (restoreWidth > 0 && restoreHeight > 0) {
                        RestoreHolder restoreHolder = (RestoreHolder) holder;
                        RestoreThread restoreThread = new RestoreThread(restoreHolder, restoreWidth, restoreHeight);
                        restoreThread.start();
                    }
                    break;
                }
                case 3: {
                    // The text is set in full first, and the animation below then reveals it
                    // progressively.
                    if (ocrWidth > 0 && ocrHeight > 0) {
                        final OcrHolder ocrHolder = (OcrHolder) holder;
                        final boolean isChinese = DeviceUtils.isChineseLanguage();
                        final String text = getString(isChinese ? R.string.wel_ocr_content_zh : R.string.wel_ocr_content_en);
                        ocrHolder.contentView.setText(text);
                        Bitmap front;
                        if (isChinese) {
                            // The front bitmap is loaded to fit within ocrWidth by ocrHeight. The
                            // OCR view is then sized to exactly that bitmap.
                            front = DrawableUtil.loadWelcomeBitmap(R.drawable.welcome_ocr_front_zh, ocrWidth, ocrHeight, false);
                        } else {
                            front = DrawableUtil.loadWelcomeBitmap(R.drawable.welcome_ocr_front, ocrWidth, ocrHeight, false);
                        }
                        ViewGroup.LayoutParams layoutParams = ocrHolder.ocrView.getLayoutParams();
                        layoutParams.width = front.getWidth();
                        layoutParams.height = front.getHeight();
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), front);
                        CompatUtil.setViewBackground(ocrHolder.ocrView, drawable);
                        ValueAnimator anim = ocrHolder.ocrView.createAnimator(new RLOcr.ProgressListener() {
                            @Override
                            public void onProgress(float progress) {
                                // Progress from 0 to 1 keeps the dialog hidden. Past 1, the text
                                // is revealed by (progress-1)*length characters: for example, at
                                // progress 1.25 with an 80-character text, 20 characters show.
                                if (progress >= 0 && progress <= 1f) {
                                    ocrHolder.dialogLayout.setVisibility(View.GONE);
                                    return;
                                }
                                ocrHolder.dialogLayout.setVisibility(View.VISIBLE);
                                int length = (int) ((progress - 1) * text.length());
                                String substring = text.substring(0, length);
                                ocrHolder.contentView.setText(substring);
                            }
                        }, 0f);
                        // Each 2-second cycle restarts from the beginning and repeats forever,
                        // until cancelled.
                        anim.setDuration(2000);
                        anim.setRepeatCount(ValueAnimator.INFINITE);
                        anim.setRepeatMode(ValueAnimator.RESTART);
                        // The previous animator is cancelled so that rebinding the OCR page does
                        // not leave two loops running.
                        if (ocrAnimator != null) {
                            ocrAnimator.cancel();
                        }
                        ocrAnimator = anim;
                        anim.start();
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Later checks override earlier ones: the last position gives 1 (GIF),
            // welcome_seven_top gives 2 (restore) and welcome_five_top gives 3 (OCR). With the
            // current arrays, positions 4, 5 and 6 map to 3, 2 and 1, and all others map to 0.
            int viewType = position == items.length - 1 ? 1 : 0;
            viewType = items[position] == R.string.welcome_seven_top ? 2 : viewType;
            return items[position] == R.string.welcome_five_top ? 3 : viewType;
        }

        /**
         * Views shared by all four page layouts. Each layout must contain tv_firstTitle,
         * tv_secondTitle and btn_begin, or bind fails on a null view.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView subtitleView;
            protected Button button;

            private BaseHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_firstTitle);
                subtitleView = (TextView) itemView.findViewById(R.id.tv_secondTitle);
                button = (Button) itemView.findViewById(R.id.btn_begin);
            }
        }

        final class IconHolder extends BaseHolder {
            private ImageView iconView;

            private IconHolder(View view) {
                super(view);
                iconView = (ImageView) view.findViewById(R.id.iv_icon);
            }
        }

        final class GifHolder extends BaseHolder {
            private GifImageView gifView;

            private GifHolder(View view) {
                super(view);
                gifView = (GifImageView) view.findViewById(R.id.giftView);
            }
        }

        final class RestoreHolder extends BaseHolder {
            private IVPicConstract contrastView;
            private ImageView topImage;

            private RestoreHolder(View view) {
                super(view);
                contrastView = (IVPicConstract) view.findViewById(R.id.ivPicContract);
                topImage = (ImageView) view.findViewById(R.id.iv_top);
            }
        }

        final class OcrHolder extends BaseHolder {
            private TextView contentView;
            private LinearLayout dialogLayout;
            private RLOcr ocrView;
            private ImageView topImage;

            private OcrHolder(View view) {
                super(view);
                contentView = (TextView) view.findViewById(R.id.tv_ocrContent);
                dialogLayout = (LinearLayout) view.findViewById(R.id.ll_dialog);
                ocrView = (RLOcr) view.findViewById(R.id.rlSingleShot);
                topImage = (ImageView) view.findViewById(R.id.iv_top);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both animators repeat infinitely, so they are cancelled here so they do not keep running
        // after the activity is gone.
        if (ocrAnimator != null) {
            ocrAnimator.cancel();
        }
        if (restoreAnimator != null) {
            restoreAnimator.cancel();
        }
        // System.gc only requests a collection and may be ignored by the runtime.
        System.gc();
    }

    /**
     * Loads one icon page's picture off the UI thread. Here position holds a drawable id from
     * imageIds, not an adapter position.
     */
    final class ImageLoadThread extends Thread {
        private ImageView imageView;
        private int position;

        public ImageLoadThread(ImageView imageView, int position) {
            this.imageView = imageView;
            this.position = position;
            // The image is cleared immediately on the binding thread, so a recycled view does not
            // show the previous page's picture while the new one loads.
            this.imageView.setImageBitmap(null);
        }

        @Override
        public void run() {
            // The decoding runs on this background thread. The result is applied only on the UI
            // thread below.
            final Bitmap loaded = DrawableUtil.loadWelcomeImage(position, 0);
            ImageLoadThread tag = (ImageLoadThread) imageView.getTag();
            // When the view has since been bound to another image, its tag is a newer thread with
            // a different id, and this result is dropped.
            if (tag == null || tag.position == position) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            // Pictures with a height/width below this threshold are aligned to the
                            // bottom. For example, a 1000x800 image has a ratio of 0.8 and gets
                            // FIT_END.
                            float ratio = 1.0971731F;
                            float imageRatio = loaded.getHeight() / (float) loaded.getWidth();
                            if (imageRatio < ratio) { //统一底部对齐
                                imageView.setScaleType(ImageView.ScaleType.FIT_END);
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        }
                        // A null result is also set, which leaves the view empty.
                        imageView.setImageBitmap(loaded);
                    }
                });
            }
        }
    }

    /**
     * Loads the before/after pair for the restore page off the UI thread. The field named position
     * carries the target width (restoreWidth).
     */
    final class RestoreThread extends Thread {
        private PageAdapter.RestoreHolder holder;
        private int position;
        private int height;

        public RestoreThread(PageAdapter.RestoreHolder holder, int position, int height) {
            this.holder = holder;
            this.position = position;
            this.height = height;
        }

        @Override
        public void run() {
            boolean isChineseLanguage = DeviceUtils.isChineseLanguage();
            // Both images are loaded to fit within the same width and height, and the text
            // language picks the _zh variants.
            Bitmap bitmap = DrawableUtil.loadWelcomeBitmap(isChineseLanguage ? R.drawable.welcome_restore_before_zh : R.drawable.welcome_restore_before, position, height, false);
            final Bitmap after = DrawableUtil.loadWelcomeBitmap(isChineseLanguage ? R.drawable.welcome_restore_after_zh : R.drawable.welcome_restore_after, position, height, false);
            // The before image is scaled to the after image's width so that the two compared
            // images line up.
            final Bitmap scaledBitmap = DrawableUtil.scaleToWidth(bitmap, after.getWidth());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // View changes happen on the UI thread. The contrast view is sized to the
                    // scaled before image.
                    ViewGroup.LayoutParams layoutParams = holder.contrastView.getLayoutParams();
                    layoutParams.width = scaledBitmap.getWidth();
                    layoutParams.height = scaledBitmap.getHeight();
                    ValueAnimator animator = holder.contrastView.animateProgress(new IVPicConstract.AnimationCallback() {
                    });
                    animator.setDuration(2000);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    // Any earlier restore animator is cancelled so that a rebind leaves only one
                    // loop running.
                    if (restoreAnimator != null) {
                        restoreAnimator.cancel();
                    }
                    restoreAnimator = animator;
                    animator.start();
                    // Both bitmaps are handed over together with the after image's dimensions.
                    holder.contrastView.setBitmaps(scaledBitmap, after, after.getWidth(), after.getHeight());
                }
            });

        }
    }
}
