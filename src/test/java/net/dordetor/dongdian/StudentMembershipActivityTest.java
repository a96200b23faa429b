/*
 * Robolectric tests of StudentMembershipActivity against a local CampusApi, started once for the
 * class. Tests get tokens from signIn and click the buy button. They then wait for status text and
 * read the SharedPreferences kept by WechatAppPay.
 */
package net.dordetor.dongdian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import campus.CampusApi;

import com.tencent.mm.opensdk.modelpay.PayResp;

import net.dordetor.dongdian.student.wxapi.WXPayEntryActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, which the stand-in serves with, fails beside Conscrypt.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StudentMembershipActivityTest {
    /**
     * Shared by every test in the class; started before the first and stopped after the last.
     */
    private static CampusApi campus;

    @BeforeClass
    public static void startCampus() throws Exception {
        // The keystore path is relative to the working directory, so the file must exist before
        // the class runs.
        campus = new CampusApi("target/campus.p12", "changeit", "wx0123456789abcdef", "1900000109");
    }

    @AfterClass
    public static void stopCampus() {
        campus.stop();
    }

    /**
     * setup runs onCreate through onResume, so opening also runs the resume check.
     */
    private static ActivityController<StudentMembershipActivity> open(String token) {
        return Robolectric.buildActivity(StudentMembershipActivity.class,
                new Intent().putExtra("session_token", token)).setup();
    }

    /** Waits for the screen's background work to show its text. */
    private static String shown(StudentMembershipActivity activity) throws InterruptedException {
        // Polls up to 300 times at 50 ms (about 15 s), idling the main looper so runOnUiThread
        // posts run. It returns empty text if nothing was shown.
        for (int i = 0; i < 300 && activity.status.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.status.getText().toString();
    }

    private static String buy(StudentMembershipActivity activity) throws InterruptedException {
        ((ViewGroup) activity.status.getParent()).getChildAt(1).performClick();
        return shown(activity);
    }

    @Test
    public void buyRecordsTheServersAppOrderAndTheUnverifiedLaunchIsRefused() throws Exception {
        StudentMembershipActivity activity = open(campus.signIn("s1001")).get();
        // The order is recorded before the launch, so it stays pending even though the launch
        // fails.
        assertEquals("\u64cd\u4f5c\u5931\u8d25\uff1aUnapproved application identity", buy(activity));
        String orderNo = WechatAppPay.state(activity).getString("order_no", null);
        assertNotNull(orderNo);
        assertEquals("pending", WechatAppPay.orderState(activity, orderNo).getString("status", null));
    }

    @Test
    public void refusedTokenCreatesAndRecordsNothing() throws Exception {
        StudentMembershipActivity activity = open("expired").get();
        // The first request fails with 401, before any order is created or recorded.
        assertEquals("\u64cd\u4f5c\u5931\u8d25\uff1aHTTP 401", buy(activity));
        assertFalse(WechatAppPay.state(activity).contains("order_no"));
    }

    @Test
    public void wechatsAnswerIsRefusedInThisBuildAndARecordedCodeIsShownOnce() throws Exception {
        SharedPreferences state = WechatAppPay.state(RuntimeEnvironment.getApplication());
        // Seeded with the answer's own transaction and prepay id, yet no callback_code is recorded
        // afterwards.
        state.edit().putString("callback_transaction", "t-1").putString("callback_prepay", "wx1").commit();
        PayResp answer = new PayResp();
        answer.transaction = "t-1";
        answer.prepayId = "wx1";
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        entry.onResp(answer);
        // handle finishes the entry screen after passing on the intent.
        assertTrue(entry.isFinishing());
        assertFalse(state.contains("callback_code"));

        // What recordCallback leaves in a verified build.
        state.edit().putInt("callback_code", -2).commit();
        // Opening runs onResume, which shows the hint for -2 and removes the code.
        assertEquals(WechatPayPolicy.callbackHint(-2), open("any").get().status.getText().toString());
        assertFalse(state.contains("callback_code"));
    }

    @Test
    public void settledOrderIsDroppedOnceTheMembershipIsActive() throws Exception {
        ActivityController<StudentMembershipActivity> controller = open(campus.signIn("s1002"));
        StudentMembershipActivity activity = controller.get();
        buy(activity);
        String orderNo = WechatAppPay.state(activity).getString("order_no", null);
        campus.settle(orderNo, "paid");
        // Cleared so shown waits for the text from the next resume.
        activity.status.setText("");
        // pause then resume runs onResume's order check again.
        controller.pause().resume();
        assertEquals("\u4f1a\u5458\u5df2\u5f00\u901a\u3002", shown(activity));
        assertFalse(WechatAppPay.state(activity).contains("order_no"));
        assertFalse(WechatAppPay.orderState(activity, orderNo).contains("status"));
    }
}
