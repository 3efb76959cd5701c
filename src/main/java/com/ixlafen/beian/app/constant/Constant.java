/*
 * Shared enums for header alignment and screen dimension, plus two integer refresh result codes.
 */
package com.ixlafen.beian.app.constant;

public class Constant {
    public enum Position{
        LEFT,CENTER,RIGHT
    }

    public enum PhoneInfo{
        WIDTH,HEIGHT
    }

    public static final int REFRESH_CHENGGONG = 10000001;
    public static final int REFRESH_SHIBAI = 10000002;

}
