/*
 * Buys a membership through WeChat app pay and later settles the order with the campus server,
 * using the session token from the intent on every request. buy asks for the session's account,
 * creates an app order and checks it. It then records the order as pending and keeps its number,
 * and only after that launches WeChat. onResume shows any recorded WeChat answer once. It then
 * asks the server about the kept order, stores its status and active flag, and drops both records
 * once the order can finish. All network work runs through background, which puts the resulting
 * text in status.
 */
package net.dordetor.dongdian;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class StudentMembershipActivity extends Activity {
    private interface Step {
        /** Returns the text to show, or null to leave the screen as it is. */
        String run() throws Exception;
    }

    private String token;
    /**
     * Package-private so tests can read the shown text.
     */
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        token = getIntent().getStringExtra("session_token");
        status = new TextView(this);
        Button buy = new Button(this);
        buy.setText("\u5f00\u901a\u4f1a\u5458");
        buy.setOnClickListener(view -> buy());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(buy);
        setContentView(layout);
    }

    /** Runs on open too: shows a recorded WeChat answer once, then asks for the open order. */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences state = WechatAppPay.state(this);
        if (state.contains("callback_code")) {
            status.setText(WechatPayPolicy.callbackHint(state.getInt("callback_code", -1)));
            // Removed straight after showing, so each recorded code is shown once.
            state.edit().remove("callback_code").commit();
        }
        String orderNo = state.getString("order_no", null);
        if (orderNo == null) return;
        SharedPreferences order = WechatAppPay.orderState(this, orderNo);
        // No request once the stored status and evidence are final. For example, ("paid", true)
        // skips the request, while ("pending", true) asks again.
        if (!WechatPayPolicy.needsRestoration(order.getString("status", null), order.getBoolean("evidence", false))) return;
        background(() -> {
            // The session's account is fetched first so validateOrder can check the order belongs
            // to it. It also checks the order is the kept order number.
            String account = call("GET", "/api/session").getString("account");
            JSONObject result = call("GET", "/api/orders/" + orderNo);
            WechatPayPolicy.validateOrder(result.getString("account"), account, result.getString("channel"),
                    result.getString("orderNo"), orderNo);
            String orderStatus = result.getString("status");
            boolean active = result.getBoolean("active");
            // Stored before deciding, so the next resume starts from the latest answer even when
            // the order is not finished.
            order.edit().putString("status", orderStatus).putBoolean("evidence", active).commit();
            // null leaves the text unchanged. A paid order whose membership is not yet active
            // stays recorded and is asked for again on the next resume.
            if (!WechatPayPolicy.canFinishOrder(orderStatus, active)) return null;
            order.edit().clear().commit();
            state.edit().remove("order_no").commit();
            // "paid" shows the activated message; any other final status, such as refunded, is
            // shown after the ended-order text.
            return "paid".equals(orderStatus) ? "\u4f1a\u5458\u5df2\u5f00\u901a\u3002"
                    : "\u8ba2\u5355\u5df2\u7ed3\u675f\uff1a" + orderStatus;
        });
    }

    private void buy() {
        background(() -> {
            String account = call("GET", "/api/session").getString("account");
            JSONObject order = call("POST", "/api/orders?channel=app");
            String orderNo = order.getString("orderNo");
            // null expected number because this order is new.
            WechatPayPolicy.validateOrder(order.getString("account"), account, order.getString("channel"), orderNo, null);
            // Recorded before the launch, so the order is asked for whatever WeChat answers.
            WechatAppPay.orderState(this, orderNo).edit().putString("status", "pending").putBoolean("evidence", false).commit();
            // Only one order number is kept, so a new buy replaces the previous one.
            WechatAppPay.state(this).edit().putString("order_no", orderNo).commit();
            // null on a successful launch keeps the screen as it is; false shows the cannot-open
            // message.
            return WechatAppPay.launch(this, account, order.getJSONObject("pay")) ? null
                    : "\u65e0\u6cd5\u6253\u5f00\u5fae\u4fe1\u652f\u4ed8\u3002";
        });
    }

    private void background(Step step) {
        new Thread(() -> {
            String text;
            try {
                text = step.run();
            } catch (Exception e) {
                // Any failure becomes the failure text plus the exception message, e.g. "HTTP 401"
                // from call.
                text = "\u64cd\u4f5c\u5931\u8d25\uff1a" + e.getMessage();
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            String shown = text;
            if (shown != null) runOnUiThread(() -> status.setText(shown));
        }).start();
    }

    /** One JSON request to the campus server with the session token. */
    private JSONObject call(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerPolicy.ORIGIN + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Any non-200 status throws, and background turns that into the shown failure text.
        if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter reads the whole body as one token. An empty body throws and is
            // shown as a failure.
            return new JSONObject(body.useDelimiter("\\A").next());
        }
    }
}
