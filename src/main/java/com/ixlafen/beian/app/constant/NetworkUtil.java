/*
 * Builds every server endpoint string once, at class initialization, by appending a path to one of
 * three base addresses read from system properties with built-in defaults. The fields are public
 * and not final, but each derived value is fixed when the class loads, so reassigning BEIAN or URL
 * later leaves the other fields unchanged.
 */
package com.ixlafen.beian.app.constant;

public class NetworkUtil {
    /**
     * Portal base; URL appends /mobilerestful/mobile to it, and most endpoints append their own
     * path to URL, such as /uploadPicture for UPLOAD_URL.
     */
    public static String BEIAN = System.getProperty("beian.portal", "https://portal.example");

    // 网络请求的模块
    public static String URL = BEIAN+"/mobilerestful/mobile";

    // 图片上传接口
    public static String UPLOAD_URL =  URL+"/uploadPicture";

    // 身份证验证接口
    public static String GETIDCARDINFO_URL =  URL+"/getIdCardInfo";
    //发送验证码接口
    public static  String SENDVALIDATE_URL =    URL+"/sendValidate";
    //验证码验证接口
    public static  String CHECKSMS_URL =    URL+"/checksms";
    //重置密码接口
    public static  String RESETPASSWORD_URL =      URL+"/resetPassword";
    //实名信息保存接口
    public static  String REALNAMESAVEMESSAGE_URL =        URL+"/realnameSaveMessage";
    //注册接口
    public static  String TOREGISTER_URL =               URL+"/toRegister";
    //登陆接口
    public static  String TOLOGIN_URL =         URL+"/toLogin";
    //认证图片上传接口
    public static  String UPLOADAUTHENTICATION_URL =            URL+"/uploadAuthentication";
    //在次实名信息保存接口
    public static  String FACESAVEMESSAGE_URL =               URL+"/faceSaveMessage";
    //扫码接口
    public static  String GETVERIFICATIONQRCODE_URL =               URL+"/getVerificationQrCode";
    //人脸图片上传接口
    public static  String UPLOADFACEPICTURE_URL =               URL+"/uploadFacePicture";
    //日志记录
    public static String LOGRECORD_URL = URL + "/logRecord";

    //版本检测
    public static String VERSION_INFO_URL =  System.getProperty("beian.files", "http://files.example") + "/beianpic/downapp/update.json";

    /**
     * Built from BEIAN directly rather than from URL, with a query string.
     */
    public static  String MOBILE_URL = BEIAN+"/mobile/memberlogin?bs=mobileLogin";

    //备案信息提交审核
    public static String SUBMIT_AUDIT = NetworkUtil.URL+"/submitAudit";

    //人脸识别接口
    public static String GAINET_FACE_SERVER = System.getProperty("beian.face", "http://203.0.113.12:60154");
    /**
     * Uses the separate face server base, not the portal.
     */
    public static String SAMPLE = GAINET_FACE_SERVER + "/ixlafen/zzidcapi/sample";
}
