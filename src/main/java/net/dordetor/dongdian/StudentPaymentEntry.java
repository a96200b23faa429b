/*
 * Handles the membership action raised from web content. The WebView may end in one of three
 * places. A page that fails ServerPolicy.isTrusted only gets a message. When app payment is
 * unavailable, the WebView loads the web membership page. Otherwise the session token is read from
 * page storage and passed to StudentMembershipActivity. The token read is asynchronous, so its
 * callback checks the page and activity again before acting.
 */
package net.dordetor.dongdian;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONTokener;

final class StudentPaymentEntry {
    static String runtimeIdentity(Activity activity) {
        return StudentRuntimeIdentity.identifiers(WechatAppPay.available(activity));
    }

    static boolean supports(String action) {
        return "dongdian-student://membership".equals(action);
    }

    static void open(Activity activity, WebView web) {
        String pageUrl = web.getUrl();
        if (!ServerPolicy.isTrusted(pageUrl)) {
            Toast.makeText(activity, "\u8bf7\u8fde\u63a5\u5b66\u751f\u670d\u52a1\u5e76\u767b\u5f55\u540e\u6253\u5f00\u4f1a\u5458\u4e2d\u5fc3\u3002", Toast.LENGTH_LONG).show();
        } else if (!WechatAppPay.available(activity)) {
            web.loadUrl(ServerPolicy.ORIGIN + "/learn/membership");
        } else {
            // The script returns ms_token when it parses to a string, or its data field when that
            // is a string, and null otherwise, including when the JSON is bad.
            web.evaluateJavascript("(()=>{try{const p=JSON.parse(localStorage.getItem('ms_token'));return typeof p==='string'?p:(p&&typeof p.data==='string'?p.data:null)}catch(_){return null}})()", token -> {
                // The result arrives later. It is dropped if the WebView has moved to another URL,
                // the page no longer passes isTrusted, or the activity is finishing.
                if (!pageUrl.equals(web.getUrl()) || !ServerPolicy.isTrusted(web.getUrl()) || activity.isFinishing()) return;
                try {
                    // evaluateJavascript returns the result JSON-encoded: a string arrives quoted
                    // and null arrives as null. The tokener decodes it, and null becomes
                    // JSONObject.NULL, not a String.
                    Object value = new JSONTokener(token).nextValue();
                    if (value instanceof String && !((String) value).isEmpty()) {
                        Intent intent = new Intent(activity, StudentMembershipActivity.class);
                        intent.putExtra("session_token", (String) value);
                        activity.startActivity(intent);
                        return;
                    }
                    // A null, empty or non-string token ends here, and the user is sent to the
                    // login page.
                    Toast.makeText(activity, "\u8bf7\u5148\u767b\u5f55\u8981\u5f00\u901a\u4f1a\u5458\u7684\u5b66\u751f\u8d26\u53f7\u3002", Toast.LENGTH_LONG).show();
                    web.loadUrl(ServerPolicy.ORIGIN + "/student/login");
                } catch (Exception e) {
                    // A decoding failure only shows a message and leaves the page where it is.
                    Toast.makeText(activity, "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u5b66\u751f\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
