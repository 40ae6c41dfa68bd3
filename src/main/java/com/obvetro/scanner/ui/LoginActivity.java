package com.obvetro.scanner.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号登录: binds the account to a phone number with the SMS code through CloudApi.loginBySms. On success the
 * app keeps the account the server answered (KEY_STR_USERID), the cached account is marked stale, so the next
 * loadAccount fetches it again, and RESULT_OK goes back to the caller.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.rl_title).setBackgroundColor(ThemeColors.getThemeColor());
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        findViewById(R.id.ll_back).setOnClickListener(this);
        TextView loginView = (TextView) findViewById(R.id.tv_login);
        loginView.setBackgroundColor(ThemeColors.getThemeColor());
        loginView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            finish();
            return;
        }
        final String phone = phoneEdit.getText().toString().trim();
        final String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastUtils.showToast(getString(R.string.login_input_hint));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    // The server answers the account that has this number (it may be another one than this
                    // device's): the app goes on with that account.
                    String account = CloudApi.getInstance().loginBySms(code, phone);
                    AppPrefs.getInstance().putString("KEY_STR_USERID", new JSONObject(account).optString("id"));
                    AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                } catch (AppException e) {
                    error = e.getMessage();
                } catch (JSONException e) {
                    error = e.getMessage();
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(getString(R.string.login_failure) + message);
                        }
                    }
                });
            }
        }.start();
    }
}
