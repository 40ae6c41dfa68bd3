/*
 * Runs one four-digit code screen in a mode taken from EXTRA_INT_TYPE. Mode 0 unlocks against the
 * stored code and opens the folder or camera screen. Mode 1 takes a new code and relaunches this
 * activity in mode 2 to confirm it. Mode 2 saves the code only if the second entry matches
 * EXTRA_STR_PWD. Mode 3 checks the stored code and then clears it. Every check runs from the text
 * watcher as soon as the input holds four characters. RESULT_OK from a mode-2 child is passed up
 * through its mode-1 parent to the caller.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.EditTextPWD;
import com.obvetro.scanner.widget.ToastUtils;

// 输入、设置、确认或清除四位数字密码
public class PSWActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 0 to 3 selects the behaviour. A missing extra gives -1 and closes the screen.
     */
    private int mode;
    private EditTextPWD pwdInput;
    /**
     * Set only in mode 2: the code typed in the mode-1 screen that the second entry must equal.
     */
    private String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psw);
        // 适配沉浸式状态栏
        RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp when the status bar colour was applied and 50dp otherwise.
        boolean setStatusBar = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
        ViewGroup.LayoutParams layoutParams = rl_title.getLayoutParams();
        if (setStatusBar) {
            layoutParams.height = DeviceUtils.dpToPx(35.0F);
        } else {
            layoutParams.height = DeviceUtils.dpToPx(50.0F);
        }
        TextView tv_title =(TextView)findViewById(R.id.tv_title);
        LinearLayout ll_back =(LinearLayout)findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(rl_title,tv_title,iv_back);
        Intent intent = getIntent();
        mode = intent.getIntExtra("EXTRA_INT_TYPE", -1);
        // Values other than -1 and 0 to 3 pass this check, but they set no title and no branch
        // acts on the input.
        if (mode == -1) {
            finish();
            return;
        }
        // Mode 2 has nothing to compare against without the first entry, so an empty or missing
        // one closes the screen.
        if (mode == 2){
            pwd = intent.getStringExtra("EXTRA_STR_PWD");
            if (TextUtils.isEmpty(pwd)){
                finish();
                return;
            }
        }
        if (mode == 0){
            tv_title.setText(R.string.psw_title_input_pwd);
        } else if (mode == 1){
            tv_title.setText(R.string.psw_title_set_pwd);
        }else if (mode == 2){
            tv_title.setText(R.string.psw_title_verify_pwd);
        }else if (mode == 3){
            tv_title.setText(R.string.psw_title_input_pwd);
        }
        pwdInput=(EditTextPWD)findViewById(R.id.etPWD);
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s==null) {
                    return;
                }

                String inputStr = s.toString();
                // Checks fire only at exactly four characters, so typing "1234" triggers on the
                // fourth digit.
                if (inputStr.length() == 4) {
                    if (mode == 0) {
                        String password = AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK");
                        // The stored code is the receiver of equals, so the typed string is
                        // compared against whatever the preference returns.
                        if (password.equals(inputStr)){
                            boolean openFold = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                            // The preference chooses the start screen. The folder screen opens at
                            // parent id 0.
                            if (openFold){
                                Intent intent = new Intent(PSWActivity.this, FolderActivity.class);
                                intent.putExtra("EXTRA_INT_PARENTID", 0);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(PSWActivity.this, CameraActivity.class);
                                startActivity(intent);
                            }
                            // Finishing removes the lock screen from the back stack, so Back from
                            // the opened screen does not return here.
                            finish();
                        } else {
                            ToastUtils.showToast(getString(R.string.customtoast_psw_not_correct));
                            // Clearing the input triggers onTextChanged again with length 0, which
                            // is ignored, and lets the user retry.
                            pwdInput.setText("");
                        }
                    } else if (mode == 1){
                        // Nothing is saved yet. Request code 0 ties the confirmation result back
                        // to onActivityResult.
                        Intent intent = new Intent(PSWActivity.this, PSWActivity.class);
                        intent.putExtra("EXTRA_INT_TYPE", 2);
                        intent.putExtra("EXTRA_STR_PWD", inputStr);
                        startActivityForResult(intent, 0);
                    } else if (mode == 2){
                        if (inputStr.equals(pwd)){
                            // The code is stored only when both entries match. For example, "1234"
                            // then "1243" shows the mismatch toast and stores nothing.
                            AppPrefs.getInstance().putString("KEY_STR_PWD_LOCK", pwd);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(getString(R.string.customtoast_psw_not_consistent));
                            pwdInput.setText("");
                        }
                    } else if (mode == 3){
                        String password = AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK");
                        if (password.equals(inputStr)){
                            // Clearing writes an empty string rather than removing the key.
                            AppPrefs.getInstance().putString("KEY_STR_PWD_LOCK", "");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(getString(R.string.customtoast_psw_not_correct));
                            pwdInput.setText("");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.ll_back:
                onBackPressed();
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful confirmation (request code 0) closes the mode-1 screen and passes
        // RESULT_OK upward. If the confirmation is backed out of, this screen stays open with its
        // previous entry still in the field.
        if (requestCode == 0 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

}
