/*
 * Robolectric tests of MainActivity that drive its WebView through ShadowWebView. They cover the
 * start URL and user agent and link routing through the client's shouldOverrideUrlLoading. They
 * also cover the membership link and blob export from the download listener through save and the
 * picker result into a file. start builds a fresh activity for every test.
 */
package net.dordetor.dongdian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the text refuseExport shows.
     */
    private static final String REFUSED_EXPORT = "\u6587\u4ef6\u672a\u80fd\u5bfc\u51fa\u3002";
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.web);
    }

    /**
     * Calls the client directly; true means the WebView does not load the URL.
     */
    private boolean follow(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(activity.web, url);
    }

    @Test
    public void startsOnTheStartPageWithItsIdentity() {
        String agent = activity.web.getSettings().getUserAgentString();
        System.out.println("loaded " + web.getLastLoadedUrl() + " as " + agent);
        assertEquals("https://campus.example/mobile/student/start", web.getLastLoadedUrl());
        assertTrue(agent.endsWith(" DongdianStudentWebAndroid DongdianWebMembership/1"));
    }

    @Test
    public void staysOnTheService() {
        // A trusted campus path gives false (the WebView loads it). External HTTPS gives true and
        // starts a VIEW intent for the browser.
        assertFalse(follow("https://campus.example/learn/course/7"));
        assertTrue(follow("https://docs.example.org/guide"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://docs.example.org/guide", browser.getDataString());
        // Neither trusted nor external: consumed with no activity started, and the last loaded URL
        // stays START.
        assertTrue(follow("http://campus.example/student/home"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(ServerPolicy.START, web.getLastLoadedUrl());
    }

    @Test
    public void membershipLinkOpensTheWebMembershipPageOnlyFromATrustedPage() {
        // From the start page the link loads the web membership page.
        assertTrue(follow("dongdian-student://membership"));
        assertEquals("https://campus.example/learn/membership", web.getLastLoadedUrl());
        // After moving to another host, the same link shows a toast and loads nothing, so open
        // depends on the page shown.
        activity.web.loadUrl("https://docs.example.org/");
        follow("dongdian-student://membership");
        assertEquals("\u8bf7\u8fde\u63a5\u5b66\u751f\u670d\u52a1\u5e76\u767b\u5f55\u540e\u6253\u5f00\u4f1a\u5458\u4e2d\u5fc3\u3002",
                ShadowToast.getTextOfLatestToast());
        assertEquals("https://docs.example.org/", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exportsATrustedBlobToThePickedFile() throws Exception {
        String blob = "blob:https://campus.example/5e1f";
        // The test plays the page's part: it checks the injected script names the blob, then calls
        // save itself.
        web.getDownloadListener().onDownloadStart(blob, "", "", "application/pdf", 4);
        assertTrue(web.getLastEvaluatedJavascript().contains(JSONObject.quote(blob)));
        byte[] bytes = {'%', 'P', 'D', 'F'};
        activity.save(blob, "application/pdf", Base64.encodeToString(bytes, Base64.DEFAULT));
        // save posts its work with runOnUiThread, so the main looper must run before the picker
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        // The default title that defaultName gives for application/pdf.
        assertEquals("\u61c2\u70b9AI-\u5b66\u4e60\u8d44\u6599.pdf", pick.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("export", ".pdf");
        Uri picked = Uri.fromFile(file);
        // Robolectric's resolver writes only to streams it is given: this one is the picked file.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(picked, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Delivering RESULT_OK with the picked URI runs onActivityResult, which writes the held
        // bytes.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesLookalikeAndOversizedBlobs() {
        // A host that only begins with the campus host is refused before any script is injected.
        web.getDownloadListener().onDownloadStart("blob:https://campus.example.evil/5e1f", "", "", "text/plain", 4);
        assertNull(web.getLastEvaluatedJavascript());
        assertEquals(REFUSED_EXPORT, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // MAX_BYTES + 1 bytes decode fine but fail the length check in save.
        byte[] tooLarge = new byte[BlobExportPolicy.MAX_BYTES + 1];
        activity.save("blob:https://campus.example/5e1f", "text/plain", Base64.encodeToString(tooLarge, Base64.DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REFUSED_EXPORT, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
