/*
 * Lets a site's responsible person run face verification, then saves the result and optionally
 * submits it for audit. initView reads the person and unit fields from the JSON "data" extra and
 * shows them, with the ID number masked. Tapping the verify view asks for confirmation, and toFace
 * starts FaceLivenessExpActivity for a result. A result with state "2" makes CertificationStorage
 * post a save request; on a success reply the user either calls submitAudit or leaves. Both
 * requests share one loading dialog, and the issuccess field decides whether another verification
 * may start.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.ixlafen.beian.app.util.CommomDialog;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网站负责人信息核验
 */
public class Siteleader_checkActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_haderview_left;
    private TextView tv_headerview_title;
    private LinearLayout linear_layout_dwmc;
    private TextView text_name;
    private TextView text_id;
    private TextView text_dwmc;
    private TextView face_recognition;
    /**
     * Holds the launch intent after initView; toFace and one leave path in the save reply replace
     * it, so the launch extras must be read before either runs.
     */
    private Intent intent;
    private List<Map<String, String>> list = new ArrayList<>();
    /**
     * Both come from the data JSON; keyid is sent as "ztid" in the save request and as "keyid" in
     * the audit request.
     */
    private String userid="",keyid="";
    private Dialog dialog;
    /**
     * Request code shared by toFace and onActivityResult; a result with any other code is ignored.
     */
    private int FACE_SUBIE=1005;
    /**
     * Holds the "issuccess" extra of the last result with state "2"; the existing onClick comment
     * explains how its value is used.
     */
    private String issuccess="";
    /**
     * Raw JSON text of the "data" extra, parsed once in initView.
     */
    private String urlstr="";
    /**
     * Set to the decoded JSON text of a successful save reply.
     */
    private String mess="";
    /**
     * The value "1" sends every exit path to MainActivity; any other value, or no extra at all,
     * sends them to IndexActivity.
     */
    private String hybs;
    private String fzrXm="";
    private String fzrZjhm="";
    /**
     * The value 5 selects the branch that also reads the curtain photo, and keeps the unit-name
     * row from being shown.
     */
    private int dwxz;//单位性质
    private String dwmc="";
    /**
     * Read from "fzrZjlx"; the value 2 means neither photo field is read.
     */
    private int idType;
    /**
     * Both photo strings stay empty unless initView reads them, and are passed to the face screen
     * either way.
     */
    private String curtainPicture = ""; // 幕布照
    private String handPhoto = "";// 手持证件照
    /**
     * Any value above 0 selects the longer prompt text after a save; it is also forwarded to the
     * face screen.
     */
    private int functionSwitchState=0;
    /**
     * Requested together when write-storage permission is missing, using request code 1.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hybs is read before initView so it is set before any dialog can use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siteleader_check);
        hybs = getIntent().getStringExtra("hybs");
        initView();
        // 有存储权限时检查更新，否则申请权限
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            new CheckVersionInfoTask(Siteleader_checkActivity.this, false).execute();
        }else {
            // When permission is missing, the update check is not started in this call.
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }
    private void initView() {
        // One loading dialog is built here and shown by both network requests; it must exist
        // before either of them runs.
        dialog= DetailsDialog.AddDialog(this, "信息保存中,请稍后...",R.layout.loading_layout);
        ll_haderview_left=(LinearLayout)findViewById(R.id.ll_haderview_left);
        tv_headerview_title=(TextView)findViewById(R.id.tv_headerview_title);
        linear_layout_dwmc=(LinearLayout)findViewById(R.id.linear_layout_dwmc);
        text_name=(TextView) findViewById(R.id.text_name);
        text_id=(TextView) findViewById(R.id.text_id);
        text_dwmc=(TextView) findViewById(R.id.text_dwmc);
        face_recognition=(TextView) findViewById(R.id.face_recognition);

        ll_haderview_left.setVisibility(View.VISIBLE);
        tv_headerview_title.setText(getResources().getString(R.string.siteleader_check));

        text_dwmc.setOnClickListener(this);
        face_recognition.setOnClickListener(this);

        // Expects a "data" extra holding a JSON object; every later field in this method comes
        // from it.
        intent=getIntent();
        urlstr=intent.getStringExtra("data");
        // A missing key makes getString or getInt throw JSONException, which ends parsing: fields
        // read before that key keep their new values, later ones keep their defaults, and the
        // views keep their layout text.
        try {
            JSONObject json = new JSONObject(urlstr);
            userid = json.getString("userid");
            keyid = json.getString("keyid");
            dwxz = json.getInt("dwxz");
            idType = json.getInt("fzrZjlx");
            // Unit name is read only when dwxz is not 5. With idType 2 no photo is read; otherwise
            // dwxz 5 reads the curtain and hand photos, and any other dwxz reads only the hand
            // photo.
            if (dwxz != 5) {
                dwmc = json.getString("dwmc");
                if (idType != 2) {
                    handPhoto = json.getString("handFjnr");// 手持证件照
                }
            } else {
                if (idType != 2) {
                    curtainPicture = json.getString("mbFjnr");// 幕布照
                    handPhoto = json.getString("handFjnr");// 手持证件照
                }
            }
            fzrXm = json.getString("fzrXm");
            fzrZjhm = json.getString("fzrZjhm");
            functionSwitchState = json.getInt("functionSwitchState");
            // An empty value is shown as "---" so the row is never blank.
            if (dwmc != null && !"".equals(dwmc)) {
                text_dwmc.setText(dwmc);
            } else {
                text_dwmc.setText("---");
            }
            if (fzrXm != null && !"".equals(fzrXm)) {
                text_name.setText(fzrXm);
            } else {
                text_name.setText("---");
            }
            if (fzrZjhm != null && !"".equals(fzrZjhm)) {
                // Keeps the first six and the last two characters: an 18-character number shows 6
                // characters, six asterisks, then 2 characters. It needs at least six characters,
                // or substring throws.
                text_id.setText(fzrZjhm.substring(0, 6)+"******"+fzrZjhm.substring(fzrZjhm.length() -2, fzrZjhm.length()));
            } else {
                text_id.setText("---");
            }
            // For dwxz 5 the row keeps whatever visibility the layout gives it.
            if (dwxz != 5) {
                linear_layout_dwmc.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the face_recognition view has a case; a click on text_dwmc reaches this switch but
        // matches nothing.
        switch (v.getId()){
            case R.id.face_recognition://人脸核验
                // issuccess starts as "" and is set only after a result with state "2", and set
                // back to "" when the save fails. Only the value "0" blocks another verification.
                if (!issuccess.equals("0")) {
                    // The prompt names the person when fzrXm is not null. The first listener does
                    // nothing and the second starts verification.
                    alertNew("温馨提示！",fzrXm!=null?"请"+fzrXm+"做好准备后开始核验，核验前请采用白色背景并检查衣着，保证仪态端庄，光线均需。":
                            "请负责人做好准备后开始核验，核验前请采用白色背景并检查衣着，保证仪态端庄，光线均需。",
                            "取消","确定",new OnCloseListener() {
                                @Override
                                public void onClick(boolean confirm) {
                                }
                            }, new OnCloseListener() {
                                @Override
                                public void onClick(boolean confirm) {
                                    toFace();
                                }
                            });
                } else {
                    alert("核验已经通过，无需重复核验~");
                }
                break;
        }
    }
    //人脸
    public void toFace() {
        // Sends the parsed person, unit and photo data plus the fixed type "3" to the face screen;
        // its answer comes back in onActivityResult under FACE_SUBIE.
        intent = new Intent(Siteleader_checkActivity.this, FaceLivenessExpActivity.class);
        intent.putExtra("dwxz", dwxz);
        intent.putExtra("idType", idType);
        intent.putExtra("username", fzrXm);
        intent.putExtra("idnumber", fzrZjhm);
        intent.putExtra("curtainPicture", curtainPicture);
        intent.putExtra("handPhoto", handPhoto);
        intent.putExtra("keyid", keyid);
        intent.putExtra("hylx", "3");
        intent.putExtra("userid", userid);
        intent.putExtra("functionSwitchState",functionSwitchState);
        startActivityForResult(intent, FACE_SUBIE);
    }

    /**
     * Reads the face screen's answer. State "2" saves the verification; any other state shows the
     * error code and, if a score is present, the matching similarity message.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped without any message.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == FACE_SUBIE) {
                    String state = data.getStringExtra("state");
                    String score_code=data.getStringExtra("score");
                    String errorCode=data.getStringExtra("errorCode");
                    int contrastType = data.getIntExtra("contrastType",0);
                    // The save request runs asynchronously, so issuccess is set here before any
                    // response arrives; a failed save sets it back to "".
                    if ("2".equals(state)) {
                        CertificationStorage();
                        issuccess = data.getStringExtra("issuccess");
                    }else{
                        if(errorCode!=null && !"".equals(errorCode)){
                            alert(errorCode);
                        }
                        // parseDouble throws NumberFormatException on non-numeric text; the outer
                        // catch shows that message as a toast.
                        if(!TextUtils.isEmpty(score_code)){
                            double score=Double.parseDouble(score_code);
                            // A positive contrastType means the face was compared with a stored
                            // photo, so the 85 threshold and photo-specific wording are used
                            // instead of the 75 threshold.
                            if(contrastType > 0) {// 人脸比对
                                alertFaceMatchFail(score, contrastType);
                            } else {
                                alertFail(score);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    //人脸比对失败
    private void alertFail(double score) {
        // Alerts only for scores from 0 up to but not including 75; 75 and above, or a negative
        // score, show nothing. Above 50 suggests changing the angle, 50 or below says it is not
        // the same person.
        if (score >= 0d && score < 75d) {
            // Truncates toward zero, so a score of 62.8 is shown as 62%.
            int percentage = (int) Math.floor(score);
            if (score < 75d && score > 50d) {
                alert("相似度" + percentage + "%,角度可能不对哦,请变换角度重试下~");
            } else if (score <= 50d && score >= 0d) {
                alert("相似度只有" + percentage + "%,不是本人吧~");
            }
        }
    }

    //人脸比对失败
    private void alertFaceMatchFail(double score,double contrastType) {
        // Same bands as alertFail but with an upper limit of 85: 70.4 with contrastType 1 shows
        // the hand-photo text with 70%. Any contrastType other than 1 uses the curtain-photo text.
        if (score >= 0d && score < 85d) {
            int percentage = (int) Math.floor(score);
            if (score < 85d && score > 50d) {
                if (contrastType == 1) {// 手持证件照
                    alert("您与手持证件照的相似度" + percentage + "%,角度可能不对哦,请变换角度重试下~");
                } else {
                    alert("您与幕布照的相似度" + percentage + "%,角度可能不对哦,请变换角度重试下~");
                }
            } else if (score <= 50d && score >= 0d) {
                if (contrastType == 1) {// 手持证件照
                    alert("您与手持证件照的相似度只有" + percentage + "%,不是本人吧~");
                } else {
                    alert("您与幕布照的相似度只有" + percentage + "%,不是本人吧~");
                }
            }
        }
    }

    //保存实名核验信息
    private void CertificationStorage() {
        // Saves the verification: the loading dialog blocks input until either listener dismisses
        // it.
        if(dialog!=null){
            dialog.show();
        }
        dialog.setCancelable(false);
        // The inner payload carries the user, the subject key as "ztid", type "3" and the ID
        // number.
        Map map1 = new HashMap();
        map1.put("userid", userid);
        map1.put("ztid", keyid);
        map1.put("lx", "3");
        map1.put("cardNo", fzrZjhm);
        Map map = new HashMap();
        JSONObject jsonObject = new JSONObject(map1);
        // The inner JSON text passes through PlusCut.plus and is sent as the single "message"
        // field of the outer body.
        String json = PlusCut.getInstance().plus(jsonObject.toString());
        map.put("message", json);
        JSONObject jsonObjectPost = new JSONObject(map);
        // Volley calls one of the two listeners below, never both, once the request ends.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.REALNAMESAVEMESSAGE_URL, jsonObjectPost,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                // getInt or getString throws JSONException if "code" or "message"
                                // is missing; the catch below only prints it, leaving the dialog
                                // already dismissed.
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                //去掉双引号，防止解密出错
                                message = message.replaceAll("\"", "");
                                message = PlusCut.getInstance().cut(message);
                                // Code 0 is success; any other code resets issuccess so the user
                                // can verify again.
                                if (code == 0) {
                                    // Only a success reply is JSON; a failure reply's decrypted
                                    // message is shown as it is.
                                    JSONObject jsonO = new JSONObject(message);
                                    mess = jsonO.toString();
                                    // Both branches show the same prompt and differ only in which
                                    // screen they return to and the flag given to submitAudit.
                                    if(hybs != null && hybs.equals("1")){
                                        alertNew("温馨提示！",functionSwitchState>0?
                                                        "依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至景安审核？":"备案信息核验完成是否提交景安审核?",
                                                "不用了", "提交审核", new OnCloseListener() {
                                                    @Override
                                                    public void onClick(boolean confirm) {
                                                        // Leaving without audit opens MainActivity, closes
                                                        // this screen and finishes the instance stored in
                                                        // MainActivity.instance.
                                                        Intent intent=new Intent(Siteleader_checkActivity.this,MainActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                        MainActivity.instance.finish();
                                                    }
                                                },
                                                new OnCloseListener() {
                                                    @Override
                                                    public void onClick(boolean confirm) {
                                                        // false tells submitAudit to return to MainActivity
                                                        // after its reply.
                                                        submitAudit(false);
                                                    }
                                                });
                                    }else{
                                        alertNew("温馨提示！",functionSwitchState>0?
                                                        "依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至景安审核？":"备案信息核验完成是否提交景安审核?",
                                                "不用了", "提交审核", new OnCloseListener() {
                                                    @Override
                                                    public void onClick(boolean confirm) {
                                                        // Overwrites the intent field, then opens
                                                        // IndexActivity and finishes both this screen and
                                                        // IndexActivity.instance.
                                                        intent=new Intent(Siteleader_checkActivity.this,IndexActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                        IndexActivity.instance.finish();
                                                    }
                                                },
                                                new OnCloseListener() {
                                                    @Override
                                                    public void onClick(boolean confirm) {
                                                        // true tells submitAudit to return to IndexActivity
                                                        // after its reply.
                                                        submitAudit(true);
                                                    }
                                                });
                                    }
                                } else {
                                    // The failure text is shown as returned after cut, without
                                    // JSON parsing.
                                    issuccess = "";
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A null response body is reported with a timeout text.
                                Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A network or HTTP error also resets issuccess so verification can be retried.
                issuccess = "";
                ToastUtil.showLong(Siteleader_checkActivity.this, "请检查网络");
            }
        });
        // Waits up to 30000 ms with zero retries, so a slow save fails once instead of being sent
        // twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    //提交审核接口
    private void submitAudit (final boolean submitType) {
        // Submits for audit; submitType picks the screen opened after the reply: true for
        // IndexActivity, false for MainActivity.
        if(dialog!=null){
            dialog.show();
        }
        dialog.setCancelable(false);
        Map map1 = new HashMap();
        map1.put("userid", userid);
        map1.put("keyid", keyid);
        // Unlike the save request, this payload uses "keyid" and type "2" and sends no ID number.
        map1.put("lx", "2");
        Map map = new HashMap();
        JSONObject jsonObject = new JSONObject(map1);
        String json = PlusCut.getInstance().plus(jsonObject.toString());
        map.put("message", json);
        JSONObject jsonObjectPost = new JSONObject(map);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SUBMIT_AUDIT, jsonObjectPost,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if(response!=null){
                                // The code is read but not checked, so any reply's message is
                                // shown; a missing "code" still throws and reaches the catch.
                                response.getInt("code");
                                String message = response.getString("message");
                                //去掉双引号，防止解密出错
                                message = message.replaceAll("\"", "");
                                message = PlusCut.getInstance().cut(message);
                                // In both branches, closing the dialog opens the chosen screen and
                                // finishes this one and the stored instance of that screen.
                                if(submitType){
                                    new CommomDialog(Siteleader_checkActivity.this, R.style.dialog, message,
                                            new CommomDialog.OnCloseListener() {
                                                @Override
                                                public void onClick(Dialog dialog, boolean confirm) {
                                                    Intent intent = new Intent(Siteleader_checkActivity.this, IndexActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    IndexActivity.instance.finish();
                                                }
                                            }).show();
                                }else{
                                    new CommomDialog(Siteleader_checkActivity.this, R.style.dialog, message,
                                            new CommomDialog.OnCloseListener() {
                                                @Override
                                                public void onClick(Dialog dialog, boolean confirm) {
                                                    Intent intent = new Intent(Siteleader_checkActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    MainActivity.instance.finish();
                                                }
                                            }).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Dismisses again in case the exception was thrown before the dismiss
                            // above ran.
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
                // The loading dialog is closed first so the user can act after the toast.
                ToastUtil.showLong(Siteleader_checkActivity.this, "网络超时,请检查网络！");
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Shows the given text in a CommomDialog; closing it opens MainActivity and finishes this
     * screen only.
     */
    public void Alert(String mess) {
        new CommomDialog(this, R.style.dialog, mess,
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        Intent intent = new Intent(Siteleader_checkActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }
}
