/*
 * Stand-in for the Facebook SDK's LoginResult (the sign-in service is not rebuilt here): what a
 * successful stand-in login answers with. There is no consent screen here, so every asked
 * permission counts as granted and none as denied.
 */
package com.facebook.login;

import java.util.Set;

public class LoginResult {

    private final Set<String> iGranted;
    private final Set<String> iDenied;

    LoginResult(Set<String> aGranted, Set<String> aDenied) {
        iGranted = aGranted;
        iDenied = aDenied;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return iGranted;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return iDenied;
    }
}
