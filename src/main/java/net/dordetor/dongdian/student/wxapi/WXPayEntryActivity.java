/*
 * Receives WeChat's payment answer whether it arrives with the first launch or a later intent. It
 * hands the intent to the SDK, which calls onResp, then detaches the API and finishes. Only
 * PayResp answers are passed on to recordCallback, with the transaction, prepay id and error code.
 * Requests and other responses are ignored.
 */
package net.dordetor.dongdian.student.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import net.dordetor.dongdian.WechatAppPay;

/** WeChat answers a payment here, under the application id; the answer is recorded for the launch. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent being handled.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        IWXAPI api = WechatAppPay.api(this);
        api.handleIntent(intent, this);
        api.detach();
        // Finishes on every delivery, so this screen never stays open.
        finish();
    }

    @Override
    public void onReq(BaseReq request) {
    }

    @Override
    public void onResp(BaseResp response) {
        if (response instanceof PayResp) {
            WechatAppPay.recordCallback(this, response.transaction, ((PayResp) response).prepayId, response.errCode);
        }
    }
}
