/*
 * Starts a password reset by proving control of the account's mobile number through an SMS code.
 * The get-code button checks the typed number with isMobile and calls sendValidate, which posts it
 * as "username" and starts a 60-second TimeCount that keeps the button disabled. Later taps open
 * PopupWarn, whose callback flush sends again. The next button posts the number and the code
 * through checksms, and a code-0 reply opens FindPassActivity2 with the number and closes this
 * screen.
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
 * 忘记密码
 *
 */
public class FindPassActivity extends BaseActivity implements View.OnClickListener,  PopupWarn.CallBack {

    private View view;
    private EditText findpass_et_yzm;
    private EditText findpass_et_sjh;
    private Button findpass_btn_xyb;
    //下发短信条数
    private int sendcount;
    //验证码计时
    private TimeCount time;
    private Button findpass_btn_hqyzm;
    /**
     * Loading dialog of the latest request, replaced by each request method and dismissed by that
     * request's listeners.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpass);

        // 60000 ms in 1000 ms ticks; built once so onDestroy always has a timer to cancel.
        time = new TimeCount(60000, 1000);

        // InitView must run before Setview, which sets listeners on the views InitView finds.
        InitView();
        Setview();
    }

    private void InitView() {
        view = findViewById(R.id.view);
        findpass_et_yzm= (EditText) findViewById(R.id.findpass_et_yzm);
        findpass_et_sjh= (EditText) findViewById(R.id.findpass_et_sjh);
        findpass_btn_xyb= (Button) findViewById(R.id.findpass_btn_xyb);
        findpass_btn_hqyzm= (Button) findViewById(R.id.findpass_btn_hqyzm);

    }

    private void Setview() {
        findpass_et_yzm.setOnClickListener(this);
        findpass_et_sjh.setOnClickListener(this);
        findpass_btn_xyb.setOnClickListener(this);
        findpass_btn_hqyzm.setOnClickListener(this);
        setHeaderTitle(view, "重置密码");
    }


     @Override
    public void flush() {
        // Called back by PopupWarn. It resends without changing sendcount.
        sendValidate();
    }

    //设置点击事件
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.findpass_btn_hqyzm:
                String sjh=findpass_et_sjh.getText().toString().trim();
                // Anything but an 11-digit 1[34578] number is refused here with a prompt, before
                // any request is made.
                if (isMobile(sjh)){
                    //下发验证码判断发送几次
                    if(sendcount>0){
                        //已发送过则显示弹框
                        PopupWarn popupwarn = new PopupWarn(FindPassActivity.this, R.style.dialog, this);
                        popupwarn.show();
                    }else{
                        //首次直接下发验证码
                        sendValidate();
                        sendcount++;
                    }
                }else {
                        Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_LONG).show();

                }

                break;

            case R.id.findpass_btn_xyb:
                String yzm=findpass_et_yzm.getText().toString().trim();
                // The code must be exactly six characters after trimming; "12345" is rejected
                // locally.
                if(!"".equals(yzm)&&yzm.length()==6){
                    //验证验证输入是否正确
                    checksms();
                }else {
                    Toast.makeText(getApplicationContext(), "请输入正确验证码", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    //验证码

    private void sendValidate() {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
          // The countdown starts before the request is queued, so the button is locked for 60 s
          // even if sending fails.
          time.start();//倒计时
        Map<String, String> params = new HashMap<>();
        // The number is sent under "username", together with smslx "7" and the caller IP.
        params.put("username", findpass_et_sjh.getText().toString().trim());
        params.put("smslx", "7");//发送类型
        params.put("reqIp", getIPAddress(this));
        Map<String, String> encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        // Only the PlusCut.plus result of the inner JSON is sent, under "message". The reply's
        // message has its quotes stripped and is passed through cut before it is shown.
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SENDVALIDATE_URL, jsonObject,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {
                        // Whatever the branch, the dialog is dismissed after the try block, and
                        // also inside the catch.
                        try {

                            if (response != null) {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                                if (code == 0) {// 请求发送短信成功
                                    Toast.makeText(getApplicationContext(),  "验证码发送成功", Toast.LENGTH_LONG).show();

                                }else {// 请求失败
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                ToastUtil.showLong(FindPassActivity.this,"请检查网络");
            }
        });
        // 30 s timeout and zero retries, so a slow request reaches the error listener once and is
        // not posted again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    //验证码
    private void checksms() {
        // Posts the number as "username" with the typed "smsCode". Only code 0 lets the reset
        // continue.
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
         dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("username", findpass_et_sjh.getText().toString().trim());
        params.put("smsCode", findpass_et_yzm.getText().toString().trim());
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
                                    Toasts("验证码验证成功");

                                    Intent intent=new Intent();

                                    intent.setClass(FindPassActivity.this,FindPassActivity2.class);
                                     // The untrimmed field text is passed as "name", and finish
                                     // removes this screen from the back stack.
                                     intent.putExtra("name",findpass_et_sjh.getText().toString());
                                         startActivity(intent);
                                    finish();
                                } else {// 验证失败
                                    Toasts(message);
                                }
                            } else {
                                Toasts("连接超时");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                ToastUtil.showLong(FindPassActivity.this,"请检查网络");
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
        // Cancelling keeps onTick and onFinish from touching the button after the screen is
        // destroyed.
        super.onDestroy();
        // 页面关闭后不再倒计时
        time.cancel();
    }

    //计时器
    class TimeCount extends CountDownTimer {
        /**
         * Locks the get-code button with a seconds label while running and unlocks it with a retry
         * label on finish.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            findpass_btn_hqyzm.setText("重新获取验证码");
            findpass_btn_hqyzm.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            findpass_btn_hqyzm.setClickable(false);
            // Integer division floors the remaining time, so 59800 ms shows as 59.
            findpass_btn_hqyzm.setText("(" + millisUntilFinished / 1000 + ") " + "秒后可重新发送");

        }
    }

}
