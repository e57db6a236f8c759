/*
 * Stand-in for the Android licensing library (com.google.android.vending.licensing), which no
 * registry here serves. Written from EULAActivity's calls; the response codes it hands on.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 256;
    int NOT_LICENSED = 561;
    int RETRY = 291;

    boolean allowAccess();
}
