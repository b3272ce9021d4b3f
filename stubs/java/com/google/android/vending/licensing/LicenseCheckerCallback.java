/*
 * Stand-in for Google Play's licensing client library (no registry serves it): the callback that
 * LicenseChecker answers, as GoogleIAPActivity_v3 implements it.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
