/*
 * Registers a new account by phone number in three server steps driven by button clicks:
 * requesting an SMS code, checking that code, then submitting the phone and password. Each step
 * puts its fields in a map, turns it into JSON, passes that string through PlusCut.plus and posts
 * the result as the single "message" field. The reply's "message" goes through PlusCut.cut before
 * it is shown or parsed. The steps share the dialog field for their loading indicator and the
 * TimeCount timer that locks the code button for sixty seconds. send is reached only from a
 * successful checksms reply, so the code must pass the server check before the account is
 * submitted.
 */
package com.ixlafen.beian.app.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;
import com.ixlafen.beian.app.view.PopupWarn;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PopupWarn.CallBack so that the popup shown on a repeated code request can call back
 * into flush.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,PopupWarn.CallBack {
    private View view;
    private EditText register_mobile,register_code,register_pws,register_pws1;
    private Button register_btn, get_code;
    /**
     * Counts code requests started from the button. Once it is above zero, further presses show
     * PopupWarn instead of requesting at once; nothing in this class resets it.
     */
    private int sendcount;
    private TimeCount time;
    /**
     * Reassigned by every request method, so it refers to the loading dialog of the request
     * started last.
     */
    private Dialog dialog;//加载进度条
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
         // Built once here and restarted by each getcode call: sixty seconds counted down in
         // one-second ticks.
         time = new TimeCount(60 * 1000, 1000);
        InitView();
        SetView();
    }

    private void InitView() {
        view = findViewById(R.id.headerview);
        register_mobile = (EditText)findViewById(R.id.register_mobile);
        register_code = (EditText)findViewById(R.id.register_code);
        get_code = (Button)findViewById(R.id.get_code);
        register_pws = (EditText)findViewById(R.id.register_pws);
        register_pws1 = (EditText)findViewById(R.id.register_pws1);
        register_btn = (Button)findViewById(R.id.register_btn);
    }

    private void SetView() {
        setHeaderTitle(view, "注册账号");
        // All six views share this listener, but onClick only acts on get_code and register_btn;
        // clicks on the edit fields fall through the switch with no effect.
        register_mobile.setOnClickListener(this);
        register_code.setOnClickListener(this);
        get_code.setOnClickListener(this);
        register_pws.setOnClickListener(this);
        register_pws1.setOnClickListener(this);
        register_btn.setOnClickListener(this);
    }

    /**
     * 提交注册信息，成功后跳转到资料界面
     */
    private void send() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        dialog.show();
        Map<String, Object> m = new HashMap<>();
        m.put("phone", register_mobile.getText().toString().trim());
        m.put("password", register_pws.getText().toString().trim());
        m.put("repassword", register_pws1.getText().toString().trim());
        Map<String, Object> params = new HashMap<>();
        JSONObject jsonO = new JSONObject(m);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        params.put("message", message);
        JSONObject jsonObject = new JSONObject(params);
        // The body is {"message": plus(json of phone, password, repassword)}, where both passwords
        // are trimmed before sending.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.TOREGISTER_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // getInt throws JSONException when "code" is absent, which skips straight
                        // to the catch; optString gives an empty string rather than throwing when
                        // "message" is missing.
                        int code = response.getInt("code");
                        String mess = response.optString("message");
                        String message = PlusCut.getInstance().cut(mess);
                        if (code == 0) {
                            ToastUtil.showLong(RegisterActivity.this, "注册成功！");
                            JSONObject json = new JSONObject(message);
                            // The userid inside the decoded reply is stored with commit, which
                            // writes synchronously, so it is saved before InfoActivity opens.
                            Myapp.sharedPreferences.edit().putString("userid", json.getString("userid")).commit();
                            jump(InfoActivity.class,false);
                            finish();
                            // Also finishes the activity held in MainActivity.instance, so both
                            // this screen and that one close after a successful registration.
                            MainActivity.instance.finish();
                        } else {
                            ToastUtil.showLong(RegisterActivity.this, message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                }
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                ToastUtil.showLong(RegisterActivity.this, "网络超时,请检查网络！");
            }
        });
        // 30000 ms timeout with 0 retries, so each request is tried exactly once before
        // onErrorResponse runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void flush() {
        // Runs when the PopupWarn built in onClick calls back, requesting a new code without
        // touching sendcount.
        getcode();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_code:
                // The first valid press requests a code directly and raises sendcount to 1; every
                // later press with a valid number shows the popup instead.
                if (isMobile(register_mobile.getText().toString())) {
                    if (sendcount > 0) {
                        PopupWarn popup = new PopupWarn(RegisterActivity.this, R.style.dialog, RegisterActivity.this);
                        popup.show();
                    } else {
                        getcode();
                        sendcount++;
                    }
                } else {
                    ToastUtil.showLong(this, "请输入真实有效的手机号！");
                }
                break;
            case R.id.register_btn:
                // The raw, untrimmed field values are checked here, while the request methods send
                // trimmed values.
                final String mobile = register_mobile.getText().toString();
                final String code = register_code.getText().toString();
                final String pwd = register_pws.getText().toString();
                final String pwd1 = register_pws1.getText().toString();
                if (!isMobile(mobile)){
                    ToastUtil.showLong(this, "请输入真实有效的手机号！");
                    return;
                }
                if (code.length() <= 0) {
                    ToastUtil.showLong(this, "请输入验证码！");
                    return;
                }
               // A length of 7 or less in either field is reported as a length error only when
               // both fields match, and otherwise as a mismatch. For example, "abc1234" typed
               // twice gives the length message, "abc1234" against "abc12345" gives the mismatch
               // message, and two different 8-character passwords reach the else-if.
               if (pwd.length() <= 7 || pwd1.length() <= 7){
                   if (pwd.equals(pwd1)){
                       ToastUtil.showLong(this, "请输入8-45位密码！");
                       return;
                   }else {
                       ToastUtil.showLong(this, "两次输入密码不一致！");
                       return;
                   }
               }else if (!pwd.equals(pwd1)){
                   ToastUtil.showLong(this, "两次输入密码不一致！");
                   return;
               }
               // Only checksms is called here; send follows from its success reply.
               checksms();
                break;
        }
    }

    /**
     * 手机号验证
     */
    public boolean isMobile(String number) {
        // matches needs the whole string to fit: eleven digits, starting with 1 and then one of 3,
        // 4, 5, 7 or 8. For example, "13800000000" passes, while "12800000000" and a twelve-digit
        // number fail.
        String num = "[1][34578]\\d{9}";
        if (number != null && number != "") {
            return number.matches(num);

        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭后不再倒计时
        time.cancel();
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button stays unclickable on every tick, and onFinish re-enables it.
            get_code.setClickable(false);
            // Whole seconds are found by integer division. For example, 59400 ms left shows
            // "(59)".
            get_code.setText("(" + millisUntilFinished / 1000 + ") 秒后可重新发送");
        }

        @Override
        public void onFinish() {
            get_code.setText("重新获取验证码");
            get_code.setClickable(true);
        }
    }

    /**
     * 获取验证码
     */
    private void getcode() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        // The countdown starts when the request is made, before any reply, so the button is locked
        // for sixty seconds even if the send fails.
        time.start();
        Map<String, Object> m = new HashMap<>();
        // The plain JSON holds the request IP from getIPAddress, the trimmed phone and the smslx
        // value, and is then passed through plus like the other requests.
        m.put("reqIp", getIPAddress(this));
        m.put("phone", register_mobile.getText().toString().trim());
        m.put("smslx", 13);
        Map<String, Object> params = new HashMap<>();
        JSONObject jsonO = new JSONObject(m);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        params.put("message", message);
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SENDVALIDATE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        String mess = response.getString("message");
                        // Double quotes are stripped from the reply before cut, which send does
                        // not do with its own reply.
                        String message = PlusCut.getInstance().cut(mess.replaceAll("\"", ""));
                        if (code == 0) {
                            ToastUtil.showLong(RegisterActivity.this, "验证码已发送！");
                        } else {
                            ToastUtil.showLong(RegisterActivity.this, message);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                }
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                ToastUtil.showLong(RegisterActivity.this, "网络超时，请检查网络！");
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }
    /*
   *校验短信
   * */

    private void checksms() {
        // The dialog created here is never shown, but it is stored so that the handlers below can
        // dismiss it.
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        Map<String, Object> m = new HashMap<>();
        m.put("phone", register_mobile.getText().toString().trim());
        // The trimmed code is checked against the trimmed phone; the password fields are not sent
        // at this step.
        m.put("smsCode", register_code.getText().toString().trim());
        Map<String, Object> params = new HashMap<>();
        JSONObject jsonO = new JSONObject(m);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        params.put("message", message);
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.CHECKSMS_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first: send() below puts its own loading dialog in this field.
                dialog.dismiss();
                if (response != null) {
                    try {
                        int code = response.getInt("code");
                        String mess = response.getString("message");
                        String message = PlusCut.getInstance().cut(mess.replaceAll("\"", ""));
                        if (code == 0) {
                            // An application-context Toast is used here, where the other handlers
                            // use ToastUtil with the activity.
                            Toast.makeText(RegisterActivity.this.getApplicationContext(), "验证码验证成功", Toast.LENGTH_LONG).show();
                            // Chains straight into registration, which shows its own loading
                            // dialog and reads the current field values again.
                            send();
                        } else {
                            Toast.makeText(RegisterActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout or network failure ends the chain here, so send never runs and the
                // user has to press register again.
                dialog.dismiss();
                ToastUtil.showLong(RegisterActivity.this, "网络超时，请检查网络！");
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }
}
