/*
 * Shows a scanned receipt image and its recognized text so the user can edit, share and save it.
 * onCreate validates the intent extras and loads the scan record from ScanDatabase. It then either
 * offers to reuse the stored text or starts RecognizeThread, which calls the cloud recognizer off
 * the main thread and posts the text or an error message to ReceiptHandler. The handler fills the
 * editor and the in-memory record. The only database write here is in onBackPressed, after the
 * user confirms saving edited text. Tapping the hint row slides a photo panel open or closed by
 * animating the content's top margin.
 */
package com.obvetro.scanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.DocType;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.zoom.PhotoScale;
import com.obvetro.scanner.widget.zoom.PhotoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BDReceiptActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key holding a DocType.DocTypeKind constant name; onCreate parses it with
     * valueOf and closes the screen if that fails.
     */
    public static final String extraEnumType = BDReceiptActivity.class.getName() + ".EXTRA_ENUM_TYPE";

    private ReceiptHandler handler;
    private ScanProcess receipt;

    private int receiptId;

    private LinearLayout contentLayout;
    private EditText contentEdit;
    private RelativeLayout titleLayout;
    private LinearLayout hintLayout;

    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;

    /**
     * Set by the worker thread after a successful recognition; when the screen finishes, it
     * decides whether RESULT_OK is reported.
     */
    private boolean modified;

    private LoadingDialog loadingDialog;

    private RelativeLayout photoLayout;

    private String imagePath;
    private DocType.DocTypeKind fileType;
    /**
     * Photo panel height in pixels, which is also contentLayout's full top margin when expanded;
     * for example, 200dp at density 3 gives 600px.
     */
    private int photoHeight = DeviceUtils.dpToPx(200f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bd_receipt);

        Intent intent = getIntent();
        // -1 marks a missing id and is rejected below.
        receiptId = intent.getIntExtra("EXTRA_INT_ID", -1);
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");
        String enumStr = intent.getStringExtra(BDReceiptActivity.extraEnumType);
        // valueOf throws on a null or unknown name; catching it leaves fileType null, so the check
        // below finishes the activity.
        try {
            fileType = DocType.DocTypeKind.valueOf(enumStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns right after finish so that nothing below runs with a missing id, image or type.
        if (receiptId == -1 ||
                TextUtils.isEmpty(DrawableUtil.checkImagePath(imagePath)) || fileType == null) {
            finish();
            return;
        }


        // The database is opened only for this single query and closed again before the result is
        // checked.
        ScanDatabase db = new ScanDatabase(this);
        db.open();
        receipt = db.queryScan(receiptId);
        db.close();
        if (receipt == null) {
            finish();
            return;
        }

        loadingDialog = new LoadingDialog(this, false, false);
        handler = new ReceiptHandler(this);

        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp when the status bar colour could be applied and 50dp otherwise.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35f);
        } else {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50f);
        }
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        LinearLayout backLay = (LinearLayout) findViewById(R.id.ll_back);
        backLay.setOnClickListener(this);
        ImageView backImg = (ImageView) findViewById(R.id.iv_back);
        LinearLayout menuLay = (LinearLayout) findViewById(R.id.ll_menu);
        menuLay.setOnClickListener(this);
        ImageView menuImg = (ImageView) findViewById(R.id.iv_menu);
        menuImg.setImageDrawable(DrawableUtil.createPressedDrawable(
                        -1,
                        -1996488705,
                        R.drawable.complete_share,
                        R.drawable.complete_share,
                        android.R.attr.state_pressed
                )
        );
        AppUtils2.applyToolbarStyle(titleLayout, titleTv, backImg);

        hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
        hintLayout.setOnClickListener(this);
        TextView hintTv = (TextView) findViewById(R.id.tv_hint);
        final ImageView hintImg = (ImageView) findViewById(R.id.iv_hint);

        // 缩放图
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
        photoView.zoomEnabled = true;
        photoView.setScaleType(PhotoScale.ScaleMode.FIT_WIDTH);
        int w = DeviceUtils.getScreenWidth();
        int h = photoHeight;
        // The decoded image is shown at screen width by photoHeight and scaled to fit the width.
        Bitmap bitmap = DrawableUtil.decodeBitmap(imagePath);
        ViewGroup.LayoutParams lp = photoView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));

        photoLayout = (RelativeLayout) findViewById(R.id.rl_photoView);
        photoLayout.getLayoutParams().height = h;
        // The panel starts hidden; expandAnimator makes it visible when expansion begins.
        photoLayout.setVisibility(View.GONE);

        // The toggle icon turns 0→180° on expand and back on collapse; fillAfter keeps the final
        // angle so the icon stays flipped between taps.
        final RotateAnimation expandIconAnimation = new RotateAnimation(0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        expandIconAnimation.setDuration(200);
        expandIconAnimation.setRepeatCount(0);
        expandIconAnimation.setFillAfter(true);
        final RotateAnimation collapseIconAnimation = new RotateAnimation(180f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        collapseIconAnimation.setDuration(200);
        collapseIconAnimation.setRepeatCount(0);
        collapseIconAnimation.setFillAfter(true);

        // The float value is unused; only the animated fraction drives the margin, e.g. fraction
        // 0.5 with a 600px photo gives a 300px top margin.
        expandAnimator = ValueAnimator.ofFloat(1f);
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float ratio = valueAnimator.getAnimatedFraction();
                // contentLayout is assigned later in onCreate, but this runs only after a click
                // starts the animator, by which time it is set.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                lp.topMargin = (int) (photoHeight * ratio);
                contentLayout.setLayoutParams(lp);
            }
        });
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                hintImg.startAnimation(expandIconAnimation);
                photoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Sets the exact final margin, because the int cast in the update step can stop
                // short of photoHeight.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                lp.topMargin = photoHeight;
                contentLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        expandAnimator.setDuration(200);

        collapseAnimator = ValueAnimator.ofFloat(1f);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float ratio = valueAnimator.getAnimatedFraction();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // The margin shrinks from photoHeight to 0; fraction 0.25 with 600px gives 450px.
                lp.topMargin = (int) (photoHeight * (1f - ratio));
                contentLayout.setLayoutParams(lp);
            }
        });
        collapseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                hintImg.startAnimation(collapseIconAnimation);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The panel is hidden only at the end so the photo stays visible while the content
                // slides back over it.
                photoLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                lp.topMargin = 0;
                contentLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        collapseAnimator.setDuration(200);

        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        contentEdit = (EditText) findViewById(R.id.et_content);
        // Turns off text selection for users who are not VIP.
        AppUtils2.setSelectionDisabled(contentEdit, !AppUtils2.isVipUser());     // 非Vip用户禁用选择菜单

        // The record's thumbnailUrl field stores the recognized text; if it is non-empty, the text
        // is shown and the user is asked whether to recognize again.
        String cardContent = receipt.thumbnailUrl;
        if (!TextUtils.isEmpty(cardContent)) {
            contentEdit.setText(cardContent);
            WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again),
                    getString(R.string.warning_cancel), getString(R.string.warning_ok));
            dialog.show();
            // Pressing the cancel-labelled button runs a new recognition; confirm keeps the stored
            // text as shown.
            dialog.listener = new WarningDialog.ButtonCallback() {
                @Override
                public void onCancel() {
                    new RecognizeThread().start();
                }

                @Override
                public void onConfirm() {
                }
            };
        } else {
            // No stored text, so recognition starts immediately.
            new RecognizeThread().start();
        }

        // 键盘显示或隐藏时，对操作栏进行隐藏处理
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_parent);
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // The screen height is read once and used as the visible-frame bottom when no keyboard
            // is showing.
            private int screenHeight = DeviceUtils.getScreenHeight();

            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);

                // A visible frame shorter than the screen is taken to mean the soft keyboard is
                // up.
                if (r.bottom == screenHeight) {
                    // 键盘隐藏时，显示操作栏
                    titleLayout.setVisibility(View.VISIBLE);
                } else if (r.bottom < screenHeight) {
                    // 键盘显示时，延时隐藏操作栏
                    titleLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            titleLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });

        // 非x-xx-hdpi的手机，将文字大小调成14sp
        hintTv.setTextSize(DeviceUtils.isXxhdpi() ? 13 : 14);
    }

    @Override
    public void onBackPressed() {
        // The handler overwrites this field after recognition, so recognized but unedited text
        // counts as unchanged and no save prompt appears.
        String initContent = receipt.thumbnailUrl;
        if (TextUtils.isEmpty(initContent)) {
            initContent = "";
        }
        // A null editor text is treated as empty so that equals compares two strings.
        String editedContent = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
        if (initContent.equals(editedContent)) {
            if (modified) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        } else {
            // Confirm writes the edited text to the database and cancel discards it; both finish
            // and report RESULT_OK only if a recognition succeeded.
            WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_save_edit),
                    getString(R.string.warning_ok), getString(R.string.warning_cancel));
            dialog.show();
            dialog.listener = new WarningDialog.ButtonCallback() {
                @Override
                public void onConfirm() {
                    // Uses the application instance rather than the activity as the database
                    // context.
                    ScanDatabase database = new ScanDatabase(MyApplication.getInstance());
                    database.open();
                    receipt.thumbnailUrl = contentEdit.getText().toString();
                    database.updateScan(receipt);
                    database.close();
                    if (modified) {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    if (modified) {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            };
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back: {
                onBackPressed();
                break;
            }
            case R.id.ll_hint: {
                // Toggles based on panel visibility: the panel becomes visible when expansion
                // starts and gone when collapse ends, so a tap during expansion starts a collapse.
                if (photoLayout.getVisibility() == View.VISIBLE) {
                    collapseAnimator.start();
                } else {
                    expandAnimator.start();
                }
                break;
            }
            case R.id.ll_menu: {
                // 检查会员状态
                List<String> myContent = new ArrayList<>();
                // Sharing is allowed when no profile is returned or the profile has a non-empty
                // VIP expiry date; otherwise MemberActivity opens, tagged with the bill
                // recognition feature name.
                UserProfile profile = CloudApi.getInstance().loadAccount(myContent, false);
                if (profile == null || !TextUtils.isEmpty(profile.getValidVipExpireDate())) {
                    // Shares the current editor text, including unsaved edits, through a system
                    // chooser.
                    String content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
                    Intent shareIntent = AppUtils2.createShareTextIntent(content);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.other_select_a_method_for_share)));
                } else {
                    // 非Vip用户，引导用户开通会员功能
                    Intent vipIntent = new Intent(this, MemberActivity.class);
                    vipIntent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.BILLRECOGNITION.name());
                    startActivity(vipIntent);
                }
                break;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * messages that arrive after the activity is gone or destroyed are dropped.
     */
    public static final class ReceiptHandler extends Handler {
        private WeakReference<BDReceiptActivity> activityRef;

        private ReceiptHandler(BDReceiptActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            BDReceiptActivity activity = activityRef.get();
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                // what 0 is success, with the recognized text in obj; what 1 is failure, with the
                // exception message in obj.
                case 0: {
                    activity.loadingDialog.hide();
                    String content = (String) msg.obj;
                    activity.contentEdit.setText(content);
                    // Updates the in-memory record only, which makes this text the baseline for
                    // onBackPressed's change check.
                    activity.receipt.thumbnailUrl = content;
                    break;
                }

                case 1: {
                    activity.loadingDialog.hide();
                    String content = (String) msg.obj;
                    // A one-button dialog shows the error text; the editor keeps whatever text it
                    // had.
                    WarningDialog dialog = new WarningDialog(activity, "", content,
                            activity.getString(R.string.warning_i_know), "");
                    dialog.show();
                    break;
                }
            }
        }
    }

    /**
     * Inner and non-static, so it reads handler, fileType, imagePath and receipt from the
     * activity, which must be set before it is created.
     */
    final class RecognizeThread extends Thread {
        public RecognizeThread() {
            // The constructor runs on the creating (main) thread, so the loading dialog appears
            // before work starts; the handler hides it for both outcomes.
            loadingDialog.show();
        }

        @Override
        public final void run() {
            super.run();
            // The message is obtained up front and filled in on either path, so each run sends
            // exactly one message.
            Message message = handler.obtainMessage();
            try {
                String cardContent = CloudApi.getInstance().recognizeCard(fileType, imagePath, receipt);
                // The flag is set only after recognizeCard returns without throwing.
                modified = true;

                message.what = 0;
                message.obj = cardContent;
            } catch (AppException e) {
                e.printStackTrace();

                message.what = 1;
                message.obj = e.getMessage();
            }

            handler.sendMessage(message);
        }
    }
}
