/*
 * Holds the WeChat app id and secret as public, non-final static strings.
 */
package com.ixlafen.beian.app.wxapi;

public class Constants {

    public static String APP_ID = "YOUR_WECHAT_APP_ID";//申请到微信之后分配的appid

    public static String SECRET = "YOUR_WECHAT_APP_SECRET";// 申请到微信之后分配的appsecret

}
