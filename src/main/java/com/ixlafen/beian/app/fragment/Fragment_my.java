/*
 * Shows the signed-in user's profile in a tab and lets the user log out or go to identity
 * verification. onCreateView inflates the layout, InitView looks up its views, and Setview wires
 * the click handlers, starts the server request and, if storage write permission is held, the
 * update check. getUserInfo posts an encrypted request through Volley, and its listeners fill in
 * masked profile fields or show a "not verified" prompt. Both the request and the rendering read
 * userid and loginWay from Myapp.sharedPreferences, and logging out clears those same preferences.
 */
package com.ixlafen.beian.app.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.activity.InfoActivity;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the "my" tab; it is its own click listener, so one onClick handles every view
 * registered below.
 */
public class Fragment_my extends BaseFragment implements
        View.OnClickListener {

    /**
     * Root of the inflated layout; InitView finds every child view through it, so it must be
     * assigned before InitView runs.
     */
    private View view;
    private EditText baseinfo_et_sjh, baseinfo_et_xm, baseinfo_et_zh,baseinfo_et_xb, baseinfo_et_zjhm;
    private ImageView iv_back;
    private Button btn_back, baseinfo_btn_rlhy,baseinfo_btn_aqtc;
    /**
     * Loading dialog created and shown by getUserInfo; whichever Volley listener fires dismisses
     * it.
     */
    private Dialog dialog;
    private String data;
    private View v;
    private TextView hint,user;
    /**
     * Container for the verification prompt; it is hidden when the request starts and shown only
     * when the server reports the user as unverified.
     */
    private LinearLayout yz;
    // SD卡读写及相机权限
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("onCreateView", "onCreateView");
        view=inflater.inflate(R.layout.activity_baseinfo,null);
        // InitView must run first, since Setview and the response listeners use the fields it
        // assigns.
        InitView();
        Setview();
        return view;

    }

    private void InitView() {
        btn_back = (Button) view.findViewById(R.id.btn_back);
        baseinfo_btn_rlhy = (Button) view.findViewById(R.id.baseinfo_btn_rlhy);
        baseinfo_et_sjh = (EditText) view.findViewById(R.id.baseinfo_et_sjh);
        baseinfo_et_xm = (EditText) view.findViewById(R.id.baseinfo_et_xm);
        baseinfo_et_zh = (EditText) view.findViewById(R.id.baseinfo_et_zh);
        baseinfo_et_xb = (EditText) view.findViewById(R.id.baseinfo_et_xb);
        baseinfo_et_zjhm = (EditText) view.findViewById(R.id.baseinfo_et_zjhm);
        yz= (LinearLayout) view.findViewById(R.id.yz);
        hint= (TextView) view.findViewById(R.id.hint);
        user= (TextView) view.findViewById(R.id.user);
        // The tab shows the email in the row that BaseInfoActivity gives the sex.
        ((TextView) view.findViewById(R.id.baseinfo_tv_xb)).setText("邮箱");
        // Only the logout button is registered here; Setview registers the rest.
        btn_back.setOnClickListener(this);
    }

    private void Setview() {
        // Logs the stored user id, or an empty string when none has been saved.
        Log.e("得到用户id的方法", "---"+Myapp.sharedPreferences.getString("userid",""));
        baseinfo_btn_rlhy.setOnClickListener(this);
        // The text fields get this listener too, but onClick has no case for them, so their taps
        // fall through to default.
        baseinfo_et_sjh.setOnClickListener(this);
        baseinfo_et_xm.setOnClickListener(this);
        baseinfo_et_xb.setOnClickListener(this);
        baseinfo_et_zjhm.setOnClickListener(this);
        baseinfo_et_zh.setOnClickListener(this);

        // Starts the request before the permission check, so the loading dialog appears whether or
        // not the update check runs.
        getUserInfo();
        //检查更新
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new CheckVersionInfoTask(getActivity(), false).execute();
        } else {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.baseinfo_btn_rlhy:
                // A loginWay of 1, which is also the default when nothing is stored, gets only a
                // message; any other value, such as 2 or 3, opens InfoActivity and closes the
                // current activity.
                if (Myapp.sharedPreferences.getInt("loginWay", 1) == 1) {
                    alert("请前往官网会员中心端进行账号实名认证~");

                }else {
                    Intent infointent = new Intent(getActivity(),
                            InfoActivity.class);
                    startActivity(infointent);
                    // getActivity() is null once the fragment is detached, so finish is guarded.
                    if (getActivity()!=null){
                        getActivity().finish();
                    }
                }
                break;
            case R.id.btn_back:
                // Clears every saved preference, including userid and loginWay, so the next screen
                // starts logged out; apply writes to disk asynchronously.
                Myapp.sharedPreferences.edit().clear().apply();
                CookieManager cookieManager = CookieManager.getInstance();
                // Drops the WebView's session cookies together with the stored preferences.
                cookieManager.removeSessionCookie();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                if(getActivity()!= null){
                    getActivity().finish();
                }
                break;
            // The text fields end up here and do nothing.
            default:

                break;
        }
    }

    /**
     * 校验手机号码
     * @param mobile
     * @return
     */
    public  boolean isMobile(String mobile){
        //验证手机号
        String phone ="[1][34578]\\d{9}";
        // Null or empty input is rejected before the regex is tried; matches() needs the whole
        // string to match, so "13812345678" passes while "16012345678" or a 12-digit string fails.
        if(TextUtils.isEmpty(mobile)){
            return false;
        }else{
            //匹配
            return mobile.matches(phone);
        }
    }

    /**
     *
     * 从服务器获取用户信息
     */
    private void getUserInfo() {
        // The dialog is kept in a field so the response and error listeners can dismiss it.
        dialog = DetailsDialog.AddDialog(getActivity(), "加载中", R.layout.loading_layout);
        dialog.show();
        // Stops a tap outside the dialog from closing it while the request is in flight.
        dialog.setCanceledOnTouchOutside(false);
        //构建jsonObject的map<String,Object>参数
        Map<String, Object> mapjson = new HashMap<String, Object>();
        Map<String, Object> map = new HashMap<String, Object>();
        // The inner map's toString form, {key=value, ...} in HashMap order, is what gets passed to
        // plus, not a JSON string.
        mapjson.put("userid", Myapp.sharedPreferences.getString("userid", ""));

        mapjson.put("loginWay", Myapp.sharedPreferences.getInt("loginWay", 1));
        //封装请求加密data的参数
        String message = PlusCut.getInstance().plus(mapjson.toString());
        // The body sent is {"code":0,"message":<encrypted text>}.
        map.put("code", 0);
        map.put("message", message);
        final JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.GETIDCARDINFO_URL, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A null response skips the fields and shows the "interface not
                            // reachable" toast.
                            if (response != null) {
                                // 返回0成功
                                int code = response.getInt("code");
                                // 返回数据
                                String message = response.getString("message");
                                // 解密
                                message = PlusCut.getInstance().cut(message);
                                // 获取成功流程
                                if (code==0) {
                                    JSONObject mess = new JSONObject(message);

                                    // All six values are read before any view is changed, so a
                                    // missing key leaves every field untouched and ends in the
                                    // catch block.
                                    String username = mess.getString("username");

                                    String name = mess.getString("name");
                                    String email = mess.getString("email");
                                    String phone = mess.getString("phone");
                                    String zjhm = mess.getString("zjhm");
                                    String smstate = mess.getString("smstate");
                                    // The account label follows loginWay: 1 gives the website
                                    // account, 3 the record code, and any other value the record
                                    // account.
                                    if(Myapp.sharedPreferences.getInt("loginWay", 1)==1){
                                        user.setText("官网账号");
                                    }else if(Myapp.sharedPreferences.getInt("loginWay", 1)==3){
                                        user.setText("备案码");
                                    }else {
                                        user.setText("备案账号");
                                    }
                                    if(username==null || "".equals(username)){
                                        baseinfo_et_zh.setText("--");
                                    }else{
                                        baseinfo_et_zh.setText(username);
                                    }
                                    if(name==null || "".equals(name)){
                                        baseinfo_et_xm.setText("--");
                                    }else{
                                        baseinfo_et_xm.setText(name);
                                    }
                                    if(phone==null || "".equals(phone)){
                                        baseinfo_et_sjh.setText("--");
                                    }else{
                                        // Keeps the first three and last four characters, so
                                        // "13812345678" is shown as "138****5678".
                                        baseinfo_et_sjh.setText(phone.substring(0, 3) + "****" + phone.substring(phone.length()-4, phone.length()));
                                    }
                                    if(email==null || "".equals(email)){
                                        baseinfo_et_xb.setText("--");
                                    }else{
                                        baseinfo_et_xb.setText(email.substring(0, 3) + "****" + email.substring(email.lastIndexOf("@"), email.length()));
                                    }
                                    if(zjhm==null || "".equals(zjhm)){
                                        baseinfo_et_zjhm.setText("--");
                                    }else{
                                        // Keeps the first six and last two characters, so
                                        // "110101199001011234" becomes "110101******34".
                                        baseinfo_et_zjhm.setText(zjhm.substring(0, 6) + "******" + zjhm.substring(zjhm.length()-2, zjhm.length()));
                                    }

                                    // Any smstate other than "2" shows the prompt and the
                                    // verification button.
                                    if (!smstate.equals("2")) {
                                        yz.setVisibility(View.VISIBLE);
                                        hint.setText("未完成实名认证~");
                                        hint.setGravity(Gravity.CENTER);
                                        hint.setTextColor(hint.getResources().getColor(R.color.textcolor_ff80));
                                        baseinfo_btn_rlhy.setVisibility(View.VISIBLE);
                                    }
                                } else  {
                                    yz.setVisibility(View.VISIBLE);
                                    hint.setText("未完成实名认证~");
                                    hint.setTextColor(hint.getResources().getColor(R.color.textcolor_ff80));
                                    hint.setGravity(Gravity.CENTER);
                                    baseinfo_btn_rlhy.setVisibility(View.VISIBLE);
                                }
                                // The logout button appears after any non-null response that
                                // parsed without an exception.
                                btn_back.setVisibility(View.VISIBLE);
                                } else {
                                ToastUtil.showLong(hint.getContext(), "接口没有调通");
                                baseinfo_btn_rlhy.setVisibility(View.GONE);
                                yz.setVisibility(View.INVISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            baseinfo_btn_rlhy.setVisibility(View.GONE);
                            yz.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        }
                        dialog.dismiss();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error or timeout the prompt stays hidden and the user is told to
                // check the network.
                baseinfo_btn_rlhy.setVisibility(View.GONE);
                yz.setVisibility(View.INVISIBLE);
                dialog.dismiss();
                ToastUtil.showLong(hint.getContext(), "请检查网络");

            }
        });
        // Sets a 30-second timeout with zero retries, so a slow server leads straight to the error
        // listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //在队列中加入请求
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);

        // Volley delivers responses on the main thread, so these lines run before either listener;
        // they set the hidden state that the listeners may then change.
        baseinfo_btn_rlhy.setVisibility(View.GONE);
        yz.setVisibility(View.INVISIBLE);

    }
}
