/*
 * Drives WeChat app payment. The available method requires the signing check to pass and the app
 * and merchant IDs to be well formed. The launch method validates the server's pay fields, records
 * the expected transaction and prepay ID in shared preferences, sends the request and keeps the
 * SDK object. The recordCallback method later accepts only a result that matches that record,
 * releases the object and stores the result code. The static activeApi and the
 * student_wechat_app_payment preferences link launch to callback, so a callback is accepted only
 * after a launch has committed its record.
 */
package net.dordetor.dongdian;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;
import com.tencent.mm.opensdk.utils.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class WechatAppPay {
    public static SharedPreferences state(Context context) {
        return context.getSharedPreferences("student_wechat_app_payment", Context.MODE_PRIVATE);
    }
    /**
     * Each order gets its own preferences file named by the 64-character SHA-256 hex of its
     * number. A null number or missing algorithm surfaces as IllegalStateException.
     */
    static SharedPreferences orderState(Context context, String orderNo) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(orderNo.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return context.getSharedPreferences("student_wechat_order_" + name, Context.MODE_PRIVATE);
        } catch (Exception e) { throw new IllegalStateException("Could not scope purchase state"); }
    }
    public static boolean available(Context context) {
        return WechatAppIdentity.verified(context)
                && WechatPayPolicy.configured(BuildConfig.WECHAT_APP_ID, BuildConfig.WECHAT_MCH_ID);
    }
    /**
     * Installs no-op handlers so the SDK logs nothing, then creates the API object with signature
     * checking turned on.
     */
    public static IWXAPI api(Context context) {
        Log.setLogImpl(new ILog() {
            @Override public void d(String tag,String msg){}
            @Override public void i(String tag,String msg){}
            @Override public void w(String tag,String msg){}
            @Override public void e(String tag,String msg){}
            @Override public void v(String tag,String msg){}
        });
        return WXAPIFactory.createWXAPI(context, BuildConfig.WECHAT_APP_ID, true);
    }

    /**
     * Keeps the API object of the last sent request attached until a matching callback arrives or
     * the next launch replaces it.
     */
    private static IWXAPI activeApi;

    static boolean launch(Activity activity, String account, JSONObject pay) throws Exception {
        // Availability is checked again here, so a caller cannot launch without the identity and
        // configuration checks.
        if (!available(activity)) throw new IllegalStateException("Unapproved application identity");
        Map<String, String> fields = new HashMap<>();
        // getString throws for any missing key, so an incomplete pay object stops before
        // validation.
        for (String name : new String[]{"appId","partnerId","prepayId","nonceStr","timeStamp","packageValue","sign","signType"}) {
            fields.put(name, pay.getString(name));
        }
        // Now is passed in epoch seconds to match the ten-digit timeStamp; a failed check throws
        // before any SDK object is created.
        WechatPayPolicy.validate(fields, BuildConfig.WECHAT_APP_ID, BuildConfig.WECHAT_MCH_ID, System.currentTimeMillis()/1000);
        IWXAPI wxapi = api(activity.getApplicationContext());
        boolean launched = false;
        try {
            // Returns false when WeChat is absent, too old for payment or refuses registration;
            // the finally block then detaches the object.
            if (!wxapi.isWXAppInstalled() || wxapi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT || !wxapi.registerApp(BuildConfig.WECHAT_APP_ID)) return false;
            PayReq request = new PayReq();
            request.appId = fields.get("appId");
            request.partnerId = fields.get("partnerId");
            request.prepayId = fields.get("prepayId");
            request.nonceStr = fields.get("nonceStr");
            request.timeStamp = fields.get("timeStamp");
            request.packageValue = fields.get("packageValue");
            request.sign = fields.get("sign");
            // Fixed to RSA, which validate already required of the incoming signType.
            request.signType = "RSA";
            // A fresh random transaction ties the coming callback to this launch only.
            request.transaction = UUID.randomUUID().toString();
            if (!request.checkArgs()) return false;
            // commit writes the record before WeChat opens. Removing callback_code keeps an
            // earlier result from being read as this one. If the write fails, nothing is sent.
            if (!state(activity).edit().putString("callback_account", account)
                    .putString("callback_transaction", request.transaction)
                    .putString("callback_prepay", request.prepayId).remove("callback_code").commit()) return false;
            launched = wxapi.sendReq(request);
            // The previous object is detached before being replaced, so at most one stays
            // attached.
            if (launched) {
                if (activeApi != null) activeApi.detach();
                activeApi = wxapi;
            }
            return launched;
        } finally { if (!launched) wxapi.detach(); }
    }

    /**
     * Returns true only when the result matches the saved launch and the code has been stored.
     */
    public static boolean recordCallback(Context context, String transaction, String prepay, int code) {
        if (!available(context)) return false;
        SharedPreferences saved = state(context);
        String expectedTransaction = saved.getString("callback_transaction", "");
        String expectedPrepay = saved.getString("callback_prepay", "");
        // A null or empty callback transaction is accepted if the prepay ID matches; a non-empty
        // one must also equal the saved value. Before any launch both saved values are empty, so
        // every callback is refused.
        if (expectedTransaction.isEmpty() || expectedPrepay.isEmpty() || !expectedPrepay.equals(prepay)
                || (transaction != null && !transaction.isEmpty() && !expectedTransaction.equals(transaction))) return false;
        // A matching result ends the launch, so the kept object is released.
        if (activeApi != null) { activeApi.detach(); activeApi = null; }
        // The saved transaction and prepay ID stay in place, so a repeated callback for the same
        // launch overwrites the code.
        return saved.edit().putInt("callback_code", code).commit();
    }
}
