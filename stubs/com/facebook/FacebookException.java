/*
 * Stand-in for the Facebook SDK's FacebookException (the sign-in service is not rebuilt here): the
 * failure a stand-in login or share answers with.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String aMessage) {
        super(aMessage);
    }
}
