/*
 * Entry activity that the WeChat Open SDK starts to deliver requests and responses. onCreate and
 * onNewIntent pass the incoming intent to IWXAPI.handleIntent, which calls back onReq or onResp;
 * onNewIntent also replaces the activity's intent. onReq logs the request and closes. onResp turns
 * the result code into a reason text, broadcasts it under SHARE_RESULT_ACTION and then closes.
 */
package com.obvetro.scanner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppLogger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Broadcast action built from the class name; receivers read the "reason" string extra.
     */
    public static final String SHARE_RESULT_ACTION =
            WXEntryActivity.class.getName() + ".ACTION_SHARE_RES";

    private IWXAPI wxApi;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false argument is the SDK's signature-check flag.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

        // Failures while handling the launching intent are printed and not rethrown, so the
        // activity still finishes creating.
        try {
            Intent intent = getIntent();
            wxApi.handleIntent(intent, this);
            Bundle bundle = null;
            if (intent != null) {
                bundle = intent.getExtras();
            }
            if (bundle != null) {
                AppLogger.logMessage("scanner", "onCreate:" + bundle.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }
        if (bundle != null) {
            AppLogger.logMessage("scanner", "onNewIntent:" + bundle.toString());
        }
    }

    @Override
    public void onReq(BaseReq req) {
        if (req != null) {
            AppLogger.logMessage("scanner", "openId:" + req.openId + ", type:" + req.getType() + ", transaction:" + req.transaction);
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        AppLogger.logMessage("scanner",
                "errCode:" + resp.errCode + ", type:" + resp.getType() + ", errStr:" + resp.errStr + ",openId:" + resp.openId + ",transaction:" + resp.transaction);

        Intent broadcastIntent = new Intent(SHARE_RESULT_ACTION);
        // Success sends an empty reason and a user cancel sends a localized string; any code not
        // listed keeps "unknown".
        String reason = "unknown";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                reason = "";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                reason = getString(R.string.share_cancel);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                reason = "deny";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                reason = "unsupported";
                break;
        }
        broadcastIntent.putExtra("reason", reason);
        sendBroadcast(broadcastIntent);

        finish();
    }
}
