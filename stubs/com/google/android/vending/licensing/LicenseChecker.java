/*
 * Stand-in for the Android licensing library's checker and the licence server behind it. No
 * licence server can be reached here, so this one always refuses: every check answers
 * dontAllow(NOT_LICENSED), unless the policy already allows access.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
        } else {
            // The refusal reaches the callback at once on the calling thread, whereas the
            // library's checker asks the licence server and answers later from a background
            // thread.
            callback.dontAllow(Policy.NOT_LICENSED);
        }
    }

    public void onDestroy() {
    }
}
