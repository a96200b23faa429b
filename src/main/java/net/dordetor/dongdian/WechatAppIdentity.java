/*
 * Checks the running app's signing identity before WeChat payment is offered. It reads the
 * package's signing certificates through the API that suits the Android version and insists on
 * exactly one signer. It then passes the package name and the SHA-256 and MD5 hex digests of that
 * certificate to WechatPayPolicy.matchesIdentity. Any exception returns false, such as a missing
 * package, missing signing data or an unavailable digest algorithm.
 */
package net.dordetor.dongdian;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

final class WechatAppIdentity {
    @SuppressWarnings("deprecation")
    static boolean verified(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES);
            Signature[] signers;
            // API 28 added signingInfo; older releases only expose the deprecated signatures
            // array, which the suppression covers.
            if (Build.VERSION.SDK_INT >= 28) {
                signers = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signers = packageInfo.signatures;
            }
            // Zero or several signers are refused, so the digest comparison always covers the
            // app's only certificate.
            if (signers == null || signers.length != 1) return false;
            return WechatPayPolicy.matchesIdentity(
                    context.getPackageName(), digest("SHA-256", signers[0].toByteArray()),
                    digest("MD5", signers[0].toByteArray()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Produces two lowercase hex digits per byte. The mask value & 0xff turns a byte of -1 into
     * 255, printed as ff, so the text can match the stored constants.
     */
    private static String digest(String algorithm, byte[] input) throws Exception {
        StringBuilder output = new StringBuilder();
        for (byte value : MessageDigest.getInstance(algorithm).digest(input)) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }
}
