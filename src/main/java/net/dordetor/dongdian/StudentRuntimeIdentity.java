/*
 * Chooses an identifier suffix by payment availability; the leading space lets callers append it
 * directly.
 */
package net.dordetor.dongdian;

final class StudentRuntimeIdentity {
    private StudentRuntimeIdentity() {
    }

    static String identifiers(boolean paymentAvailable) {
        return paymentAvailable ? " DongdianStudentAndroid"
                : " DongdianStudentWebAndroid DongdianWebMembership/1";
    }
}
