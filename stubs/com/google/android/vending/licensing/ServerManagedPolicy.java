/*
 * Stand-in for the Android licensing library's server-managed policy. It keeps no cached licence
 * response: with the licence server stand-in refusing every check, access is never allowed.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}
