/*
 * Holds the checks behind WeChat payment. They cover the expected package and certificate digests,
 * the format of the app and merchant IDs, the server's pay fields and order ownership. They also
 * pick the message for a payment result code and apply two order-status rules. The methods take
 * plain strings and maps and either return booleans or throw IllegalArgumentException; no Android
 * context is involved.
 */
package net.dordetor.dongdian;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.Base64;
import java.util.Map;

final class WechatPayPolicy {
    static final String PACKAGE = "net.dordetor.dongdian.student";
    static final String CERT_SHA256 = "72558ff7ada093072fcc5525a28c1f55669ea8737d138b706851ec47a274e35d";
    static final String CERT_MD5 = "419c41df3580b4b73ec331744244eb79";

    /**
     * All three must match exactly, and the digests must be lowercase hex, which is the form
     * WechatAppIdentity produces.
     */
    static boolean matchesIdentity(String packageName, String sha256, String md5) {
        return PACKAGE.equals(packageName) && CERT_SHA256.equals(sha256) && CERT_MD5.equals(md5);
    }

    static boolean configured(String appId, String partnerId) {
        // The app ID must be wx plus 8 to 30 letters or digits, and the merchant ID 6 to 32
        // digits; an empty string fails both.
        return appId != null && appId.matches("wx[A-Za-z0-9]{8,30}") && partnerId != null
                && partnerId.matches("[0-9]{6,32}");
    }

    /**
     * Checks run in order: identity against configuration, then field formats, then timestamp,
     * then signature size. The first failure throws.
     */
    static void validate(Map<String, String> fields, String appId, String partnerId, long now) {
        if (!configured(appId, partnerId) || !appId.equals(fields.get("appId"))
                || !partnerId.equals(fields.get("partnerId")) || !"Sign=WXPay".equals(fields.get("packageValue"))
                || !"RSA".equals(fields.get("signType"))) {
            throw new IllegalArgumentException("APP payment identity mismatch");
        }
        if (fields.get("prepayId") == null || !fields.get("prepayId").matches("[A-Za-z0-9_-]{1,64}")
                || fields.get("nonceStr") == null || !fields.get("nonceStr").matches("[A-Za-z0-9_-]{1,32}")
                || fields.get("timeStamp") == null || !fields.get("timeStamp").matches("[0-9]{10}")) {
            throw new IllegalArgumentException("Invalid APP payment fields");
        }
        long time = Long.parseLong(fields.get("timeStamp"));
        // Accepts from 600 seconds before now to 120 seconds after; with now at 2,000,000,000,
        // values 1,999,999,400 to 2,000,000,120 pass.
        if (time < now - 600 || time > now + 120) {
            throw new IllegalArgumentException("Stale APP launch signature");
        }
        String signature = fields.get("sign");
        // The 700-character cap bounds the decode; 700 Base64 characters yield at most 525 bytes.
        if (signature == null || signature.length() > 700) {
            throw new IllegalArgumentException("Missing RSA signature");
        }
        // Invalid Base64 makes the decoder itself throw IllegalArgumentException. A 344-character
        // padded value decodes to 256 bytes, the smallest size accepted.
        int signatureLength = Base64.getDecoder().decode(signature).length;
        if (signatureLength < 256 || signatureLength > 512) {
            throw new IllegalArgumentException("Invalid RSA signature encoding");
        }
    }

    static void validateOrder(
            String orderAccount, String sessionAccount, String channel, String orderNo, String launchOrderNo
    ) {
        // Because && binds tighter than ||, launchOrderNo is compared only when it is non-empty,
        // and null or empty skips that check. The order must belong to the session account, use
        // the app channel and have a number of 1 to 64 characters.
        if (orderAccount == null || orderAccount.isEmpty() || !orderAccount.equals(sessionAccount)
                || !"app".equals(channel) || orderNo == null || orderNo.isEmpty()
                || orderNo.length() > 64 || launchOrderNo != null && !launchOrderNo.isEmpty()
                && !launchOrderNo.equals(orderNo)) {
            throw new IllegalArgumentException("Wrong APP order ownership or channel");
        }
    }

    static String callbackHint(int errorCode) {
        // Success and user cancel each have their own message.
        if (errorCode == BaseResp.ErrCode.ERR_OK) return "\u5fae\u4fe1\u5df2\u8fd4\u56de\uff0c\u6b63\u5728\u5411\u670d\u52a1\u5668\u6838\u5bf9\u5230\u8d26\u4e0e\u4f1a\u5458\u6743\u76ca\u3002";
        // Every other code gets the generic hint.
        if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) return "\u5df2\u53d6\u6d88\u5fae\u4fe1\u652f\u4ed8\u3002\u4ecd\u4f1a\u67e5\u8be2\u539f\u8ba2\u5355\uff0c\u907f\u514d\u9057\u6f0f\u5df2\u4ed8\u6b3e\u7ed3\u679c\u3002";
        return "\u5fae\u4fe1\u652f\u4ed8\u672a\u5b8c\u6210\u3002\u5148\u67e5\u8be2\u539f\u8ba2\u5355\uff0c\u4e0d\u8981\u91cd\u590d\u652f\u4ed8\u3002";
    }

    static boolean needsRestoration(String status, boolean hasEntitlementEvidence) {
        // Pending orders need restoring, and so do paid orders without entitlement evidence; any
        // other status, null included, does not.
        return "pending".equals(status) || ("paid".equals(status) && !hasEntitlementEvidence);
    }

    static boolean canFinishOrder(String status, boolean active) {
        // A paid order counts as finished only when active; closed, failed and refunded orders are
        // finished in any case.
        return "paid".equals(status) && active || "closed".equals(status) || "failed".equals(status)
                || "refunded".equals(status);
    }
}
