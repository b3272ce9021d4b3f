/*
 * Stand-in for Google Play's licensing client library and its licence server: no licence server can
 * be reached here, so every check is refused with Policy.NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Refuses at once, on the calling thread; the library's asks the licence server and answers
     * later.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
