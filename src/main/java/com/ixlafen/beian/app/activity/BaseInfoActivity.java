/*
 * Shows the legal representative's identity details and lets the user start a face liveness check.
 * onCreate loads the layout, looks up the views, wires the click listener and then sends a POST to
 * fetch the user's details. If external-storage write permission is already granted it also runs
 * CheckVersionInfoTask; otherwise it requests permissions. The request body is the user id as
 * JSON, run through PlusCut.plus. The response "message" is run through PlusCut.cut, and its
 * fields fill the EditTexts and decide whether the verify button and the yz layout show.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfoActivity extends  BaseActivity implements View.OnClickListener {

    /**
     * Not looked up in InitView, so Setview checks it for null before attaching the listener.
     */
    private Button baseinfo_btn_aqtc;
    private Button baseinfo_btn_rlhy;
    private EditText baseinfo_et_sjh;
    private EditText baseinfo_et_xm;
    private EditText baseinfo_et_xb;
    private EditText baseinfo_et_zjhm;
    private View view;
    private Dialog dialog;
    private LinearLayout yz;


    /**
     * Requested together under request code 1, and only when write access to external storage is
     * not yet granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baseinfo);
        InitView();
        Setview();

        // The version check runs here only when the permission is already held. Otherwise this
        // method only requests the permissions.
        int permission = ContextCompat.checkSelfPermission(BaseInfoActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            new CheckVersionInfoTask(BaseInfoActivity.this,false).execute();
        }else {
            //请求权限方法
            ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE, 1);
        }

    }

    /**
     * Must run before Setview, which dereferences every field assigned here except
     * baseinfo_btn_aqtc.
     */
    private void InitView() {
        view = findViewById(R.id.view);
        baseinfo_btn_rlhy = findViewById(R.id.baseinfo_btn_rlhy);
        baseinfo_et_sjh = findViewById(R.id.baseinfo_et_sjh);
        baseinfo_et_xm = findViewById(R.id.baseinfo_et_xm);
        baseinfo_et_xb = findViewById(R.id.baseinfo_et_xb);
        baseinfo_et_zjhm = findViewById(R.id.baseinfo_et_zjhm);
        yz = findViewById(R.id.yz);
    }

    private void Setview() {

        if (baseinfo_btn_aqtc != null) {
            baseinfo_btn_aqtc.setOnClickListener(this);
        }
        baseinfo_btn_rlhy.setOnClickListener(this);
        baseinfo_et_sjh.setOnClickListener(this);
        baseinfo_et_xm.setOnClickListener(this);
        baseinfo_et_xb.setOnClickListener(this);
        baseinfo_et_zjhm.setOnClickListener(this);
        setHeaderTitle(view, "法人手机号码核验");

        // Called last, so all listeners are attached and all views are found before the response
        // can arrive and write into them.
        getUserInfo();
    }

    @Override
    public void onClick(View v) {
            switch (v.getId()) {
                // Opens the liveness screen only when both name and ID number are non-empty. These
                // fields are normally filled by the code 0 or code 2 branch of getUserInfo.
                case R.id.baseinfo_btn_rlhy:
                    String xm = baseinfo_et_xm.getText().toString();
                    String zjhm = baseinfo_et_zjhm.getText().toString();
                    if(xm != null && xm.length() > 0 && zjhm != null && zjhm.length() > 0 ){
                        jump(FaceLivenessExpActivity.class, false);
                    }
                    else {
                        alert("未获取到身份信息");
                        return;
                    }
                    break;
            }

    }

    /**
     * 获取用户信息
     */

    private void getUserInfo() {
        // Shown while the request runs and dismissed in both the success listener and the error
        // listener.
        dialog = DetailsDialog.AddDialog(BaseInfoActivity.this, "加载中", R.layout.loading_layout);
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // Falls back to an empty user id when none is stored. The JSON {"userid": ...} is sent as
        // the single "message" value after PlusCut.plus.
        paramMap.put("userid", Myapp.sharedPreferences.getString("userid", ""));
        Map<String, String> map = new HashMap<>();
        JSONObject paramJson = new JSONObject(paramMap);
        String plus = PlusCut.getInstance().plus(paramJson.toString());
        map.put("message", plus);
        JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.GETIDCARDINFO_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Both views are hidden first, so they become visible only when smstate is
                    // "2". Any other code or smstate leaves them hidden.
                    baseinfo_btn_rlhy.setVisibility(View.GONE);
                    yz.setVisibility(View.GONE);

                    if (response != null) {
                        int code = response.getInt("code");
                        String data = response.getString("message");
                        JSONObject json_data = null;
                        // Every double quote is removed from the message before it is passed to
                        // cut.
                        data = data.replaceAll("\"", "");

                        /*解密*/
                        data = PlusCut.getInstance().cut(data);
                        String xm,xb,sjhm,zjhm,smstate;
                        // Code 0 fills name, sex, phone and ID number. Code 1 opens InfoActivity
                        // without reading the data. Code 2 matches code 0 but sets no phone. Any
                        // other code shows the cut message as a toast.
                        if (code == 0) {
                            json_data = new JSONObject(data);
                            xm = json_data.getString("name");
                            xb = json_data.getString("sex");
                            sjhm = json_data.getString("phone");
                            zjhm = json_data.getString("zjhm");
                            smstate = json_data.getString("smstate");

                            baseinfo_et_xm.setText(xm);
                            baseinfo_et_sjh.setText(sjhm);
                            baseinfo_et_xb.setText(xb);
                            baseinfo_et_zjhm.setText(zjhm);
                            if("1".equals(smstate)){
                                baseinfo_btn_rlhy.setVisibility(View.GONE);
                                yz.setVisibility(View.GONE);
                            }else if("2".equals(smstate)){
                                baseinfo_btn_rlhy.setVisibility(View.VISIBLE);
                                yz.setVisibility(View.VISIBLE);
                            }
                        } else if (code == 1) {
                            jump(InfoActivity.class, false);
                        }else if (code == 2) {
                            json_data = new JSONObject(data);
                            xm = json_data.getString("name");
                            xb = json_data.getString("sex");
                            zjhm = json_data.getString("zjhm");
                            smstate = json_data.getString("smstate");

                            baseinfo_et_xm.setText(xm);
                            baseinfo_et_xb.setText(xb);
                            baseinfo_et_zjhm.setText(zjhm);
                            if("1".equals(smstate)){
                                baseinfo_btn_rlhy.setVisibility(View.GONE);
                                yz.setVisibility(View.GONE);
                            }else if("2".equals(smstate)){
                                baseinfo_btn_rlhy.setVisibility(View.VISIBLE);
                                yz.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), PlusCut.getInstance().cut(response.getString("message")), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "链接超时", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // The dismiss after the try block runs as well, so the dialog closes on both
                    // the normal path and the JSON-error path.
                    e.printStackTrace();
                    dialog.dismiss();
                }

                dialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                ToastUtil.showLong(BaseInfoActivity.this, "请检查网络");
            }
        });

            /*设置请求时间*/
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 请求队列
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Returns true only for 11 digits that start with 1, where the second digit is one of 3, 4, 5,
     * 7 or 8. Example: "13" followed by nine digits matches, while "12" followed by nine digits
     * does not. Null returns false, and an empty string fails the match.
     */
    public boolean isMobile(String str) {
        Pattern p = null;
        java.util.regex.Matcher m = null;
        boolean b = false;
        String s = "[1][34578]\\d{9}";
        if (str == null || str == "")
            return b;
        p = Pattern.compile(s);
        m = p.matcher(str);
        b = m.matches();
        return b;
    }
}
