/*
 * Stand-in for Google Play's licensing client library (no registry serves it): the policy that
 * GoogleIAPActivity_v3 hands to LicenseChecker.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
