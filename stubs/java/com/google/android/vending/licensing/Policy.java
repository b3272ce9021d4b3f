/*
 * Stand-in for Google Play's licensing client library (no registry serves it): the policy type and
 * the answers that GoogleIAPActivity_v3 reads, with Google's published values.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;

    int RETRY = 0x0123;
}
