/*
 * Home screen fragment that scans a QR code, sends its decoded fields to the server and routes the
 * user by the reply. onCreateView wires the scan button and either starts a version check or asks
 * for storage and camera permissions. A scan result flows from onActivityResult into SendHttp,
 * whose reply opens TakephotosActivity or Siteleader_checkActivity, or, at step 3, offers a prompt
 * whose submit choice calls submitAudit. userid and keyid from the last successful reply are kept
 * in fields for that submit, and both requests share one loading dialog and the queue held by
 * Myapp.
 */
package com.ixlafen.beian.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.activity.IndexActivity;
import com.ixlafen.beian.app.activity.Siteleader_checkActivity;
import com.ixlafen.beian.app.activity.TakephotosActivity;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;
import com.ixlafen.beian.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_index extends BaseFragment {

    /**
     * Requested together, with request code 1, when write storage is not yet granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,//读
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//写
            Manifest.permission.CAMERA//相机
    };
    /**
     * Matched in onActivityResult to pick out the scanner's result.
     */
    private int REQUEST_CODE_SCAN = 111;
    private Button btn;
    private TextView fragment_btn_ts;
    private View v = null;
    IndexActivity activity;
    private FragmentManager manager;
    private FragmentTransaction ft;
    private Dialog dialog;
    /**
     * userid and keyid start empty and are filled from each successful code-0 scan reply;
     * submitAudit sends them as they are.
     */
    private String userid = "";
    private String keyid = "";
    /**
     * Greater than zero selects the longer prompt text at step 3.
     */
    private int functionSwitchState = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("onCreateView", "onCreateView");
        v = inflater.inflate(R.layout.fragment_index, null);

        Initview();
        Setview();

        //初始化不弹出反射框
        Util.disableAPIDialog();

        return v;
    }

    private void Initview() {
        // The loading dialog is built once here and reused by both requests.
        dialog = DetailsDialog.AddDialog(getActivity(), "加载中", R.layout.loading_layout);
        btn = (Button) v.findViewById(R.id.fragment_btn_index);
        fragment_btn_ts = (TextView) v.findViewById(R.id.fragment_btn_ts);
    }

    private void Setview() {

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the zxing capture screen for QR codes only; the result returns to
                // onActivityResult under REQUEST_CODE_SCAN.
                Intent intent=new Intent(getActivity(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_FORMATS", "QR_CODE");
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });

        fragment_btn_ts.setText(R.string.hello_beian);
        fragment_btn_ts.setTextColor(Color.rgb(248,248,255));
        fragment_btn_ts.setTextSize(16);

        // The update check runs only if write storage is already granted; otherwise permissions
        // are requested and no check starts from this call.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            new CheckVersionInfoTask(getActivity(), false).execute();
        } else {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, 1);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are ignored; the decoded text is read from the
        // codedContent extra.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.d("result", content);
                SendHttp(content);
            }
        }
    }

    //发送网络请求
    private void SendHttp(String content) {
        if (dialog != null) {
            dialog.show();
        }
        // Made non-cancelable so the user cannot close it while the request is pending.
        dialog.setCancelable(false);
        JSONObject obj = null;
        try {
            // The QR text must be a JSON object whose keyid, userid and lx are integers; for
            // example a code holding keyid 5, userid 7 and lx 1 gives those three values plus
            // accountid from the stored userid preference, empty if none is stored. Any missing or
            // non-integer field throws JSONException and lands in the catch below.
            JSONObject objparam = new JSONObject(content);
            Log.d("objparam", objparam.toString());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("keyid", objparam.getInt("keyid"));
            map.put("userid", objparam.getInt("userid"));
            String  accountid = Myapp.sharedPreferences.getString("userid", "");
            map.put("accountid", accountid);
            map.put("lx", objparam.getInt("lx"));
            Map encryption = new HashMap<>();
            JSONObject jsonO = new JSONObject(map);
            // The parameter JSON string goes through PlusCut.plus and travels as the only field of
            // the body, under message.
            String message = PlusCut.getInstance().plus(jsonO.toString());
            encryption.put("message", message);
            obj = new JSONObject(encryption);
            Log.d("objobjobj", obj.toString());
        } catch (JSONException e) {
            alert("未获识别到二维码信息，请重新扫码~");
            e.printStackTrace();
            // 二维码内容无法解析时不再发送请求
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        // A reply with code 0 carries its payload in message: double quotes are removed, the rest
        // goes through PlusCut.cut and is parsed as JSON. Any other code shows that message,
        // handled the same way, in an alert.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.GETVERIFICATIONQRCODE_URL, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Log.d("response", response.toString());
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONObject mes = new JSONObject(PlusCut.getInstance().cut(response.optString("message").replaceAll("\"", "")));
                        final String codeType = mes.getString("codeType");
                        int step = mes.getInt("step");
                        // Stored for a later submitAudit; getString also returns numbers as text.
                        userid = mes.getString("userid");
                        keyid = mes.getString("keyid");
                        functionSwitchState = mes.getInt("functionSwitchState");
                        // At step 3, sftj equal to 1 only shows a notice; any other value asks the
                        // user whether to submit.
                        if (step == 3) {
                            if (mes.getInt("sftj") == 1) {
                                alert("备案已提交审核，无需此操作！");
                            } else {
                                // The first listener, run when the dialog reports confirm, does
                                // nothing; the second, run otherwise, calls submitAudit.
                                alertNew("温馨提示！", functionSwitchState > 0 ? "依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至云桥审核？" :
                                        "备案信息核验完成是否提交云桥审核?", "不用了", "提交审核", new OnCloseListener() {
                                    @Override
                                    public void onClick(boolean result) {
                                    }


                                }, new OnCloseListener() {
                                    @Override
                                    public void onClick(boolean result) {
                                        submitAudit(true);
                                    }
                                });
                            }
                        } else {
                            // Below step 3, codeType 1 opens TakephotosActivity and 2 opens
                            // Siteleader_checkActivity, each given the decoded reply as the data
                            // extra; any other codeType does nothing.
                            if (codeType.equals("1")) {
                                Intent intent = new Intent(getActivity(), TakephotosActivity.class);
                                intent.putExtra("data", mes.toString());
                                startActivity(intent);
                            } else if (codeType.equals("2")) {
                                Intent intent = new Intent(getActivity(), Siteleader_checkActivity.class);
                                intent.putExtra("data", mes.toString());
                                startActivity(intent);
                            }
                        }
                    } else {
                        alert(PlusCut.getInstance().cut(response.getString("message").replaceAll("\"", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showLong(getActivity(), "网络连接超时~");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                ToastUtil.showLong(getActivity(), "网络连接超时~");

            }
        });
        // 30 second timeout with zero retries, so a slow reply fails once instead of being sent
        // again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    private void  submitAudit(boolean submitType){
        if (dialog != null) {
            dialog.show();
        }
        dialog.setCancelable(false);
        // lx is always the string 2 here, while SendHttp sends the scanned lx as an integer.
        Map params = new HashMap<>();
        params.put("userid", userid);
        params.put("keyid", keyid);
        String datatype = "2";
        params.put("lx", datatype);
        Map encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SUBMIT_AUDIT, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    if (response != null) {
                        // The code value is not used; a missing or non-numeric code throws and
                        // skips the alert, while any present code shows the decoded message.
                        response.getInt("code");
                        String message = response.getString("message");
                        message = PlusCut.getInstance().cut(message.replaceAll("\"", ""));
                        alert(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                ToastUtil.showLong(getActivity(), "网络超时,请检查网络！");
            }
        });
        // Same single-attempt policy as SendHttp.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }


}
