package net.dordetor.dongdian;

final class RolePolicy {
    /**
     * A role may open its own paths (/mobile/role/ and /role/) and the shared /learn/ pages. A
     * null path, the bare root and any path with a . or .. segment are refused.
     */
    static boolean allows(String role, String path) {
        if (path == null || (path + "/").contains("/./") || (path + "/").contains("/../")) return false;
        return path.startsWith("/mobile/" + role + "/") || path.startsWith("/" + role + "/")
                || path.startsWith("/learn/");
    }
}
