/*
 * Classifies URL strings against the build's origin host. isTrusted accepts only https links to
 * that host, with no explicit port or with port 443, without user info, and with a path that
 * RolePolicy allows for the build's role. isExternalWeb accepts https links to any other host.
 * Both return false when parsing fails.
 */
package net.dordetor.dongdian;

import java.net.URI;

final class ServerPolicy {
    static final String ORIGIN = BuildConfig.APP_ORIGIN;
    static final String START = ORIGIN + "/mobile/" + BuildConfig.APP_ROLE + "/start";
    /**
     * The host is parsed once, at class initialisation, so a malformed APP_ORIGIN fails on first
     * use of this class.
     */
    private static final String HOST = URI.create(ORIGIN).getHost();

    static boolean isTrusted(String value) {
        try {
            // A null or unparsable value makes the constructor throw, and the catch turns that
            // into false.
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                    && RolePolicy.allows(BuildConfig.APP_ROLE, uri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isExternalWeb(String value) {
        try {
            URI uri = new URI(value);
            // A relative URI has no host and is refused by the null check.
            return uri.getHost() != null && !HOST.equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null && "https".equalsIgnoreCase(uri.getScheme());
        } catch (Exception ignored) {
            return false;
        }
    }
}
