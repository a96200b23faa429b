/*
 * JUnit checks of WechatPayPolicy. validate checks WeChat launch fields against an app id, a
 * partner id and a current time. validateOrder checks an order's account, channel and number.
 * needsRestoration and canFinishOrder decide when an order stops being asked for.
 */
package net.dordetor.dongdian;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WechatPayPolicyTest {
    /**
     * Builds a set of launch fields that pass, then overrides one field. sign is the base64 of 256
     * zero bytes, and the current time passed in is 1000000000.
     */
    private static void validate(String field, String value) {
        Map<String, String> fields = new HashMap<>(Map.of("appId", "wx0123456789", "partnerId", "1900000109",
                "packageValue", "Sign=WXPay", "signType", "RSA", "prepayId", "wx201", "nonceStr", "n1",
                "timeStamp", "1000000000", "sign", Base64.getEncoder().encodeToString(new byte[256])));
        fields.put(field, value);
        WechatPayPolicy.validate(fields, "wx0123456789", "1900000109", 1000000000L);
    }

    @Test
    public void launchFieldsMustMatchTheAppAndBeFreshAndSigned() {
        // 600 s before now is accepted.
        validate("timeStamp", "0999999400");
        assertThrows(IllegalArgumentException.class, () -> validate("partnerId", "1900000110"));
        // A space in the nonce is refused.
        assertThrows(IllegalArgumentException.class, () -> validate("nonceStr", "n 1"));
        // 121 s ahead of now is refused.
        assertThrows(IllegalArgumentException.class, () -> validate("timeStamp", "1000000121"));
        // A 255-byte signature is refused, as is text that is not base64.
        assertThrows(IllegalArgumentException.class, () -> validate("sign", Base64.getEncoder().encodeToString(new byte[255])));
        assertThrows(IllegalArgumentException.class, () -> validate("sign", "not base64!"));
    }

    @Test
    public void orderMustBeTheSessionsAppOrderAndTheLaunchedOne() {
        // A null expected number accepts any order; a given one must match, so M2 against M1 is
        // refused.
        WechatPayPolicy.validateOrder("s1", "s1", "app", "M1", null);
        WechatPayPolicy.validateOrder("s1", "s1", "app", "M1", "M1");
        // The order's account must be the session's, and the channel must be "app".
        assertThrows(IllegalArgumentException.class, () -> WechatPayPolicy.validateOrder("s2", "s1", "app", "M1", null));
        assertThrows(IllegalArgumentException.class, () -> WechatPayPolicy.validateOrder("s1", "s1", "web", "M1", null));
        assertThrows(IllegalArgumentException.class, () -> WechatPayPolicy.validateOrder("s1", "s1", "app", "M1", "M2"));
    }

    @Test
    public void orderIsAskedForUntilItsEndIsKnown() {
        // Asked for until both status and evidence are final. canFinishOrder lets a paid order
        // finish only when active, and a refunded one without it, but never a pending one.
        assertTrue(WechatPayPolicy.needsRestoration("pending", true));
        assertTrue(WechatPayPolicy.needsRestoration("paid", false));
        assertFalse(WechatPayPolicy.needsRestoration("paid", true));
        assertFalse(WechatPayPolicy.canFinishOrder("paid", false));
        assertTrue(WechatPayPolicy.canFinishOrder("paid", true));
        assertTrue(WechatPayPolicy.canFinishOrder("refunded", false));
        assertFalse(WechatPayPolicy.canFinishOrder("pending", true));
    }
}
