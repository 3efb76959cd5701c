/*
 * Shows the logged-in filing site in a WebView and links it to the native camera, device location
 * and a face-check screen. onCreate sets up the WebView, writes the saved userName, passWord and
 * loginWay values into a cookie for the mobile URL, loads that URL and starts a location request.
 * onPageFinished later passes the province, city and district from that request into the page.
 * Page scripts call the PayJavaScriptInterface methods, which start the camera with request code
 * 10001 or FaceLivenessExpActivity with code 10002. onActivityResult sends photos and face results
 * back to the page through JavaScript calls, using the fields that the bridge call set.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.Base64Util;
import com.ixlafen.beian.app.util.BitmapUtils;
import com.ixlafen.beian.app.util.CommomDialog;
import com.ixlafen.beian.app.util.Power;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 登录后的备案页面（内容由WebView加载的网页提供）
* */
public class BeianActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code sent with the single write-storage permission request that upload and sfzUpload
     * make; updateVersion uses 1 instead.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    /**
     * The three permissions that updateVersion asks for together, with request code 1, when write
     * access to storage is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Read from the upload JSON. When it is above 0, onActivityResult sends the photo to the page
     * as Base64; otherwise it loads a Fjpreview URL built from resultdata.
     */
    private int functionSwitchState;//接收开关状态的值
    private WebView webView;
    private ProgressBar progressBar;
    private ImageView web_back;
    private TextView title_top;
    private RelativeLayout title_nav;
    private ImageView goBack_home;
    SharedPreferences sp;
    String cookies = "";
    /**
     * Absolute path the camera writes the photo to. takePhoto sets it, onSaveInstanceState saves
     * it and onCreate restores it, so onActivityResult can still find the file after the activity
     * is recreated.
     */
    private String filePath;
    /**
     * Raw JSON string from the last upload or sfzUpload call. When functionSwitchState is 0 or
     * less, onActivityResult turns it into the Fjpreview query.
     */
    private String resultdata;
    private String bitmapurlben = "";
    private int IMG_ID = 20000;
    /**
     * A value of 1 sends the photo to the page's imgcallback; any other value sends it to
     * sfzimgcallback.
     */
    private int phtotType;
    public LocationClient mLocationClient = null;
    /**
     * These three fields start as empty strings. The location listener may overwrite them with
     * null, and onPageFinished sends null as an empty string.
     */
    private String province = "";
    private String city = "";
    private String district = "";

    public long startTime = 0;  //第一次点击的时间
    public long endTime = 0;  //第二次点击的时间
    /**
     * While true, the next tap on title_nav is the first of a pair. onClick flips it on every tap.
     */
    public boolean doubleFlag = true;//双击状态标识符  是否双击
    public static CookieStore cookieStore;
    /**
     * The home button sets this flag. The next doUpdateVisitedHistory clears the WebView history
     * once and resets the flag, so Back does not return to pages visited before going home.
     */
    public boolean needClearHistory = false;//默认不清除
    /**
     * Reference to the outer activity, used as the dialog context inside MyWebChromeClient.
     */
    final BeianActivity myApp = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // filePath is restored before anything else, so a camera result that arrives after the
        // activity was recreated still points at the photo.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
        }
        setContentView(R.layout.activity_beian);
        web_back = (ImageView) findViewById(R.id.web_back);
        title_top = (TextView) findViewById(R.id.title_top);
        title_nav = (RelativeLayout) findViewById(R.id.title_nav);
        goBack_home = (ImageView) findViewById(R.id.goBack_home);
        /*设置点击监听*/
        web_back.setOnClickListener(this);
        title_top.setOnClickListener(this);
        title_nav.setOnClickListener(this);
        goBack_home.setOnClickListener(this);
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Page scripts reach the PayJavaScriptInterface methods through the name "android". Only
        // methods marked @JavascriptInterface can be called.
        webView.addJavascriptInterface(new BeianActivity.PayJavaScriptInterface(), "android"); //这里对应自定义方法
        // The webChromeClient field is initialised when the object is built, so it is already
        // non-null when onCreate runs.
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置支持javascript脚本
        webSettings.setBlockNetworkImage(false); // 解决图片不显示
        webSettings.setDomStorageEnabled(true);
        //HTTPS页面只加载HTTP的图片等被动内容，不加载HTTP脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false); // 不支持缩放
        webSettings.setBuiltInZoomControls(false); // 不使用内置缩放控件

        webView.setWebViewClient(new WebViewClient() {

            // Each navigation first calls updateVersion, so following any link can start a version
            // check or a storage permission request.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //权限判断匹配升级
                updateVersion();
                // When the URL contains the member-login path, this activity opens IndexActivity
                // through jump and finishes. Returning true stops the WebView from loading that
                // URL.
                if (url.indexOf("/mobile/tomemberlogin") != -1) {
                    jump(IndexActivity.class, true);
                    finish();
                    return true;
                }
                //返回值是true的时候控制网页在WebView中去打开，如果为false调用系统浏览器或第三方浏览器
                CookieManager cm = CookieManager.getInstance();
                // String.valueOf turns a null cookie into the text "null", so split never fails.
                // Index 1 holds the second cookie pair: for example "a=1; b=2" gives " b=2".
                String[] sessionId = String.valueOf(cm.getCookie(url)).split(";");
                Map<String, String> params = new HashMap<>();
                if (sessionId.length > 1)
                params.put("Cookie", sessionId[1]);

                view.loadUrl(url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // Any non-null value passes this test, including the starting empty strings. So
                // setdz runs on the startrecord page even before a location fix has arrived.
                if (province != null || city != null || district != null) {
                    if (url.indexOf("member/startrecord") != -1) {
                        // The three values are placed inside single quotes in a javascript: URL,
                        // for example setdz('P','C','D').
                        view.loadUrl("javascript:setdz('" + (province == null ? "" : province) + "','" + (city == null ? "" : city) + "','" + (district == null ? "" : district) + "')");
                    }
                }
                progressBar.setVisibility(View.GONE);
                /*更新头部标题，避免显示“new WebView”*/
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    title_top.setText(title);
                }
            }

            // 加载开始
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload){
                // The history is cleared here, after the home page entry has been recorded, so
                // that page is left as the only history entry.
                if (needClearHistory){
                    webView.clearHistory();
                    needClearHistory = false;
                }
            }
        });
        //加载备案首页
        String url = NetworkUtil.MOBILE_URL;
        //首先设置set cookie的url
        //新建一个Map用来存放要写入Cookie的登录参数
        Map<String, Object> params = new HashMap<>();
        // The Map's toString gives braces around comma-separated key=value pairs, in HashMap
        // iteration order. That whole string is set as the cookie for the mobile URL, and
        // synCookies runs before loadUrl so the first request already carries it.
        try {
            // URLEncoder encodes characters such as = and ; in the stored values. UTF-8 is always
            // supported, so the catch below is not reached in practice.
            params.put("userName", URLEncoder.encode(Myapp.sharedPreferences.getString("zhanghu", ""), "UTF-8"));
            params.put("passWord", URLEncoder.encode(Myapp.sharedPreferences.getString("mima", ""), "UTF-8"));
            // loginWay is stored as an int; when the key is missing, 0 is used.
            params.put("loginWay", Myapp.sharedPreferences.getInt("loginWay", 0));
            //将参数Map转化成字符串作为Cookie
            synCookies(BeianActivity.this, url, params.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //再此之前进行Cookie同步
        webView.loadUrl(url);
        // Location starts only after the first load has been issued. Until its callback fires,
        // province, city and district stay empty.
        Setwz();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机打开时本页可能被系统回收，回来时按原路径读取照片
        outState.putString("filePath", filePath);
    }

    /*版本更新*/
    public void updateVersion() {
        // If write permission is granted, CheckVersionInfoTask runs with false as its second
        // argument. Otherwise all three permissions in PERMISSIONS_STORAGE are requested under
        // code 1.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            new CheckVersionInfoTask(BeianActivity.this, false).execute();

        } else {
            //6.0以上申请文件读写权限  申请成功后执行onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }

    private void Setwz() {
        // The client is built with the application context, not with this activity.
        mLocationClient = new LocationClient(getApplicationContext());
        //设置定位条件
        LocationClientOption option = new LocationClientOption();
        // The address lookup is turned on so the callback has province, city and district. A scan
        // span of 0 asks for a single fix, not periodic updates.
        option.setIsNeedAddress(true);
        //可选，设置发起定位请求的间隔，int类型，单位ms
        option.setScanSpan(0);
        //设置定位参数
        mLocationClient.setLocOption(option);
        // 注册位置监听器
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Each callback overwrites all three fields, even with null. Later loads of the
                // startrecord page send whatever arrived last.
                province = location.getProvince();
                city = location.getCity();
                district = location.getDistrict();
            }
        });
        //开始定位
        mLocationClient.start();
    }

    /*WebViewClient处理，拦截google地址*/
    private WebViewClient webViewClient = new WebViewClient() {
        // This client's page callbacks only show and hide the progress bar. Unlike the inline
        // client set in onCreate, they do no title or location work.
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("beianweb", "拦截url:" + url);
            // The match is exact, so the same address with a path or an https scheme falls through
            // to the default handling.
            if (url.equals("http://www.google.com/")) {
                Toast.makeText(BeianActivity.this, "国内不能访问google,拦截该url", Toast.LENGTH_LONG).show();
                return true;
            }
            // The default returns false, which lets the WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /*WebChromeClient处理*/
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (title != null) {
                title_top.setText(title);
            }
            Log.i("beianweb", "网页标题:" + title);
        }

        /*更新加载进度条*/
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The WebView reports progress from 0 to 100.
            progressBar.setProgress(newProgress);
        }

        //下面是alert，确认的
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The dialog has no listener on its button and cannot be cancelled by tapping outside
            // it.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            builder.create().show();
            // confirm is called right away, not when the button is pressed, so the page script
            // continues while the dialog is still open. Returning true hides the WebView's own
            // alert.
            result.confirm();
            return true;
        }
    };

    /*对Cookie进行同步*/
    private void synCookies(Context context, String url, String cookie) {
        // CookieSyncManager.getInstance throws unless createInstance has run first. sync writes
        // the cookie to storage on older platforms.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie argument is the whole Map text built in onCreate, not a single name=value
        // pair.
        cookieManager.setCookie(url, cookie);
//        参数:需要同步的url,完整的cookie串
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onClick(View v) {
        /*获取点击事件*/
        switch (v.getId()) {
            case R.id.title_nav:
                // Taps alternate between recording startTime and endTime. If the second tap comes
                // less than 350 ms after the first (for example at 1000 and 1300 ms, 300 ms
                // apart), the page scrolls to the top. A slower second tap only closes the pair,
                // and the next tap starts a new one.
                if (doubleFlag) {
                    startTime = System.currentTimeMillis();
                    doubleFlag = false;
                } else if (!doubleFlag) {
                    endTime = System.currentTimeMillis();
                    doubleFlag = true;
                    if (endTime - startTime < 350) {   //双击的时间
                        webView.scrollTo(0, 0);  //回到顶部

                    }
                }
                break;
            case R.id.web_back://返回按钮
                Log.i("beianweb", "是否有上一个页面:" + webView.canGoBack());
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.goBack_home://返回首页
                // needClearHistory is set before the load, so doUpdateVisitedHistory for this home
                // page clears the earlier entries.
                String url = NetworkUtil.BEIAN + "/mobile/";
                needClearHistory = true;
                webView.loadUrl(url);
                break;
        }
    }

    /*
     * 按返回键时，如果webView可以返回，就让webView返回，否则结束当前页面。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The Back key first steps back through WebView history. When there is none, the activity
        // finishes and the event still goes to super.
        Log.i("beianweb", "是否有上一个页面:" + webView.canGoBack());
        /*如果WebView可以回退，并且当前click事件为返回事件*/
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();//返回上一页面
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /*处理拍照和人脸核验的返回结果*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request 10001 comes from takePhoto, called by upload or sfzUpload. The photo is
            // saved as Base64 under "picture" for getpicture before either branch runs.
            if (resultCode == Activity.RESULT_OK && requestCode == 10001) {//相机返回照片
                String url = NetworkUtil.BEIAN;
                Myapp.sharedPreferences.edit().putString("picture", Base64Util.bitmapToBase64(BitmapUtils.getImage(filePath))).apply();
                if (functionSwitchState > 0) {
                    if (phtotType == 1) {
                        // The file is read and encoded again here. A phtotType of 1 selects
                        // imgcallback.
                        webView.loadUrl("javascript:imgcallback('" + Base64Util.bitmapToBase64(BitmapUtils.getImage(filePath)) + "')");
                    } else {
                        webView.loadUrl("javascript:sfzimgcallback('" + Base64Util.bitmapToBase64(BitmapUtils.getImage(filePath)) + "')");
                    }
                } else {
                    //把JSON字符串转换成url参数
                    String withoutOpenBrace = resultdata.replace("{", "");
                    String withoutBraces = withoutOpenBrace.replace("}", "");
                    String withoutQuotes = withoutBraces.replace("\"", "");
                    String withEquals = withoutQuotes.replace(":", "=");
                    // The JSON text is rewritten by plain text replacement: for example
                    // {"a":"1","b":"2"} becomes a=1&b=2.
                    String query = withEquals.replace(",", "&");
                    url = url + "/mobile/member/Fjpreview?" + query;
                    webView.loadUrl(url);
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 10002) {
                String state=data.getStringExtra("state");
                String score_code=data.getStringExtra("score");
                String errorCode=data.getStringExtra("errorCode");
                String value="";
                int contrastType=data.getIntExtra("contrastType",0);
                if(!"2".equals(state)){
                    if(errorCode!=null&&!"".equals(errorCode)){
                        webView.loadUrl("javascript:javaHyjg('"+data.getStringExtra("issuccess")+"','"+ errorCode +"')");
                    }
                    if(!TextUtils.isEmpty(score_code)){
                        // If the score cannot be parsed, the exception goes to the catch below and
                        // its message is shown as a toast.
                        double score=Double.parseDouble(score_code);
                        // A contrastType above 0 selects wording for a specific comparison. The
                        // default of 0, used when the extra is absent, falls back to alertFail.
                        if(contrastType>0){
                            value=alertFaceMatchFail(score,contrastType);
                        }else{
                            value=alertFail(score);
                        }
                        webView.loadUrl("javascript:javaHyjg('"+data.getStringExtra("issuccess")+"','"+ value +"')");
                    }
                }else {
                    webView.loadUrl("javascript:javaHyjg('"+data.getStringExtra("issuccess")+"','')");
                }
            }
        } catch (Exception e) {
            // This handles any failure in either branch, such as a null data Intent or an
            // unparseable score.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    //    相似度低于75%时的提示
    private String alertFail(double score) {
        // A score above 50 and below 75 gives the hint that the angle may be wrong. A score from 0
        // to 50 gives the hint that it is not the same person. Any other score returns an empty
        // string. For example, 62.8 is floored to 62 and gives the angle hint; 80 or -1 gives "".
        String value="";
        if(score>=0&&score<75){
            int newScore = (int) Math.floor(score);
            if (score<75&&score>50){
                value="相似度"+newScore+"%,角度可能不对哦,请变换角度重试下~";
            }else if(score<=50&&score>=0){
                value="相似度只有"+newScore+"%,不是本人吧~";
            }

        }
        return value;
    }


    //    人脸对比的提示：50%~85% 角度可能不对，50%及以下 不是本人
    //    contrastType为1时与手持证件照对比，否则与幕布照对比
    private String alertFaceMatchFail(double score,double contrastType) {
        // Uses the same bands as alertFail but with 85 as the upper limit. contrastType arrives
        // widened to a double: exactly 1 names the handheld ID photo, any other value names the
        // backdrop photo. For example, 84.9 with type 2 gives the backdrop angle hint showing 84%.
        String value="";
        if(score>=0&&score<85){
            int newScore = (int) Math.floor(score);
            if (score<85&&score>50){
                if(contrastType==1){
                    value="您与手持证件照的相似度"+newScore+"%,角度可能不对哦,请变换角度重试下~";
                }else{
                    value="您与幕布照的相似度"+newScore+"%,角度可能不对哦,请变换角度重试下~";
                }
            }else if(score<=50&&score>=0){
                if(contrastType==1){
                    value="您与手持证件照的相似度只有"+newScore+"%,不是本人吧~";
                }else {
                    value = "您与幕布照的相似度只有" + newScore + "%,不是本人吧~";
                }
            }

        }
        return value;
    }

    /*自定义提示框*/
    @Override
    public void alert(String content) {
        // Overrides BaseActivity.alert. Whatever the confirm flag is, the listener dismisses the
        // dialog, clears every key in Myapp.sharedPreferences (stored account values included) and
        // finishes the activity.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, content,
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        dialog.dismiss();
                        Myapp.sharedPreferences.edit().clear().apply();
                        finish();
                    }
                });
        dialog.show();
    }

    /*开启相机*/
    //启动手机像机拍照程序
    private void takePhoto(int requestCode) {
        try {
            // The timestamped name gives each shot its own file under beian/myImage on external
            // storage.
            String imgName = "IMG_" + System.currentTimeMillis() + ".jpg";
            //启动照相机拍照
            File f = new File(Environment.getExternalStorageDirectory() + "/beian/myImage/");  //新建图片目录
            // mkdirs returns false when the folder already exists. That does no harm here because
            // the result is not checked.
            f.mkdirs();
            filePath = Environment.getExternalStorageDirectory() + "/beian/myImage/" + imgName;   //自定义路径
            //设置拍照摄像后图片的保存
            File outputfile = new File(filePath);//指向到SDCard
            Uri imageuri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                imageuri = FileProvider.getUriForFile(this, "com.ixlafen.beian.app.fileprovider", outputfile);
            } else {
                imageuri = Uri.fromFile(outputfile);
            }
            Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            in1.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
            // The camera writes the full-size image to filePath, and onActivityResult reads that
            // file rather than the returned Intent.
            startActivityForResult(in1, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Webview声明js接口，相当于android给js的接口，在UI线程中处理*/
    final class PayJavaScriptInterface {
        /**
         * result must be JSON with integer functionSwitchState and phtotType. The saved picture is
         * removed first, so getpicture returns "" until a new photo arrives. Without write
         * permission the method only asks for it, and the page must call again. The fields are set
         * right after the camera starts, before the result can come back; if parsing fails, they
         * keep their earlier values.
         */
        @JavascriptInterface
        public void upload(final String result) {
            // Bridge methods run on a WebView background thread, so all view and activity work is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    Myapp.sharedPreferences.edit().remove("picture").apply();
                    int permissionCheck = ContextCompat.checkSelfPermission(BeianActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);//直接判断该权限是否已经授予了
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BeianActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    } else{
                        if (Power.getCameraPower(BeianActivity.this)) {
                            takePhoto(10001);
                            try {
                                JSONObject res = new JSONObject(result);
                                functionSwitchState = res.getInt("functionSwitchState");
                                phtotType = res.getInt("phtotType");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            resultdata = result;
                        }
                    }
                }
            });
        }

        /**
         * Follows the same steps as upload. Which page callback gets the photo depends on
         * phtotType in the JSON, not on which of the two methods was called.
         */
        @JavascriptInterface
        public void sfzUpload(final String result) {
            runOnUiThread(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    Myapp.sharedPreferences.edit().remove("picture").apply();
                    int permissionCheck = ContextCompat.checkSelfPermission(BeianActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);//直接判断该权限是否已经授予了
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BeianActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    } else if(Power.getCameraPower(BeianActivity.this)) {
                        takePhoto(10001);
                            try {
                                JSONObject res = new JSONObject(result);
                                functionSwitchState = res.getInt("functionSwitchState");
                                phtotType = res.getInt("phtotType");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            resultdata = result;
                        }
                    }
            });
        }

        /**
         * Sends the photo last saved by onActivityResult to javazjz as Base64. The string is empty
         * when no photo was saved or when upload or sfzUpload has removed it.
         */
        @JavascriptInterface
        public void getpicture() {//获取base64图片
            runOnUiThread(new Runnable() {

                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    webView.loadUrl("javascript:javazjz('" + Myapp.sharedPreferences.getString("picture", "") + "')");
                }
            });
        }

        /**
         * Finishes this activity and then calls outLogin on the static IndexActivity.instance,
         * which must be set by then.
         */
        @JavascriptInterface
        public void goLoginOut() {
            runOnUiThread(new Runnable() {

                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "登录已失效，请重新登录！", Toast.LENGTH_LONG).show();
                    finish();
                    IndexActivity.instance.outLogin();
                }
            });

        }

        /**
         * Finishes the activity whatever the WebView history holds, unlike the on-screen back
         * button.
         */
        @JavascriptInterface
        public void back() {
            runOnUiThread(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    finish();
                }
            });
        }

        /**
         * Shows the dialog from alert, which clears the stored preferences when it is closed.
         */
        @JavascriptInterface
        public void logOut() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert("登录失败请重新登录!");
                }
            });
        }

        /*信息核验*/
        @JavascriptInterface
        public void faceRecognition(final String temp) {
            // Every key read below must be present. A missing key throws JSONException, which is
            // only logged, so no screen starts. idType and functionSwitchState must hold integer
            // text for Integer.parseInt. hy_lx is passed on under the name hylx.
            runOnUiThread(new Runnable() {

                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(temp);
                        //跳转动态化校验页面
                        Intent intent = new Intent(BeianActivity.this, FaceLivenessExpActivity.class);
                        intent.putExtra("idType", Integer.parseInt(jsonObject.getString("idType")));
                        intent.putExtra("username", jsonObject.getString("fzrXm"));
                        intent.putExtra("idnumber", jsonObject.getString("fzrZjhm"));
                        intent.putExtra("curtainPicture", jsonObject.getString("curtainPicture"));
                        intent.putExtra("handPhoto", jsonObject.getString("handPhoto"));
                        intent.putExtra("keyid", jsonObject.getString("keyid"));
                        intent.putExtra("hylx",jsonObject.getString("hy_lx"));
                        intent.putExtra("userid",jsonObject.getString("userid"));
                        intent.putExtra("functionSwitchState", Integer.parseInt(jsonObject.getString("functionSwitchState")));
                        // The result comes back to onActivityResult with request code 10002.
                        startActivityForResult(intent, 10002);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*处理网页中的confirm确认框*/
    final class MyWebChromeClient extends WebChromeClient {
        /**
         * OK confirms the JavaScript call, and finishes the activity only when the message is
         * exactly the quoted exit prompt. Cancel returns false to the page.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, final String message,
                                   final JsResult result) {
            new AlertDialog.Builder(myApp).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (message.equals("确定要退出吗?")) {
                                        result.confirm();
                                        finish();
                                    } else {
                                        result.confirm();
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.cancel();
                                }
                            }).create().show();

            // Returning true tells the WebView that this client shows the dialog itself.
            return true;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed before the location client stops, and the location client is
        // only stopped after that. So a late location callback can still write the fields, but no
        // page reads them any more.
        webView.destroy();
        webView = null;
        // 停止定位
        mLocationClient.stop();
    }
}
