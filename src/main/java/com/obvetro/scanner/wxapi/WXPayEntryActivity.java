/*
 * Entry activity for payment results. The launching or new intent goes to IWXAPI.handleIntent, and
 * onResp rebroadcasts the result code of a pay response under PAY_RESULT_ACTION. Incoming requests
 * are ignored.
 */
package com.obvetro.scanner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String PAY_RESULT_ACTION = WXPayEntryActivity.class.getName() + ".ACTION_PAY_RESULT_WECHAT";

    private IWXAPI wxApi;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay-type responses are broadcast, with the raw errCode in the "payresult" int
        // extra, and only they close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent broadcastIntent = new Intent(PAY_RESULT_ACTION);
            broadcastIntent.putExtra("payresult", resp.errCode);
            sendBroadcast(broadcastIntent);
            finish();
        }
    }
}
