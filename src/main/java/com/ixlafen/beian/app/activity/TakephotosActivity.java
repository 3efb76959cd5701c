/*
 * Drives the face check of the person in charge during a filing. It parses the JSON record from
 * the "data" extra, shows the company name, the person's name and a masked ID number, and on
 * confirmation starts FaceLivenessExpActivity for a result. After a successful check (state "2")
 * it posts an encoded save request. The decoded reply's "step" decides whether the user is next
 * offered the site-leader check or submission for review. The "hybs" extra decides whether every
 * later exit returns to MainActivity or to IndexActivity. Fields filled in initView feed all later
 * steps, and one loading dialog is shared by both network requests.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照界面
 */
public class TakephotosActivity extends BaseActivity implements View.OnClickListener {

    private Intent intent;
    /**
     * Holds the "issuccess" extra from the last successful face check. onClick compares it with
     * "0", and it is reset to "" whenever the save fails or the network errors.
     */
    private String issuccess = "";
    /**
     * Request code linking toFace's startActivityForResult to the check in onActivityResult;
     * results arriving with any other code are ignored.
     */
    private int FACE_SUBIE = 1008;
    /**
     * Raw JSON text of the "data" extra, read in onCreate and again in initView, which is where it
     * is parsed.
     */
    private String urlStr = "";
    /**
     * Decoded JSON of the last successful save reply, forwarded unchanged as the "data" extra to
     * Siteleader_checkActivity.
     */
    private String mess ="";
    /**
     * A value of "1" routes every later exit to MainActivity and submits with submitAudit(false).
     * Any other value, null included, uses IndexActivity and submitAudit(true).
     */
    private String hybs;
    //返回键
    private LinearLayout ll_haderview_left;

    // 标题
    private TextView tv_headerview_title;

    private TextView text_company_name;

    private TextView text_companyname;

    private LinearLayout linear_dwmc;

    private TextView face_recognition;

    private TextView text_id;

    private TextView text_frzjh;

    private String userid="";

    private String keyid="";

    /**
     * A value of 5 skips reading dwmc and leaves the company-name row hidden by initView. It also
     * decides which photo fields are read.
     */
    private int dwxz;

    private String fzrXm="";

    private String cardno="";

    private String fzr_name="";

    private String fzrZjhm="";

    /**
     * Read from "fzrZjlx". At 2, neither photo field is read, so both reach the face check as "".
     */
    private int idType;

    private String dwmc="";

    /**
     * Photo contents passed to the face check. curtainPicture is only read when dwxz is 5.
     */
    private String curtainPicture="";
    private String handPhoto="";

    private String name;
    private String zjhm;

    private int functionSwitchState = 0;

    /**
     * Loading dialog built once in initView and shown by both requests. Each response and error
     * listener dismisses it.
     */
    private Dialog dialog;
    // 权限控制
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takephotos);
        urlStr = getIntent().getStringExtra("data");
        hybs = getIntent().getStringExtra("hybs");
        initView();
        //检查是否有存储权限
        if (ContextCompat.checkSelfPermission(TakephotosActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The version check runs only when write storage is already granted. Otherwise the
            // three permissions are requested with request code 1, and no version check starts
            // from here.
            boolean isAutoCheckVersion = false;
            new CheckVersionInfoTask(TakephotosActivity.this, isAutoCheckVersion).execute();
        } else {
            //申请权限
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }

    private void initView() {
        // Created before any request, because CertificationStorage and submitAudit both call show
        // on it.
        dialog = DetailsDialog.AddDialog(TakephotosActivity.this, "信息保存中,请稍后...", R.layout.loading_layout);
        //返回键
        ll_haderview_left = (LinearLayout) findViewById(R.id.ll_haderview_left);

        tv_headerview_title = (TextView) findViewById(R.id.tv_headerview_title);
        text_company_name = (TextView) findViewById(R.id.text_company_name);
        linear_dwmc = (LinearLayout) findViewById(R.id.linear_dwmc);
        face_recognition = (TextView) findViewById(R.id.face_recognition);
        text_id = (TextView) findViewById(R.id.text_id);
        text_frzjh = (TextView) findViewById(R.id.text_frzjh);

        ll_haderview_left.setVisibility(View.VISIBLE);

        // 按钮点击监听
        face_recognition.setOnClickListener(this);

        //标题
        tv_headerview_title.setText(getResources().getString(R.string.take_phones));

        //初始化数据
        intent = getIntent();
        urlStr = intent.getStringExtra("data");
        // Any missing key makes getString or getInt throw, which skips every later assignment and
        // label update in this block. Fields set before the failing key keep their values; the
        // rest keep their defaults.
        try {
            JSONObject json = new JSONObject(urlStr);
            userid = json.getString("userid");
            keyid = json.getString("keyid");
            dwxz = json.getInt("dwxz");
            idType = json.getInt("fzrZjlx");
            // With dwxz 5, no company name is read, and the curtain and handheld photos are read
            // only when idType is not 2. With any other dwxz, dwmc is required, and only the
            // handheld photo is read when idType is not 2.
            if(dwxz == 5){
                if(idType!=2){
                    curtainPicture = json.getString("mbFjnr");
                    handPhoto = json.getString("handFjnr");
                }
            }else{
                dwmc = json.getString("dwmc");
                if(idType!=2){
                    handPhoto = json.getString("handFjnr");
                }
            }
            fzrXm = json.getString("fzrXm");
            fzrZjhm = json.getString("fzrZjhm");
            functionSwitchState = json.getInt("functionSwitchState");
            // Each label falls back to "---" when its value is empty.
            if(dwmc!=null && !"".equals(dwmc)){
                text_company_name.setText(dwmc);
            }else{
                text_company_name.setText("---");
            }
            if(fzrXm != null && !"".equals(fzrXm)){
                text_id.setText(fzrXm);
            }else {
                text_id.setText("---");
            }
            if(fzrZjhm!=null && !"".equals(fzrZjhm)){
                // Keeps the first six and last two characters, so "ABCDEF0123456789XY" is shown as
                // "ABCDEF******XY".
                text_frzjh.setText(fzrZjhm.substring(0, 6) + "******" + fzrZjhm.substring(fzrZjhm.length() - 2, fzrZjhm.length()));
            }else{
                text_frzjh.setText("---");
            }
            // The company row is shown only in the branch where dwmc was read.
            if(dwxz != 5){
                linear_dwmc.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.face_recognition) { //人脸识别
            // issuccess starts as "". Only an "issuccess" extra of "0" from a successful face
            // check whose result the server saved makes later clicks show the already-verified
            // notice.
            if(!issuccess.equals("0")){
                // The cancel callback is empty; only the confirm callback starts the face check.
                alertNew("温馨提示！","请" + (fzrXm != null?fzrXm : "负责人") +"做好准备后开始核验，核验前请采用白色背景并检查衣着，保证仪态端庄，光线均需。","取消","确定", new OnCloseListener() {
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
        }
    }

    //跳转人脸核验
    public void toFace(){
        // Replaces the intent field, which until now held the one from getIntent(). Every extra
        // comes from the fields parsed in initView.
        intent = new Intent(TakephotosActivity.this, FaceLivenessExpActivity.class);
        intent.putExtra("dwxz",dwxz);
        intent.putExtra("idType", idType);
        intent.putExtra("username", fzrXm);
        intent.putExtra("idnumber",fzrZjhm);
        intent.putExtra("curtainPicture", curtainPicture);
        intent.putExtra("handPhoto", handPhoto);
        intent.putExtra("keyid", keyid);
        intent.putExtra("hylx", "2");
        intent.putExtra("userid", userid);
        intent.putExtra("functionSwitchState", functionSwitchState);
        startActivityForResult(intent, FACE_SUBIE);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //判断resultCode状态
        if (resultCode == RESULT_OK)
           try {
               //判断requestCode状态
               if (requestCode == FACE_SUBIE) {
                   // State "2" is the only success. Any other state shows errorCode when present
                   // and then a score alert, so two alerts can appear in a row.
                   String state = data.getStringExtra("state");
                   String score_code = data.getStringExtra("score");
                   String errorCode = data.getStringExtra("errorCode");
                   // A missing contrastType defaults to 0, which chooses alertFail with its 75
                   // cut-off. Positive values use alertFaceMatchFail with an 85 cut-off.
                   int contrastType = data.getIntExtra("contrastType",0);
                   if (!"2".equals(state)) {
                       if (errorCode != null && !"".equals(errorCode)) {
                           alert(errorCode);
                       }
                       if (!TextUtils.isEmpty(score_code)) {
                           // A non-numeric score throws NumberFormatException, and a null data
                           // intent throws earlier. The catch below shows either as a toast.
                           double score = Double.parseDouble(score_code);
                           if(contrastType > 0){
                               alertFaceMatchFail(score,contrastType);
                           }else{
                               alertFail(score);
                           }
                       }
                   } else {
                       CertificationStorage();
                       // CertificationStorage only queues the request, so issuccess is set before
                       // the server has answered; a failed save sets it back to "".
                       issuccess = data.getStringExtra("issuccess");
                   }
               }
           }catch (Exception e){
               // Any exception in the handling above ends the result processing and shows its
               // message as a long toast.
               Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
           }
    }

    /**
     * Shows nothing for scores of 75 or more, or below 0. Above 50 and under 75 it suggests
     * changing the angle; from 0 to 50 it says the face is not the person's. The percentage is
     * floored, so 62.8 shows as 62.
     */
    private void alertFail(double score){
        if(score >= 0 && score < 75){
            int percentage = (int) Math.floor(score);
            if(score < 75 && score > 50){
                alert("相似度"+percentage+"%,角度可能不对哦,请变换角度重试下~");
            }else if(score <= 50 && score >= 0){
                alert("相似度只有"+percentage+"%,不是本人吧~");
            }
        }
    }

    /**
     * Uses the same bands as alertFail but with an 85 cut-off, so 84.9 still alerts as 84 while 85
     * shows nothing. contrastType 1 names the handheld ID photo; any other value names the curtain
     * photo.
     */
    private void alertFaceMatchFail(double score,double contrastType){
        if(score >= 0 && score < 85){
            int percentage = (int) Math.floor(score);
            if(score < 85 && score > 50){
                if(contrastType == 1){
                    alert("您与手持证件照的相似度"+percentage+"%,角度可能不对哦,请变换角度重试下~");
                }else{
                    alert("您与幕布照的相似度"+percentage+"%,角度可能不对哦,请变换角度重试下~");
                }
            }else if(score <= 50 && score >= 0){
                if(contrastType == 1){
                    alert("您与手持证件照的相似度只有"+percentage+"%,不是本人吧~");
                }else{
                    alert("您与幕布照的相似度只有"+percentage+"%,不是本人吧~");
                }
            }
        }
    }

    //认证信息储存
    private void CertificationStorage() {
        // Shows the shared loading dialog and makes it non-cancelable, so it stays up until a
        // listener dismisses it.
        if (dialog != null) {
            dialog.show();
        }
        dialog.setCancelable(false);
        //请求参数
        Map params = new HashMap();
        params.put("userid", userid);
        params.put("ztid", keyid);
        params.put("lx", "2");
        params.put("cardNo", fzrZjhm);
        Map encryption = new HashMap();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.REALNAMESAVEMESSAGE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The dialog is dismissed before parsing, so a JSONException below
                            // still leaves it closed.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            JSONObject obj = response;
                            if (obj != null) {
                                int code = obj.getInt("code");
                                String message = obj.getString("message");
                                // Double quotes are stripped from the reply's message before
                                // PlusCut.cut decodes it, the reverse of the encoding used for the
                                // request.
                                message = message.replaceAll("\"", "");
                                message = PlusCut.getInstance().cut(message);
                                if (code == 0) {
                                    // Only a success reply is JSON with the filing's "step"; an
                                    // error reply's decoded message is shown as it is.
                                    JSONObject mes = new JSONObject(message);
                                    mess = mes.toString();
                                    // A step of 2 offers the site-leader check; any other step
                                    // offers submission for review.
                                    int step = mes.getInt("step");
                                    if(hybs != null && hybs.equals("1")){
                                        if(step == 2) {
                                            alertNew("温馨提示！", "主体信息核验完成是否跳转到网站负责人核验?", "不用了", "去核验", new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    // Declining starts a fresh MainActivity, finishes
                                                    // this screen and finishes the activity held in
                                                    // MainActivity.instance.
                                                    Intent intent = new Intent(TakephotosActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    MainActivity.instance.finish();
                                                }
                                            }, new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    intent = new Intent(TakephotosActivity.this, Siteleader_checkActivity.class);
                                                    // Only this branch forwards hybs to the site-leader
                                                    // screen, along with the decoded reply.
                                                    intent.putExtra("data", mess);
                                                    intent.putExtra("hybs",hybs);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                        }else {
                                            alertNew("温馨提示！",functionSwitchState > 0?"依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至景安审核？":"备案信息核验完成是否提交景安审核?","不用了","提交审核", new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    Intent intent = new Intent(TakephotosActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    MainActivity.instance.finish();
                                                }
                                            }, new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    // Passing false makes submitAudit return to
                                                    // MainActivity after the server answers.
                                                    submitAudit(false);
                                                }
                                            });
                                        }
                                    }else {
                                        // Same prompts as the branch above, but every exit goes to
                                        // IndexActivity, and the site-leader screen gets no hybs
                                        // extra.
                                        if (step == 2) {
                                            alertNew("温馨提示！", "主体信息核验完成是否跳转到网站负责人核验?", "不用了", "去核验", new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    intent = new Intent(TakephotosActivity.this, IndexActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    IndexActivity.instance.finish();
                                                }
                                            }, new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    intent = new Intent(TakephotosActivity.this, Siteleader_checkActivity.class);
                                                    intent.putExtra("data", mess);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                        }else {
                                            alertNew("温馨提示！",functionSwitchState > 0?"依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至景安审核？":"备案信息核验完成是否提交景安审核?","不用了","提交审核", new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    intent = new Intent(TakephotosActivity.this, IndexActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                    IndexActivity.instance.finish();
                                                }
                                            }, new OnCloseListener() {
                                                @Override
                                                public void onClick(boolean confirm) {
                                                    // Passing true makes submitAudit return to
                                                    // IndexActivity after the server answers.
                                                    submitAudit(true);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // A non-zero code undoes the issuccess value set in
                                    // onActivityResult, so the face check can be run again, and
                                    // shows the decoded message.
                                    issuccess = "";
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } else {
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
                // A network failure also clears issuccess, so the user can redo the face check and
                // the save.
                issuccess = "";
                ToastUtil.showLong(TakephotosActivity.this, "请检查网络");
            }
        });
        // Sets a 30-second timeout with zero retries, so a timed-out POST is not sent again and
        // the error listener runs instead.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers both listeners on the main thread, which is why they can touch the
        // dialog and start activities directly.
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    // 提交审核，submitType决定完成后返回的页面
    private void submitAudit(boolean submitType) {
        // Same dialog handling as in CertificationStorage: shown and made non-cancelable until a
        // listener dismisses it.
        if (dialog != null) {
            dialog.show();
        }
        dialog.setCancelable(false);
        //请求参数
        Map params = new HashMap();
        // Uses the same encoded body shape as the save request, with keyid under its own name.
        params.put("userid", userid);
        params.put("keyid", keyid);
        params.put("lx", "2");
        Map encryption = new HashMap();
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.SUBMIT_AUDIT, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            JSONObject obj = response;
                            if (obj != null) {
                                // The code is read but not checked. Whatever the server reports,
                                // its decoded message is shown, and closing that dialog navigates
                                // away; only a missing key lands in the catch.
                                obj.getInt("code");
                                String message = obj.getString("message");
                                message = message.replaceAll("\"", "");
                                message = PlusCut.getInstance().cut(message);
                                // When true, closing the dialog goes to IndexActivity and finishes
                                // IndexActivity.instance. When false, it goes to MainActivity and
                                // finishes MainActivity.instance.
                                if(submitType){
                                    new CommomDialog(TakephotosActivity.this, R.style.dialog, message, new CommomDialog.OnCloseListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirm) {
                                            Intent intent = new Intent(TakephotosActivity.this, IndexActivity.class);
                                            startActivity(intent);
                                            finish();
                                            IndexActivity.instance.finish();
                                        }
                                    }).show();
                                }else {
                                    new CommomDialog(TakephotosActivity.this, R.style.dialog, message, new CommomDialog.OnCloseListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirm) {
                                            Intent intent = new Intent(TakephotosActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                            MainActivity.instance.finish();
                                        }
                                    }).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Also dismisses the dialog here, in case it is still showing when
                            // parsing fails.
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
                // Unlike the save, a failed submit leaves issuccess as it is, so the face check is
                // not offered again.
                ToastUtil.showLong(TakephotosActivity.this, "网络超时,请检查网络！");
            }
        });
        // Same 30-second, no-retry policy as the save request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Shows message in a CommomDialog. On close, it starts MainActivity and finishes this screen,
     * but unlike the other exits it does not finish MainActivity.instance.
     */
    public void Alert(String message) {
        new CommomDialog(TakephotosActivity.this,R.style.dialog, message, new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                Intent intent = new Intent(TakephotosActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }).show();
    }
}
