/*
 * Translates the text passed as "toTranslate" and lets the user edit the result and keep it as the
 * document's saved translation in ScanProcess.uploadTag. onCreate sets up the language buttons
 * (source "auto", target "en") and fills the source box. If a saved translation exists, it shows
 * it and asks before translating again; otherwise it starts a TranslateThread at once. Each
 * TranslateThread shows the loading dialog, calls CloudApi off the UI thread and posts the result
 * or error text to TranslateHandler, which updates the views on the UI thread. Choosing a
 * different language starts a new translation. Leaving compares the target box with the saved
 * translation and offers to write it through ScanDatabase.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.widget.BroadcastActions;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate before any TranslateThread starts, because every thread posts its
     * outcome through it.
     */
    private TranslateHandler handler;

    // LoadingDialog对象
    private LoadingDialog loadingDialog;

    // 原文编辑框
    private EditText sourceEdit;

    // 译文编辑框
    private EditText targetEdit;

    // 源语言按钮
    private TextView fromLangView;

    // 目标语言按钮
    private TextView toLangView;

    // 当前选中的源语言
    private String fromLang = "auto";

    // 当前选中的目标语言
    private String toLang = "";

    /**
     * Codes from the trans_lan_code array, offered by the language selector. Every code offered
     * needs an entry in langNames, since the selection callback calls intValue() on the lookup.
     */
    private List<String> langCodes;

    // 语言选择菜单项的名称
    private HashMap<String, Integer> langNames = new HashMap<String, Integer>(){{
        // Maps each language code sent to CloudApi to the string resource shown on the buttons;
        // "auto" is the source language set in onCreate.
        put("auto", R.string.translate_auto);
        put("zh", R.string.translate_zh);
        put("en", R.string.translate_en);
        put("yue", R.string.translate_yue);
        put("wyw", R.string.translate_wyw);
        put("jp", R.string.translate_jp);
        put("kor", R.string.translate_kor);
        put("fra", R.string.translate_fra);
        put("spa", R.string.translate_spa);
        put("th", R.string.translate_th);
        put("ara", R.string.translate_ara);
        put("ru", R.string.translate_ru);
        put("pt", R.string.translate_pt);
        put("de", R.string.translate_de);
        put("it", R.string.translate_it);
        put("el", R.string.translate_el);
        put("nl", R.string.translate_nl);
        put("pl", R.string.translate_pl);
        put("bul", R.string.translate_bul);
        put("est", R.string.translate_est);
        put("dan", R.string.translate_dan);
        put("fin", R.string.translate_fin);
        put("cs", R.string.translate_cs);
        put("rom", R.string.translate_rom);
        put("slo", R.string.translate_slo);
        put("swe", R.string.translate_swe);
        put("hu", R.string.translate_hu);
        put("cht", R.string.translate_cht);
        put("vie", R.string.translate_vie);

    }};

    // 有修改过译文吗?
    private boolean edited;

    // 图片处理流程封装对象
    private ScanProcess scanProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);

        Intent intent = getIntent();
        final String systemText = intent.getStringExtra("toTranslate");
        // A null or empty text closes the screen before any view or handler is set up.
        if (TextUtils.isEmpty(systemText)) {
            ToastUtils.showToast(getString(R.string.customtoast_no_data));
            finish();
            return;
        }
        // Must be present, because its uploadTag (the saved translation) is read below and in
        // onBackPressed without a null check.
        scanProcess = (ScanProcess) intent.getSerializableExtra("scanProcess");

        // Built on the main thread, so its messages are handled there and may touch views.
        handler = new TranslateHandler(TranslateActivity.this);

        loadingDialog = new LoadingDialog(this, true, true);

        // 初始化标题栏
        final RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        int themeColor = ThemeColors.getThemeColor();

        // 初始化状态栏颜色
        boolean lightMode = DeviceUtils.setStatusBarColor(this, themeColor);

        // The title bar is 35dp tall when setStatusBarColor returns true, otherwise 50dp.
        ViewGroup.LayoutParams lp = titleLayout.getLayoutParams();
        if (lightMode) {
            lp.height = DeviceUtils.dpToPx(35.0F);
        } else {
            lp.height = DeviceUtils.dpToPx(50.0F);
        }

        TextView titleText = (TextView)findViewById(R.id.tv_title);

        LinearLayout llBack = (LinearLayout)findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        ImageView ivBack = (ImageView)findViewById(R.id.iv_back);

        AppUtils2.applyToolbarStyle(titleLayout, titleText, ivBack);

        fromLangView = (TextView) findViewById(R.id.tv_from);
        GradientDrawable fromBg = DrawableUtil.createGradientDrawable(DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)});
        CompatUtil.setViewBackground(fromLangView, fromBg);
        // Button text is opaque black, and a half-transparent black while pressed.
        ColorStateList bgTextColor = DrawableUtil.createColorStateList(0xff000000, 0x88000000, android.R.attr.state_pressed);
        fromLangView.setTextColor(bgTextColor);
        StateListDrawable bgIcon = DrawableUtil.createStateDrawable(0x7d, R.drawable.album_more);
        // setCompoundDrawables draws with the drawable's own bounds, so the arrow icon must be
        // given an explicit size first.
        bgIcon.setBounds(0, 0, DeviceUtils.dpToPx(11.2f), DeviceUtils.dpToPx(7.0F));
        fromLangView.setCompoundDrawables(null, null, bgIcon, null);
        fromLangView.setOnClickListener(this);
        // Initial pair: detect the source language and translate to English.
        fromLang = "auto";
        int nameId = langNames.get(fromLang).intValue();
        fromLangView.setText(nameId);

        toLangView = (TextView) findViewById(R.id.tv_to);
        GradientDrawable toBg = DrawableUtil.createGradientDrawable(DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)});
        CompatUtil.setViewBackground(toLangView, toBg);
        toLangView.setTextColor(bgTextColor);
        StateListDrawable toBgIcon = DrawableUtil.createStateDrawable(0x7d, R.drawable.album_more);
        toBgIcon.setBounds(0, 0, DeviceUtils.dpToPx(11.2f), DeviceUtils.dpToPx(7.0F));
        toLangView.setCompoundDrawables(null, null, toBgIcon, null);
        toLangView.setOnClickListener(this);
        toLang = "en";
        nameId = langNames.get(toLang).intValue();
        toLangView.setText(nameId);

        sourceEdit = (EditText) findViewById(R.id.et_from);
        GradientDrawable sourceBg = DrawableUtil.createGradientDrawable(DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)});
        CompatUtil.setViewBackground(sourceEdit, sourceBg);
        sourceEdit.setText(systemText);

        targetEdit = (EditText) findViewById(R.id.et_to);
        GradientDrawable targetBg = DrawableUtil.createGradientDrawable(DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)});
        CompatUtil.setViewBackground(targetEdit, targetBg);

        // 如果已经有译文,先询问是否重新翻译;否则直接翻译
        String remark = scanProcess.uploadTag;

        // With a saved translation, it is shown first and the dialog decides. onConfirm keeps it
        // without calling the service; onCancel starts a new translation that will overwrite the
        // box.
        if (!TextUtils.isEmpty(remark)) {
            targetEdit.setText(remark);
            final WarningDialog warningDialog = new WarningDialog(TranslateActivity.this, "", getString(R.string.warning_translate_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
            warningDialog.show();
            warningDialog.listener = new WarningDialog.ButtonCallback() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {
                    new TranslateThread().start();
                }
            };

        } else {
            new TranslateThread().start();
        }


        final TextView copyView = (TextView)findViewById(R.id.tv_copy);
        ColorStateList colorStates = DrawableUtil.createColorStateList(0xEEFFFFFF, 0x66FFFFFF, android.R.attr.state_pressed);
        copyView.setTextColor(colorStates);
        copyView.setOnClickListener(this);
        copyView.setBackgroundColor(themeColor);

        // Filled after the first TranslateThread may already be running; only the language
        // selector reads it.
        String[] transLanCode = getResources().getStringArray(R.array.trans_lan_code);
        langCodes = Arrays.asList(transLanCode);

        final RelativeLayout parentLayout=(RelativeLayout)findViewById(R.id.rl_parent);
        final LinearLayout menuLayout=(LinearLayout)findViewById(R.id.ll_menu);

        // Detects the soft keyboard by comparing the window's visible bottom with the screen
        // height, captured once when the listener is made. With a 2000px screen, a visible bottom
        // of 1200 counts as open and hides the menu, title and copy button after 500ms; a bottom
        // of 2000 shows them again.
        parentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int screenBottom = DeviceUtils.getScreenHeight();
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rect = new Rect();

                //获取parentLayout在屏幕中的可视区域
                parentLayout.getWindowVisibleDisplayFrame(rect);
                if (rect.bottom == screenBottom) {//软键盘隐藏了
                    //使菜单选项可见
                    menuLayout.setVisibility(View.VISIBLE);
                    //使标题栏可见
                    titleLayout.setVisibility(View.VISIBLE);
                    //使复制按钮可见
                    copyView.setVisibility(View.VISIBLE);
                } else if(rect.bottom < screenBottom) {//软键盘打开了
                    titleLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menuLayout.setVisibility(View.GONE);
                            //使标题栏不可见
                            titleLayout.setVisibility(View.GONE);
                            //使复制按钮不可见
                            copyView.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });
        // 调整语言选择按钮和复制按钮的文字大小
        fromLangView.setTextSize(DeviceUtils.isXxhdpi() ? 13 : 14);
        // Slightly smaller text on xxhdpi devices: 13 instead of 14 for the language buttons, and
        // 14 instead of 15 for copy.
        toLangView.setTextSize(DeviceUtils.isXxhdpi() ? 13 : 14);
        copyView.setTextSize(DeviceUtils.isXxhdpi() ? 14 : 15);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 复制译文
            case R.id.tv_copy:
                // Copies whatever the target box holds, including the user's own edits.
                CompatUtil.copyToClipboard(TranslateActivity.this, targetEdit.getText().toString());
                ToastUtils.showToast(getString(R.string.translate_copied));
                break;
            case R.id.ll_back :
                this.onBackPressed();
                break;
            // 选择源语言或目标语言
            case R.id.tv_from:
            case R.id.tv_to:
                // Kept so the shared selector callback knows which button opened it.
                final int fieldId = v.getId();
                BroadcastActions languageSelector = new BroadcastActions(TranslateActivity.this, langCodes, langNames);
                languageSelector.show();
                languageSelector.listener = new BroadcastActions.OnCountrySelectListener() {
                    @Override
                    public void onCountrySelected(Map<String, String> countryData) {
                        // The selector reports the chosen code under "country_code". Picking the
                        // language already set does nothing; a new one updates the button and
                        // retranslates with the new pair.
                        String code = countryData.get("country_code");
                        int nameId = langNames.get(code).intValue();

                        // 切换到的语言是目标语言: 且与以前的不同时才响应事件
                        if (fieldId == R.id.tv_to) {
                            if (!toLang.equals(code)) {
                                toLang = code;
                                toLangView.setText(nameId);
                                new TranslateThread().start();
                            }

                        } else if (fieldId == R.id.tv_from) {
                            if (!fromLang.equals(code)) {
                                fromLang = code;
                                fromLangView.setText(nameId);
                                new TranslateThread().start();
                            }
                        }

                    }
                };
                break;
        }
    }


    /**
     * Compares the target text with the saved translation, counting a null or empty one as "". The
     * user is asked before leaving only when the two differ.
     */
    @Override
    public void onBackPressed() {
        // A null or empty uploadTag is treated as "" so it compares equal to an empty target box.
        String remark = scanProcess.uploadTag;
        String savedText = "";
        if (!TextUtils.isEmpty(remark)) {
            savedText = remark;
        }

        String targetText = "";
        if (targetEdit.getText() != null) {
            targetText = targetEdit.getText().toString();
        }

        // 当前编辑内容与保存的内容一样,
        if (savedText.equals(targetText)) {
            // RESULT_OK depends only on whether any translation succeeded during this visit, not
            // on whether anything was saved.
            if (edited) {
                setResult(RESULT_OK);
            }
            finish();

        } else {
            // 提示保存用户所做的编辑
            final WarningDialog saveAlert = new WarningDialog(TranslateActivity.this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
            saveAlert.show();
            saveAlert.listener = new WarningDialog.ButtonCallback() {
                @Override
                public void onConfirm() {
                    // Uses the application instance as the database context, then closes the
                    // database right after the one update.
                    ScanDatabase db =  new ScanDatabase(MyApplication.getInstance());
                    db.open();
                    String text = targetEdit.getText().toString();

                    // 持久化译文到数据源
                    scanProcess.uploadTag = text;
                    // Writes the whole ScanProcess, carrying the new translation.
                    db.update(scanProcess);
                    db.close();

                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    // 不保存更新
                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            };
        }
    }


    /**
     * The constructor runs on the creating thread, the UI thread here, so the loading dialog is
     * shown there. run reads the source text and both languages when it runs. If several threads
     * overlap, each posts a message and the last one handled sets the target box.
     */
    final class TranslateThread extends Thread {

        public TranslateThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {

            String text = sourceEdit.getText().toString();

            Message msg = handler.obtainMessage();
            try {
                // The ScanProcess is passed along with the text and the language pair.
                String result = CloudApi.getInstance().translateText(scanProcess, text, fromLang, toLang);

                msg.what = 0;
                msg.obj = result;

                // Set only after a successful call, and written from this worker thread;
                // onBackPressed reads it to decide on RESULT_OK.
                edited = true;
            } catch (AppException e) {
                e.printStackTrace();

                // what 1 carries the exception message, which the handler shows as a toast.
                msg.what = 1;
                msg.obj = e.getMessage();
            }

            handler.sendMessage(msg);
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a reply that arrives after the activity
     * is gone is dropped instead of keeping it alive.
     */
    public static final class TranslateHandler extends Handler {
        private WeakReference<TranslateActivity> activityRef;

        private TranslateHandler(TranslateActivity activity) {
            activityRef = new WeakReference<TranslateActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final TranslateActivity activity = activityRef.get();
            // Skips the message if the activity was collected or destroyed, so no dialog or view
            // of a dead screen is touched.
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                // what 0 carries the translated string; both branches hide the loading dialog
                // first.
                case 0:
                    activity.loadingDialog.hide();
                    String result = (String) msg.obj;
                    activity.targetEdit.setText(result);
                    break;

                case 1:
                    activity.loadingDialog.hide();
                    ToastUtils.showToast((String) msg.obj);
                    break;
            }

        }
    }
}
