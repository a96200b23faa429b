/*
 * Shows the web app in one WebView and decides, per link, whether the WebView loads it, the system
 * browser opens it, or nothing happens. Blob downloads are exported in steps. The download
 * listener checks the blob URL against the current page and injects script that fetches the blob.
 * The script passes the bytes back as base64 through the DongdianExport bridge to save. save
 * checks again, keeps the bytes in export and opens a document picker. onActivityResult writes the
 * bytes to the picked URI. Every failure along the way ends in refuseExport's toast.
 */
package net.dordetor.dongdian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code for the document picker; onActivityResult ignores results with any other code.
     */
    private static final int SAVE_EXPORT = 1;
    WebView web;
    /** Waits for the user to pick where it goes. */
    private byte[] export;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The suffix from runtimeIdentity is appended to the default agent; the test expects it to
        // end in " DongdianStudentWebAndroid DongdianWebMembership/1".
        settings.setUserAgentString(settings.getUserAgentString() + StudentPaymentEntry.runtimeIdentity(this));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Trusted pages stay in the WebView, external HTTPS opens in the browser, and
                // anything else is not loaded.
                if (StudentPaymentEntry.supports(url)) {
                    // Checked before isTrusted, so the membership link never reaches the WebView
                    // itself; open decides whether to load the membership page or show a toast.
                    StudentPaymentEntry.open(MainActivity.this, view);
                } else if (ServerPolicy.isTrusted(url)) {
                    return false;
                } else if (ServerPolicy.isExternalWeb(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // true stops the WebView loading the URL. An http link to the campus host is
                // neither trusted nor external, so it is simply dropped.
                return true;
            }
        });
        // The name must match the DongdianExport object the injected script calls; only save
        // carries @JavascriptInterface.
        web.addJavascriptInterface(this, "DongdianExport");
        web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            // Checked before any script runs, so a refused blob URL is never fetched.
            if (!BlobExportPolicy.allowed(url, web.getUrl())) {
                refuseExport();
                return;
            }
            // The page reads its own blob; one over MAX_BYTES is given up as null.
            web.evaluateJavascript("(async()=>{const u=" + JSONObject.quote(url) + ";try{const b=await(await fetch(u)).blob();"
                    + "if(b.size>" + BlobExportPolicy.MAX_BYTES + "){DongdianExport.save(u,b.type,null);return}"
                    + "const r=new FileReader();r.onload=()=>DongdianExport.save(u,b.type||'application/octet-stream',r.result.split(',')[1]);"
                    + "r.readAsDataURL(b)}catch(_){DongdianExport.save(u,'',null)}})()", null);
        });
        setContentView(web);
        web.loadUrl(ServerPolicy.START);
    }

    /** Called by the page off the UI thread with the blob's bytes as base64. */
    @JavascriptInterface
    public void save(String blobUrl, String mime, String base64) {
        runOnUiThread(() -> {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Any script on the loaded page can call save with any arguments, so size and
                // origin are checked again against the page shown now.
                if (bytes.length <= BlobExportPolicy.MAX_BYTES && BlobExportPolicy.allowed(blobUrl, web.getUrl())) {
                    // Held only until the picker answers; a second save before then replaces it.
                    export = bytes;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(mime).putExtra(Intent.EXTRA_TITLE, BlobExportPolicy.defaultName(mime)), SAVE_EXPORT);
                    return;
                }
            } catch (RuntimeException ignored) {
                // Refused below.
            }
            refuseExport();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE_EXPORT) return;
        byte[] bytes = export;
        // Cleared before writing, so a later picker result cannot write these bytes again.
        export = null;
        // A cancelled picker (not RESULT_OK) also ends in the refusal toast.
        if (resultCode == RESULT_OK && data != null && data.getData() != null && bytes != null) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                // A failed open or write, including a null stream, falls into the catch and is
                // refused.
                out.write(bytes);
                return;
            } catch (Exception ignored) {
                // Refused below.
            }
        }
        refuseExport();
    }

    private void refuseExport() {
        Toast.makeText(this, "\u6587\u4ef6\u672a\u80fd\u5bfc\u51fa\u3002", Toast.LENGTH_LONG).show();
    }
}
