/*
 * Lets the user photograph themselves with the camera and checks that selfie against the reference
 * picture passed in the launching intent. A tap on the image or the again button runs permission
 * checks, then takePhoto, which points the camera at filePath. onActivityResult decodes that file
 * into img_bitmap. Submit runs UpdataImg, then faceMatch, then LogRecord. The activity returns
 * RESULT_OK with the selfie Base64 only after a face score of at least 75 and a log response with
 * code 0. A quick double press of back returns result code -300 instead.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.lzy.imagepicker.ImagePicker;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.exception.FaceException;
import com.ixlafen.beian.app.model.LivenessVsIdcardResult;
import com.ixlafen.beian.app.util.APIService;
import com.ixlafen.beian.app.util.Base64Util;
import com.ixlafen.beian.app.util.BitmapUtils;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.OnResultListener;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.Power;
import com.ixlafen.beian.app.util.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传自拍照页面
 */

public class Update_checkActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_haderview_left;
    private TextView tv_headerview_title;
    private ImageView image_phone;
    private Button submit_btn;
    private Button again_btn;
    private Bitmap img_bitmap;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches on this
     * same value.
     */
    private int MY_PERMISSIONS_REQUEST_STORAGE = 7;
    /**
     * Set to filePath after each successful capture.
     */
    private String path = "";//拍照保存图片的绝对路径
    private Dialog dialog;
    private List<Map<String, String>> list = new ArrayList<>();

    private String name = "";
    /**
     * Filled from the "zjlx" extra, which defaults to 2 when absent, and later sent unchanged to
     * the log endpoint.
     */
    private int zjlx;
    private String zjhm = "";
    private String issuccess;
    private String state;
    private String picture;
    /**
     * Target file of the most recent camera launch. It is written before the camera opens and read
     * back in onActivityResult, so it must survive the activity being recreated meanwhile.
     */
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture target saved in onSaveInstanceState, so a result arriving after
        // recreation still finds its file.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
        }
        setContentView(R.layout.activity_update_check);
        initView();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机打开时本页可能被系统回收，回来时按原路径读取照片
        outState.putString("filePath", filePath);
    }

    private void initView() {
        ll_haderview_left = (LinearLayout) findViewById(R.id.ll_haderview_left);
        tv_headerview_title = (TextView) findViewById(R.id.tv_headerview_title);
        image_phone = (ImageView) findViewById(R.id.image_phone);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        again_btn = (Button) findViewById(R.id.again_btn);
        // The header back control is hidden, so leaving the screen goes only through the double
        // back press in exit().
        ll_haderview_left.setVisibility(View.GONE);
        submit_btn.setOnClickListener(this);
        again_btn.setOnClickListener(this);
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        zjlx = intent.getIntExtra("zjlx", 2);
        zjhm = intent.getStringExtra("zjhm");
        issuccess = intent.getStringExtra("issuccess");
        state = intent.getStringExtra("state");
        picture = intent.getStringExtra("picture");
        // With name "A" the title reads "请上传A的个人自拍照". A null or empty name falls back to the
        // generic responsible-person title.
        tv_headerview_title.setText(name != null && !"".equals(name) ? "请上传" + name + "的个人自拍照" : "请上传负责人自拍照");
        // The optional "bitmapurl" preview is only drawn by Glide and never sets img_bitmap, so
        // submitting still requires a fresh capture.
        String strpath = intent.getStringExtra("bitmapurl");
        if (strpath != null && !strpath.equals("")) {
            Glide
                    .with(this)
                    .load(strpath)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .crossFade()
                    .into(image_phone);
        }
        image_phone.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_phone:
                // Storage permission is checked first. When it is missing, the request is made and
                // nothing else happens, so the user must tap again after granting it. The camera
                // opens only when Power.getCameraPower returns true.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                } else {
                    if (Power.getCameraPower(this)) {
                        takePhoto(3);
                    }
                }
                break;
            case R.id.submit_btn:
                UpdataImg();
                break;
            // Same gate as the image tap, so retaking a photo follows the identical permission
            // path.
            case R.id.again_btn:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                } else {
                    if (Power.getCameraPower(this)) {
                        takePhoto(3);
                    }
                }
                break;
        }
    }

    /**
     * 拍照
     */
    private void takePhoto(int requestCode) {
        try {
            // A millisecond timestamp gives each capture its own file, of the form
            // IMG_<millis>.jpg.
            String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
            File f = new File(Environment.getExternalStorageDirectory()
                    + "/beian/myImage/");
            // The mkdirs result is ignored; an existing directory is fine, and a failure surfaces
            // later when the camera or decoder cannot use the path.
            f.mkdirs();
            filePath = Environment.getExternalStorageDirectory()
                    + "/beian/myImage/" + fileName;

            File outputfile = new File(filePath);
            Uri imageuri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //完整的包名+".fileprovider"需要跟清单文件里面的provider标签一致
                imageuri = FileProvider.getUriForFile(this, "com.ixlafen.beian.app.fileprovider", outputfile);
            } else {
                imageuri = Uri.fromFile(outputfile);
            }
            Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT set, the camera writes the full image to the file, which is why
            // onActivityResult reads filePath and ignores the returned intent.
            in1.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
            startActivityForResult(in1, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches takePhoto(3). A cancelled capture leaves img_bitmap holding the
        // previous photo, even though filePath already names the new, unwritten file.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            try {
                path = filePath;
                // img_bitmap is what UpdataImg later Base64-encodes, so this decode decides what
                // gets verified. The preview below is loaded separately from the same path.
                img_bitmap = BitmapUtils.getImage(filePath);
                ImagePicker.getInstance().getImageLoader().displayImage(this, filePath, image_phone, 0, 0);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            // Granting only shows a toast; the camera is not opened until the user taps again.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "已获取权限", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "请开启相关权限", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes fall through to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 上传图片
     */
    private void UpdataImg() {
        list.clear();
        // The loading dialog cannot be cancelled, so the screen stays blocked until a callback in
        // faceMatch or LogRecord dismisses it.
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        dialog.show();
        dialog.setCancelable(false);
        if (img_bitmap != null) {
            // Submit is disabled while a check is in flight, so a second tap cannot send a
            // duplicate request. The failure branches below turn it back on.
            submit_btn.setEnabled(false);
            faceMatch(Base64Util.bitmapToBase64(img_bitmap));
        } else {
            Toasts(getResources().getString(R.string.heyan_card));
            dialog.dismiss();
        }
    }

    /**
     * 核验自拍照
     */
    public void faceMatch(final String selfiePhoto) {
        // picture is the reference image from the "picture" extra; selfiePhoto is the Base64 of
        // img_bitmap.
        APIService.getInstance().faceMatch(picture,
                selfiePhoto,
                new OnResultListener<LivenessVsIdcardResult>() {
                    @Override
                    public void onResult(LivenessVsIdcardResult json) {
                        if (json == null) return;
                        JSONObject jsonRes = null;
                        try {
                            jsonRes = new JSONObject(json.getJsonRes());
                            int error_code = jsonRes.getInt("error_code");
                            // error_code 0 means the comparison ran. Any other value is turned
                            // into a message by errorMess and shown, and the user can submit
                            // again.
                            if (error_code == 0) {
                                String resultquery = jsonRes.getString("result");
                                JSONObject jsonresult = new JSONObject(resultquery);
                                double score = jsonresult.getDouble("score");
                                // The threshold is inclusive: a score of 75 or 82.5 moves on to
                                // the log request, while 74.9 shows the failure dialog with that
                                // score and re-enables submit.
                                if (score >= 75) {
                                    // The dialog stays open on this path, and LogRecord's
                                    // callbacks dismiss it.
                                    LogRecord(name, zjlx, zjhm, 2, "信息核验上传自拍照", selfiePhoto);
                                } else {
                                    alertFaceMatchFail(score);
                                    submit_btn.setEnabled(true);
                                    dialog.dismiss();
                                }
                            } else {
                                dialog.dismiss();
                                submit_btn.setEnabled(true);
                                alert(errorMess(error_code));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            submit_btn.setEnabled(true);
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(FaceException error) {
                        // A transport or service failure is mapped through errorMess by its error
                        // code, then the UI is unlocked.
                        alert(errorMess(error.getErrorCode()));
                        submit_btn.setEnabled(true);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 记录操作日志接口
     */
    public void LogRecord(String name, int zjlx, String zjhm, int step, String reason, String selfiePhoto) {
        Map<String, Object> params = new HashMap<>();
        try {
            // The name is URL-encoded as UTF-8 before it goes into the JSON, with null sent as an
            // empty string. For example, a space becomes "+" and non-ASCII characters become
            // percent escapes.
            name = URLEncoder.encode(name == null ? "" : name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("name", name);
        params.put("zjlx", zjlx);
        params.put("zjhm", zjhm);
        params.put("step", step);
        try {
            // The fixed reason text is URL-encoded the same way and sent under the key "result".
            reason = URLEncoder.encode(reason, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("result", reason);
        params.put("phone", 1);
        params.put("picture", selfiePhoto);
        Map<String, Object> encryption = new HashMap<>();
        // The full parameter map is serialised to JSON, passed through PlusCut.getInstance().plus,
        // and sent as the single "message" field of the request body.
        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, NetworkUtil.LOGRECORD_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (null != response) {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                // Double quotes are stripped before PlusCut.cut reverses the body
                                // transform. The decoded text is only logged; success is decided
                                // by code alone.
                                message = message.replaceAll("\"", "");
                                message = PlusCut.getInstance().cut(message);
                                Log.v("记录操作日志", message);
                                // The caller receives the selfie Base64 together with the
                                // issuccess and state values it passed in, so it can resume its
                                // own flow.
                                if (code == 0) {
                                    Intent intent = new Intent();
                                    intent.putExtra("selfiePhoto", selfiePhoto);
                                    intent.putExtra("issuccess", issuccess);
                                    intent.putExtra("state", state);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    submit_btn.setEnabled(true);
                                    alert("上传失败，请重试！");
                                }
                            } else {
                                submit_btn.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            submit_btn.setEnabled(true);
                        }
                        // This runs after every branch of onResponse, including the JSON-error
                        // branch, so the dialog cannot stay open once a response arrives.
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                submit_btn.setEnabled(true);
                ToastUtil.showLong(Update_checkActivity.this, "请检查网络");
            }
        });
        // A 30000 ms timeout with 0 retries means Volley never resends this POST on its own.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * The flag is static, so it is shared by every instance of this activity. It is cleared by
     * mHandler 2000 ms after the first back press.
     */
    private static boolean isExit = false;
    /**
     * Created without an explicit Looper, this Handler runs on the thread that builds the
     * activity, so handleMessage resets the flag there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super.onKeyDown; exit() alone decides whether the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // The first press shows a hint and arms the flag for 2000 ms. A second press inside that
        // window finishes with -300, a code the caller can tell apart from RESULT_OK (-1) and
        // RESULT_CANCELED (0).
        if (!isExit) {
            isExit = true;
            ToastUtil.showLong(this, "再按一次退出本次核验");
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent();
            setResult(-300, intent);
            finish();
        }
    }
}
