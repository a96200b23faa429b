/*
 * Plain JUnit checks of ServerPolicy.isTrusted, ServerPolicy.isExternalWeb and RolePolicy.allows,
 * each pairing accepted URLs or paths with near misses.
 */
package net.dordetor.dongdian;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerPolicyTest {
    @Test
    public void trustsOnlyTheAppHostOverHttpsOnTheRolesPaths() {
        // The host matches regardless of case and an explicit :443 is accepted. http, port 8443,
        // user info, a longer host, a space in the path and null are refused.
        assertTrue(ServerPolicy.isTrusted("https://CAMPUS.example:443/student/login"));
        assertFalse(ServerPolicy.isTrusted("http://campus.example/student/login"));
        assertFalse(ServerPolicy.isTrusted("https://campus.example:8443/student/login"));
        assertFalse(ServerPolicy.isTrusted("https://me@campus.example/student/login"));
        assertFalse(ServerPolicy.isTrusted("https://campus.example.evil/student/login"));
        assertFalse(ServerPolicy.isTrusted("https://campus.example/student login"));
        assertFalse(ServerPolicy.isTrusted(null));
    }

    @Test
    public void externalMeansHttpsOnAnotherHostWithoutUserInfo() {
        assertTrue(ServerPolicy.isExternalWeb("https://docs.example.org/a"));
        assertFalse(ServerPolicy.isExternalWeb("http://docs.example.org/a"));
        assertFalse(ServerPolicy.isExternalWeb("https://me@docs.example.org/a"));
        // The campus host is never external, even on a path the student role cannot open.
        assertFalse(ServerPolicy.isExternalWeb("https://campus.example/teacher/home"));
        assertFalse(ServerPolicy.isExternalWeb("mailto:office@docs.example.org"));
    }

    @Test
    public void roleOpensItsOwnAndTheSharedPathsOnly() {
        assertTrue(RolePolicy.allows("student", "/mobile/student/start"));
        assertTrue(RolePolicy.allows("student", "/student/login"));
        assertTrue(RolePolicy.allows("student", "/learn/membership"));
        assertFalse(RolePolicy.allows("student", "/mobile/teacher/start"));
        assertFalse(RolePolicy.allows("student", "/studentx/login"));
        assertFalse(RolePolicy.allows("student", "/"));
        assertFalse(RolePolicy.allows("student", null));
        assertFalse(RolePolicy.allows("student", "/student/../teacher/home"));
        assertFalse(RolePolicy.allows("student", "/learn/./membership"));
        // Appending "/" turns "/student/.." into "/student/../", which contains "/../" and is
        // refused.
        assertFalse(RolePolicy.allows("student", "/student/.."));
    }
}
