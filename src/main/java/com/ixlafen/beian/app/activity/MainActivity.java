/*
 * Runs the login screen for three login modes and a QR-code scan path that continues a filing
 * check. Tab clicks set Login_Way, relabel the form and show a locally drawn captcha only in mode
 * 3. The login button checks the fields, then send() posts the credentials and opens IndexActivity
 * on success. A scan result goes to SendHttp, which either opens a form screen or offers
 * submitAudit, and that call reuses the userid and keyid saved from the scan reply. Each request
 * wraps its JSON through PlusCut.plus, shows the shared loading dialog and unwraps the reply's
 * message with PlusCut.cut.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.CodeUtils;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;
import com.ixlafen.beian.app.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private EditText login_et_account;
    private EditText login_et_pwd;
    private Button login_btn;
    private TextView login_tv_wjmm, login_tv_zc;
    private ImageButton sm_btn;
    /**
     * Requested together in SetView, so onRequestPermissionsResult sees three entries in this
     * order.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,//读写权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private Dialog dialog;
    private TextView login_text;
    /**
     * Passed to startActivityForResult for the scanner, and onActivityResult handles a result only
     * when the request code matches this value.
     */
    private int REQUEST_CODE_SCAN = 111;
    private RelativeLayout ixlafen_btn;
    private RelativeLayout icp_btn;
    private TextView ixlafen_login;
    private TextView icp_login;
    private View zzidcviev_login;
    private View icpviev_login;
    private int Login_Way = 1;//登录方式 1 官网,2备案,3备案码
    private RelativeLayout icpcode_btn;
    private TextView icpcode_login;
    private View icpcodeviev_login;
    private EditText login_et_yzm;
    private TextView account_name;
    private LinearLayout yzm;
    private View view_3;
    private ImageButton wx_btn;
    /**
     * Text of the captcha image on screen. It stays null until the first captcha is made, so
     * before that equalsIgnoreCase always fails.
     */
    private String code;
    private ImageView yzm_code;
    /**
     * Set from the latest scan reply. It only picks which confirmation text the step-3 dialog
     * shows.
     */
    private int functionSwitchState = 0;
    /**
     * userid and keyid are filled by SendHttp's reply and read later by submitAudit, so
     * submitAudit is only useful after a scan has succeeded.
     */
    private String userid = "";
    private String keyid = "";

    /**
     * Set in onCreate to the newest instance so other code can reach this activity statically.
     */
    public static MainActivity instance;

    /**
     * The views must be looked up (InitView) before SetView wires listeners, restores a saved
     * login and checks permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        InitView();
        SetView();
        Util.disableAPIDialog();


    }

    /**
     * One loading dialog is built here and reused by SendHttp, submitAudit and send.
     */
    private void InitView() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);


        login_et_account = (EditText) findViewById(R.id.login_et_account);
        login_et_pwd = (EditText) findViewById(R.id.login_et_pwd);
        login_btn = (Button) findViewById(R.id.login_btn);
        login_tv_wjmm = (TextView) findViewById(R.id.login_tv_wjmm);
        login_tv_zc = (TextView) findViewById(R.id.login_tv_zc);
        sm_btn = (ImageButton) findViewById(R.id.sm_btn);
        login_text = (TextView) findViewById(R.id.login_text);

        ixlafen_btn = (RelativeLayout) findViewById(R.id.ixlafen_btn);
        icp_btn = (RelativeLayout) findViewById(R.id.icp_btn);
        icpcode_btn = (RelativeLayout) findViewById(R.id.icpcode_btn);
        ixlafen_login = (TextView) findViewById(R.id.ixlafen_login);
        icp_login = (TextView) findViewById(R.id.icp_login);
        icpcode_login = (TextView) findViewById(R.id.icpcode_login);
        zzidcviev_login = findViewById(R.id.zzidcviev_login);
        icpviev_login = findViewById(R.id.icpviev_login);
        icpcodeviev_login = findViewById(R.id.icpcodeviev_login);
        login_et_yzm = (EditText) findViewById(R.id.login_et_yzm);
        account_name = (TextView) findViewById(R.id.account_name);
        yzm = (LinearLayout) findViewById(R.id.yzm);
        view_3 = findViewById(R.id.view_3);
        yzm_code = (ImageView) findViewById(R.id.yzm_code);
    }

    /**
     * Every tab part and several labels share this activity's onClick. The ids with no case in
     * that switch do nothing when clicked.
     */
    private void SetView() {
        login_btn.setOnClickListener(this);
        login_text.setOnClickListener(this);
        ixlafen_btn.setOnClickListener(this);
        icp_btn.setOnClickListener(this);
        icpcode_btn.setOnClickListener(this);
        ixlafen_login.setOnClickListener(this);
        icp_login.setOnClickListener(this);
        icpcode_login.setOnClickListener(this);
        zzidcviev_login.setOnClickListener(this);
        icpviev_login.setOnClickListener(this);
        icpcodeviev_login.setOnClickListener(this);
        login_et_yzm.setOnClickListener(this);
        account_name.setOnClickListener(this);
        yzm.setOnClickListener(this);
        view_3.setOnClickListener(this);
        // Each tap makes a new captcha, draws it and clears the typed answer, so an old answer
        // can't match the new code.
        yzm_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = CodeUtils.getInstance().createCode();// 验证码
                yzm_code.setImageBitmap(CodeUtils.getInstance().createBitmap(
                        code));
                login_et_yzm.setText("");
            }
        });
        // Opens the scanner, restricted to QR codes. The answer comes back in onActivityResult
        // with REQUEST_CODE_SCAN.
        sm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到扫描界面进行扫描
                Intent intent = new Intent(MainActivity.this,CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_FORMATS", "QR_CODE");
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });

        login_tv_wjmm.setOnClickListener(this);
        login_tv_zc.setOnClickListener(this);
        // After an earlier successful login, the saved account, password and mode are refilled.
        // The matching tab is clicked first so the labels and Login_Way match, and then send()
        // runs at once. Because send() is called directly, the captcha check in onClick is skipped
        // here, even in mode 3.
        if (Myapp.sharedPreferences.getBoolean("isLogin", false)) {
            login_et_account.setText(Myapp.sharedPreferences.getString("zhanghu", ""));
            login_et_pwd.setText(Myapp.sharedPreferences.getString("mima", ""));
            Login_Way = Myapp.sharedPreferences.getInt("loginWay", 1);
            if (Login_Way == 2) {
                icp_btn.callOnClick();
            } else if (Login_Way == 3) {
                icpcode_btn.callOnClick();
            } else {
                ixlafen_login.callOnClick();
            }
            send();
        }

        // Only the write permission is checked. If it is already granted the version check starts
        // now, and if not, all three permissions are requested with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //已经授权
            //开始检查版本
            new CheckVersionInfoTask(this, false).execute();
        } else {
            //请求手机授权
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // The loop stops at the first denial, so the version check starts only when every
            // entry up to the last one was granted. For example, with three permissions and index
            // 1 denied, the app warns and exits. If permissions is empty, nothing happens.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    //已经授权
                    //全部授权后开始检查版本
                    if (i == permissions.length - 1)
                    new CheckVersionInfoTask(this, false).execute();

                } else {
                    Toast.makeText(this, "内部存储读写权限申请失败,即将退出程序.", Toast.LENGTH_SHORT).show();
                    // Exiting 2000 ms later gives the toast time to show before the process ends.
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 2000);
                    break;
                }
            }
        }

    }

    /**
     * Exceptions thrown while handling the scan are shown in a long toast instead of ending the
     * activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果
        try {
            if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    //返回的值 通过解析 keyid和userid   收到参数后再发起请求
                    String content = data.getStringExtra("codedContent");
                    Log.d("result", content);

                    SendHttp(content);
                }

            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The flow is to parse the scanned JSON, post it to the QR verification URL, then either open
     * a form or offer to submit for audit, depending on the step in the reply.
     */
    private void SendHttp(String content) {

        if (dialog != null) {
            dialog.show();
        }
        dialog.setCancelable(false);
        JSONObject obj = null;
        try {
            JSONObject objparam = new JSONObject(content);
            Log.d("objparam", objparam.toString());
            Map<String, Object> map = new HashMap<String, Object>();
            // keyid, userid and lx must be present as integers, or the JSONException branch alerts
            // and returns before any request is sent. accountid is given the same value as userid.
            map.put("keyid", objparam.getInt("keyid"));
            map.put("userid", objparam.getInt("userid"));
            map.put("accountid", objparam.getInt("userid"));
            map.put("lx", objparam.getInt("lx"));

            Map<String, Object> encryption = new HashMap<String, Object>();
            JSONObject jsonO = new JSONObject(map);

            // The inner JSON string is passed through PlusCut.plus and sent as the only field,
            // "message", of the outer body.
            String message = PlusCut.getInstance().plus(jsonO.toString());
            encryption.put("message", message);
            obj = new JSONObject(encryption);
            Log.d("objobjobj", obj.toString());
        } catch (JSONException e) {
            alert("未获识别到二维码信息，请重新扫码~");
            e.printStackTrace();
            dialog.dismiss();
            return;
        }

        // Replies with code 0 carry a quoted, PlusCut-wrapped JSON string in "message". Other
        // codes carry a wrapped text that is shown as an alert.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.GETVERIFICATIONQRCODE_URL, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    JSONObject responseBody = response;
                    Log.d("response", response.toString());
                    int code = responseBody.getInt("code");
                    if (code == 0) {
                        JSONObject mes;
                        // The quotes are stripped before cut. Otherwise the string would keep the
                        // leading and trailing quote characters.
                        String message = responseBody.optString("message").replaceAll("\"", "");//去掉接口返回的两边的双引号
                        mes = new JSONObject(PlusCut.getInstance().cut(message));
                        // The reply's userid is stored both in preferences and in the field, and
                        // keyid in its field, for the later submitAudit call.
                        Myapp.sharedPreferences.edit().putString("userid", mes.getString("userid")).apply();
                        String codeType = mes.getString("codeType");//决定跳转到哪个表单
                        int step = mes.getInt("step");//当前流程进行到哪一步
                        userid = mes.getString("userid");
                        keyid = mes.getString("keyid");
                        functionSwitchState = mes.getInt("functionSwitchState");//大于0时提示新的真实性核验流程
                        // Step 3 means the check is finished. If sftj is 1 the user is only told
                        // it was already submitted, otherwise a two-button dialog offers
                        // submitAudit(true). The first button does nothing.
                        if (step == 3) {
                            if (mes.getInt("sftj") == 1) {
                                alert("备案已提交审核，无需此操作！");
                            } else {
                                alertNew("温馨提示！", functionSwitchState > 0 ?
                                                "依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至示例云审核？" :
                                                "备案信息核验完成是否提交示例云审核?",
                                        "不用了", "提交审核", new OnCloseListener() {
                                            @Override
                                            public void onClick(boolean confirm) {

                                            }
                                        }, new OnCloseListener() {
                                            @Override
                                            public void onClick(boolean confirm) {
                                                submitAudit(true);
                                            }
                                        });
                            }
                        } else {  //跳转表单
                            // For other steps, codeType chooses the form: "1" opens
                            // TakephotosActivity and "2" opens Siteleader_checkActivity. Both get
                            // the decoded reply as "data" and hybs "1". Any other codeType opens
                            // nothing.
                            if (codeType.equals("1")) {
                                Intent intent = new Intent(MainActivity.this, TakephotosActivity.class);
                                intent.putExtra("data", mes.toString());
                                intent.putExtra("hybs", "1");
                                startActivity(intent);
                            } else if (codeType.equals("2")) {
                                Intent intent = new Intent(MainActivity.this, Siteleader_checkActivity.class);
                                intent.putExtra("data", mes.toString());
                                intent.putExtra("hybs", "1");
                                startActivity(intent);
                            }
                        }
                    } else {
                        alert(PlusCut.getInstance().cut(responseBody.getString("message").replaceAll("\"", "")));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply shows the same timeout toast as a network error.
                    ToastUtil.showLong(MainActivity.this, "网络连接超时~");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtil.showLong(MainActivity.this, "网络连接超时~");
            }
        });
        // Timeout of 30 000 ms with zero retries, so each tap sends at most one POST. The same
        // policy is used by all three requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Posts the userid and keyid from the last scan reply with lx "2". The submitType argument is
     * not read.
     */
    private void submitAudit(boolean submitType) {
        if (dialog != null) {
            dialog.show();
        }
        dialog.setCancelable(false);
        Map params = new HashMap<>();

        params.put("userid", userid);
        params.put("keyid", keyid);
        params.put("lx", "2");

        Map encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SUBMIT_AUDIT, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    JSONObject obj = response;
                    if (obj != null) {
                        // The reply code is read but not compared. A message present is unwrapped
                        // and alerted whether it reports success or failure, and a reply without
                        // one lands in the catch and only closes the dialog.
                        obj.getInt("code");
                        String message = obj.getString("message");
                        message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                        alert(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtil.showLong(MainActivity.this, "网络超时,请检查网络！");
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }


    /**
     * The trimmed account and password are sent with the current Login_Way.
     */
    private void send() {
        if (dialog != null) {
            dialog.show();
        }
        dialog.setCancelable(false);
        Map params = new HashMap<>();
        Map encryption = new HashMap<>();
        params.put("account", login_et_account.getText().toString().trim());
        params.put("password", login_et_pwd.getText().toString().trim());
        params.put("loginWay", Login_Way);
        // The credentials and mode are saved before the request runs. isLogin only becomes true on
        // success, and SetView uses it to decide whether to refill them on the next launch.
        Myapp.sharedPreferences.edit().putString("zhanghu", login_et_account.getText().toString().trim()).apply();
        Myapp.sharedPreferences.edit().putString("mima", login_et_pwd.getText().toString().trim()).apply();
        Myapp.sharedPreferences.edit().putInt("loginWay", Login_Way).apply();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.TOLOGIN_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    JSONObject obj = response;
                    if (obj != null) {
                        int code = obj.getInt("code");
                        // On code 0 the unwrapped JSON's userid is stored and isLogin is set. Then
                        // IndexActivity starts and this screen finishes, so Back does not return
                        // here.
                        if (code == 0) {
                            String message = obj.optString("message");
                            message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                            JSONObject json = new JSONObject(message);
                            Myapp.sharedPreferences.edit().putString("userid", json.getString("userid")).apply();
                            Myapp.sharedPreferences.edit().putBoolean("isLogin", true).apply();
                            Intent intent = new Intent(MainActivity.this, IndexActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtil.showLong(MainActivity.this, PlusCut.getInstance().cut(obj.getString("message").replaceAll("\"", "")));

                        }


                    }
                } catch (JSONException e) {
                    // The dialog was already dismissed at the top of the try, so a parse failure
                    // leaves the screen idle with no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                ToastUtil.showLong(MainActivity.this, "请检查网络");
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * The login button validates in this order: account, then password, then (in mode 3 only) a
     * non-empty captcha that matches code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                if (login_et_account.getText().toString().length() > 0) {
                    if (login_et_pwd.getText().toString().length() > 0) {
                        if (Login_Way == 3) {
                            if (login_et_yzm.getText().toString().length() > 0) {
                                // The captcha compare ignores case, so "aB3x" matches "AB3X". On a
                                // mismatch a fresh captcha is drawn through yzm_code's listener,
                                // which also clears the field.
                                if (login_et_yzm.getText().toString().equalsIgnoreCase(code)) {
                                    send();
                                } else {
                                    Toast.makeText(this, "验证码输入不正确", Toast.LENGTH_LONG).show();
                                    yzm_code.callOnClick();
                                }

                            } else {
                                Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            send();
                        }
                    } else {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // The empty-account prompt matches the mode, because mode 3 labels the field
                    // as the filing code.
                    if (Login_Way == 3) {
                        Toast.makeText(this, "请输入备案码", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "请输入用户名/手机号/邮箱", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.login_tv_wjmm:
                jump(FindPassActivity.class, false);
                break;
            case R.id.login_tv_zc:
                jump(RegisterActivity.class, false);
                break;
            // In each tab case, the chosen tab's three views get the highlight colour
            // rgb(66,81,182) and the others grey. The chosen tab's views are disabled so clicking
            // it again does nothing, and the other tabs are enabled.
            case R.id.icp_btn:
            case R.id.icp_login:
            case R.id.icpviev_login:
                login_text.setText("备案账号登录");
                ixlafen_login.setTextColor(Color.rgb(102, 102, 102));
                icp_login.setTextColor(Color.rgb(66, 81, 182));
                icpcode_login.setTextColor(Color.rgb(102, 102, 102));
                zzidcviev_login.setBackgroundColor(Color.rgb(228, 228, 228));
                icpviev_login.setBackgroundColor(Color.rgb(66, 81, 182));
                icpcodeviev_login.setBackgroundColor(Color.rgb(228, 228, 228));
                Login_Way = 2;
                ixlafen_btn.setEnabled(true);
                ixlafen_login.setEnabled(true);
                zzidcviev_login.setEnabled(true);
                icp_btn.setEnabled(false);
                icp_login.setEnabled(false);
                icpviev_login.setEnabled(false);
                icpcode_btn.setEnabled(true);
                icpcode_login.setEnabled(true);
                icpcodeviev_login.setEnabled(true);
                account_name.setText("账号");
                login_et_account.setHint("用户名/手机号/邮箱");
                login_et_yzm.setText("");
                // Modes 1 and 2 hide the captcha row and clear its input, so no stale captcha
                // carries into mode 3.
                yzm.setVisibility(View.GONE);
                view_3.setVisibility(View.GONE);
                break;
            case R.id.ixlafen_btn:
            case R.id.ixlafen_login:
            case R.id.zzidcviev_login:
                login_text.setText("官网账号登录");
                ixlafen_login.setTextColor(Color.rgb(66, 81, 182));
                icp_login.setTextColor(Color.rgb(102, 102, 102));
                icpcode_login.setTextColor(Color.rgb(102, 102, 102));
                zzidcviev_login.setBackgroundColor(Color.rgb(66, 81, 182));
                icpviev_login.setBackgroundColor(Color.rgb(228, 228, 228));
                icpcodeviev_login.setBackgroundColor(Color.rgb(228, 228, 228));
                Login_Way = 1;
                ixlafen_btn.setEnabled(false);
                ixlafen_login.setEnabled(false);
                zzidcviev_login.setEnabled(false);
                icp_btn.setEnabled(true);
                icp_login.setEnabled(true);
                icpviev_login.setEnabled(true);
                icpcode_btn.setEnabled(true);
                icpcode_login.setEnabled(true);
                icpcodeviev_login.setEnabled(true);
                account_name.setText("账号");
                login_et_account.setHint("用户名/手机号/邮箱");
                login_et_yzm.setText("");
                yzm.setVisibility(View.GONE);
                view_3.setVisibility(View.GONE);
                break;
            case R.id.icpcode_btn:
            case R.id.icpcode_login:
            case R.id.icpcodeviev_login:
                login_text.setText("备案码登录");
                ixlafen_login.setTextColor(Color.rgb(102, 102, 102));
                icp_login.setTextColor(Color.rgb(102, 102, 102));
                icpcode_login.setTextColor(Color.rgb(66, 81, 182));
                zzidcviev_login.setBackgroundColor(Color.rgb(228, 228, 228));
                icpviev_login.setBackgroundColor(Color.rgb(228, 228, 228));
                icpcodeviev_login.setBackgroundColor(Color.rgb(66, 81, 182));
                Login_Way = 3;
                ixlafen_btn.setEnabled(true);
                ixlafen_login.setEnabled(true);
                zzidcviev_login.setEnabled(true);

                icp_btn.setEnabled(true);
                icp_login.setEnabled(true);
                icpviev_login.setEnabled(true);
                icpcode_btn.setEnabled(false);
                icpcode_login.setEnabled(false);
                icpcodeviev_login.setEnabled(false);
                account_name.setText("备案码");
                login_et_account.setHint("请输入备案码/手机号/邮箱");
                // Entering mode 3 shows the captcha row and draws a new captcha at once, so code
                // is set before the user can press login.
                yzm.setVisibility(View.VISIBLE);
                view_3.setVisibility(View.VISIBLE);
                yzm_code.callOnClick();
                break;
        }
    }


    //复写手机的返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to exit(), which needs a second press within two seconds.
        if (keyCode == KeyEvent.KEYCODE_BACK)// 判断是否按下返回键
        {
            exit();
            return false;// 这里不再向下继续传递了。
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Static, so the flag is shared by every instance of this activity and cleared by mHandler's
     * delayed message.
     */
    private static boolean isExit = false;

    /**
     * Built when the activity is constructed on the main thread, so its messages run there. Any
     * message resets the exit flag.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * First press sets the flag, shows a hint and schedules a reset 2000 ms later. A second press
     * before the reset finishes the activity and ends the process.
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            // 利用Toast弹出消息，其中getApplicationContext()方法获得上下文环境
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // 利用Handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

}
