/*
 * Verifies the site leader's mobile number by SMS code before the filing moves on. onCreate takes
 * a JSON string from the "data" extra and a "hybs" extra, and Setview parses that JSON to fill the
 * form and keep keyid and userid. The get-code button runs sendValidate, which also starts a
 * 60-second TimeCount that keeps the button disabled. The next button runs checksms; its success
 * calls xyb, and xyb's success opens Siteleader_checkActivity with the same data and hybs and
 * closes this screen. Each request method puts its loading dialog in the shared dialog field, and
 * the reply or error handler dismisses it.
 */
package com.ixlafen.beian.app.activity;

import android.app.Dialog;
import android.content.Intent;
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
 * 网站负责人手机号码核验
 *
 */
public class CheckWzfzrActivity extends BaseActivity implements View.OnClickListener, PopupWarn.CallBack {

    private View view;
    private EditText checksjh_et_dwmc;
    private EditText checksjh_et_frxm;
    private EditText checksjh_et_url;
    private EditText checksjh_et_frsjhm;
    private Button checksjh_btn_xyb;
    /**
     * Loading dialog of the latest request. Each request method replaces it, and the listeners
     * dismiss whichever dialog the field holds when the reply arrives.
     */
    private Dialog dialog;
    //下发短信条数
    private int sendcount;
    //验证码计时
    private TimeCount time;
    private EditText checksjh_et_yzm;
    private Button checksjh_btn_hqyzm;
    /**
     * JSON describing the filing. onCreate replaces this initial value with the "data" extra,
     * Setview reads fjlx, keyid, userid, wzmc, syurl, fzrXm and fzrSjhm from it, and xyb forwards
     * it unchanged to the next screen.
     */
    private String urlstr="{\"fjlx\":\"1\",\"syurl\":\"www.site.example\",\"userid\":123456,\"keyid\":\"12\",\"wzmc\":\"示例网站\",\"dwxz\":4,\"fzrSjhm\":\"13900000000\",\"fzrXm\":\"张三\",\"codeType\":1,\"step\":\"2\", \"fzrZjhm\":\"13900000001\" }";
    private String fjlx;
    private String keyid;
    /**
     * keyid and userid are filled by Setview and sent by xyb. getString turns the numeric userid
     * into text, so 123456 becomes "123456".
     */
    private String userid;
    /**
     * Read from the intent in onCreate and only passed on to Siteleader_checkActivity after a
     * successful check.
     */
    private String hybs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkwzfzr);
        urlstr = getIntent().getStringExtra("data");
        // The timer is built once here, so onDestroy always has a timer to cancel.
        time = new TimeCount(60000, 1000);
        hybs = getIntent().getStringExtra("hybs");

        // InitView must run before Setview, which attaches listeners to the views InitView looks
        // up and fills them.
        InitView();
        Setview();
    }

    private void InitView() {
        view = findViewById(R.id.view);

        checksjh_et_dwmc = (EditText) findViewById(R.id.checksjh_et_dwmc);
        checksjh_et_frxm = (EditText) findViewById(R.id.checksjh_et_frxm);
        checksjh_et_url = (EditText) findViewById(R.id.checksjh_et_url);
        checksjh_et_frsjhm = (EditText) findViewById(R.id.checksjh_et_frsjhm);
        checksjh_btn_xyb = (Button) findViewById(R.id.checksjh_btn_xyb);
        checksjh_btn_hqyzm = (Button) findViewById(R.id.checksjh_btn_hqyzm);
        checksjh_et_yzm = (EditText) findViewById(R.id.checksjh_et_yzm);
    }

    private void Setview() {
        checksjh_et_dwmc.setOnClickListener(this);
        checksjh_et_frxm.setOnClickListener(this);
        checksjh_et_frsjhm.setOnClickListener(this);
        checksjh_btn_xyb.setOnClickListener(this);
        checksjh_btn_hqyzm.setOnClickListener(this);
        checksjh_et_url.setOnClickListener(this);
        checksjh_et_yzm.setOnClickListener(this);
        setHeaderTitle(view, "网站负责人手机号码核验");
        // Any missing key throws a JSONException, which is only logged. The fields from that key
        // on stay empty, and keyid or userid may stay null when xyb sends them.
        try {

            JSONObject json=new JSONObject(urlstr);
             fjlx = json.getString("fjlx");
             keyid = json.getString("keyid");
             userid = json.getString("userid");
            checksjh_et_dwmc.setText(json.getString("wzmc"));
            checksjh_et_url.setText(json.getString("syurl"));
            checksjh_et_frxm.setText(json.getString("fzrXm"));
            checksjh_et_frsjhm.setText(json.getString("fzrSjhm"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

     @Override
    public void flush() {
        sendValidate();
    }

    //设置点击事件
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checksjh_btn_hqyzm:
                String sjh = checksjh_et_frsjhm.getText().toString().trim();
                // isMobile refuses anything but an 11-digit number of the form 1[34578] followed
                // by nine digits, so no SMS request goes out with such input.
                if (isMobile(sjh)) {
                    //下发验证码判断发送几次
                    if (sendcount > 0) {
                        //已发送过则显示弹框
                        PopupWarn popupwarn = new PopupWarn(this, R.style.dialog, this);
                        popupwarn.show();
                    } else {
                        //首次直接下发验证码
                        sendValidate();
                        sendcount++;
                    }
                } else {

                    Toast.makeText(getApplicationContext(), "手机号不正确", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.checksjh_btn_xyb:
                String yzm = checksjh_et_yzm.getText().toString().trim();
                // The code must be exactly six characters after trimming, so "12345" or an empty
                // field is rejected before any request is made.
                if (!"".equals(yzm) && yzm.length() == 6) {
                    //验证验证输入是否正确
                checksms();
                } else {
                    Toast.makeText(getApplicationContext(), "请输入正确验证码", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Posts an empty JSON object. Its reply handler only closes the loading dialog.
     */
    private void send() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "url", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                ToastUtil.showLong(CheckWzfzrActivity.this, "请检查网络");
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 手机号验证
     */
    public boolean isMobile(String number) {
        String num = "[1][34578]\\d{9}";//"[1]"代表第1位为数字1，"[34578]"代表第二位可以为34578中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
        //matches():字符串是否在给定的正则表达式匹配
        if (number == null || number == "") {
            return false;
        } else {
            return number.matches(num);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onTick and onFinish from writing to the button of a destroyed screen.
        super.onDestroy();
        // 页面关闭后不再倒计时
        time.cancel();
    }

    //计时器
    class TimeCount extends CountDownTimer {
        /**
         * Drives the get-code button. While running, it keeps the button unclickable with a
         * seconds label; on finish, it restores a retry label and makes the button clickable
         * again.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            checksjh_btn_hqyzm.setText("重新获取验证码");
            checksjh_btn_hqyzm.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            checksjh_btn_hqyzm.setClickable(false);
            // Integer division floors the remaining time, so 59800 ms shows as 59.
            checksjh_btn_hqyzm.setText("(" + millisUntilFinished / 1000 + ") " + "秒后可重新发送");

        }
    }

    //验证码
    private void sendValidate() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        // The countdown starts before the request is queued, so the button stays locked for 60 s
        // even when sending fails.
        time.start();
        Map<String, String> params = new HashMap<>();
        params.put("phone", checksjh_et_frsjhm.getText().toString().trim());
        // smslx "7" and the caller IP from getIPAddress go into the inner JSON with the phone
        // number.
        params.put("smslx", "7");//发送类型
        params.put("reqIp", getIPAddress(this));
        Map<String, String> encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        // The inner JSON is passed through PlusCut.plus, and only that result is sent, under the
        // key "message". The reply's message is undone with cut in the listener.
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SENDVALIDATE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                // Double quotes are stripped before cut. The resulting text is
                                // what a non-zero reply shows to the user.
                                message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                                if (code == 0) {// 请求发送短信成功
                                    Toast.makeText(getApplicationContext(),  "验证码发送成功", Toast.LENGTH_LONG).show();

                                } else {// 请求失败
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                        // Reached after success, failure or a parse error alike, so the dialog
                        // closes once any reply arrives.
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                ToastUtil.showLong(CheckWzfzrActivity.this, "请检查网络");
            }
        });
        // 30 s timeout with zero retries, so a slow request goes to the error listener once
        // instead of being posted again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    //验证码
    private void checksms() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        Map<String, String> params = new HashMap<>();
        params.put("phone", checksjh_et_frsjhm.getText().toString().trim());
        params.put("smsCode", checksjh_et_yzm.getText().toString().trim());
        Map<String, String> encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.CHECKSMS_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response != null) {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                                if (code == 0) {// 验证码验证成功
                                    Toast.makeText(getApplicationContext(),  "验证码验证成功", Toast.LENGTH_LONG).show();
                                    // The success toast is followed by the second request, which
                                    // records the check.
                                    xyb();
                                } else {// 验证失败
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                ToastUtil.showLong(CheckWzfzrActivity.this, "请检查网络");

            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Reports the passed check with keyid and userid from the data JSON, plus fixed codetype "2",
     * step "1" and step_result "1", through the same plus/cut wrapping.
     */
    private void xyb() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);

        Map<String, String> params = new HashMap<>();
        params.put("keyid",keyid);
        params.put("userid",userid);
        params.put("codetype", "2");
        params.put("step", "1");
        params.put("step_result", "1");

        Map<String, String> encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil. REALNAMESAVEMESSAGE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response != null) {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                                if (code == 0) {// 核验成功
                                    Toast.makeText(getApplicationContext(),  "核验成功", Toast.LENGTH_LONG).show();

                                    // On success, hybs and the original data go to
                                    // Siteleader_checkActivity, and finish removes this screen so
                                    // that back does not return to the check.
                                    Intent intent=new Intent();
                                    intent.setClass(CheckWzfzrActivity.this, Siteleader_checkActivity.class);
                                    intent.putExtra("hybs",hybs);
                                    intent.putExtra("data",urlstr);
                                    startActivity(intent);

                                    finish();
                                } else {// 核验失败
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                ToastUtil.showLong(CheckWzfzrActivity.this, "请检查网络");


            }
        });
        // Same 30 s timeout with no retries as the other requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

}
