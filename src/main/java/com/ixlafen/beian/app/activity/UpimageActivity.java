/*
 * Lets the user photograph the front and back of an ID card, then uploads both images as Base64
 * inside an encoded JSON body. Tapping either image checks storage permission and
 * Power.getCameraPower, then launches the camera with request code 1 (front) or 2 (back), writing
 * to the path kept in filePath. onActivityResult copies that path into zhengimgUrl or fanimgUrl
 * and decodes the bitmap. The upload button requires both paths, shows a loading dialog and calls
 * identity() when the "ly" extra is "0", otherwise UpdataImg(); paths survive recreation through
 * onSaveInstanceState and onCreate.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.Base64Util;
import com.ixlafen.beian.app.util.BitmapUtils;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.Power;
import com.ixlafen.beian.app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpimageActivity extends BaseActivity implements View.OnClickListener {

    public static final int IMAGE_ITEM_ADD = -1;
    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_PREVIEW = 101;

    private Button upimage_btn_up;
    private Button upimage_btn_cxpz;
    private ImageView upimage_iv_zheng; // 正面
    private ImageView upimage_iv_fan; // 反面
    private TextView tishi; // 提示


    // 自定义填充的view
    private View view;

    private Dialog diagramDialog = null;
    private Button roger_btn;
    /**
     * Decoded photos that are Base64-encoded for upload; each is set together with its matching
     * path in onActivityResult or on restore.
     */
    private Bitmap zhengimg_bitmap;
    private Bitmap fanimg_bitmap;
    /**
     * Target path of the latest camera launch; onActivityResult reads this field instead of the
     * returned intent, so it must be set before the camera starts, and it is saved across
     * recreation.
     */
    private String filePath;

    // 自定义对话框
    private Dialog dialog;

    private String imagesurl = "";

    private String images2url = "";


    // 存放图片的集合
    private List<Map<String, String>> listupdataimg = new ArrayList<>();


    /**
     * Local paths of the captured front and back photos; they stay empty until a capture returns
     * RESULT_OK, and the upload button refuses to send unless both are non-empty.
     */
    private String zhengimgUrl = "";
    private String fanimgUrl = "";

    /**
     * Sent with every image in the UpdataImg payload, together with fjyt from the intent.
     */
    private String keyid = "";


    /**
     * Requested together at startup with request code 1, which onRequestPermissionsResult does not
     * handle, so that result goes straight to super.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
            .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Used for the storage request made when an image is tapped without WRITE_EXTERNAL_STORAGE.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upimage);
        where = getIntent().getStringExtra("where");


        // Views and intent extras must be read before the restore below, because the restore sets
        // bitmaps on upimage_iv_zheng and upimage_iv_fan.
        InitView(); // 初始化控件
        // Re-decodes each non-empty saved path so the previews reappear; filePath is restored so
        // that a camera result arriving after recreation still finds its file.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
            zhengimgUrl = savedInstanceState.getString("zhengimgUrl");
            fanimgUrl = savedInstanceState.getString("fanimgUrl");
            if (!TextUtils.isEmpty(zhengimgUrl)) {
                zhengimg_bitmap = BitmapUtils.getImage(zhengimgUrl);
                upimage_iv_zheng.setImageBitmap(zhengimg_bitmap);
            }
            if (!TextUtils.isEmpty(fanimgUrl)) {
                fanimg_bitmap = BitmapUtils.getImage(fanimgUrl);
                upimage_iv_fan.setImageBitmap(fanimg_bitmap);
            }
        }
        
        SetView(); // 初始化数据

        // With storage permission already granted, the version check runs at once; otherwise only
        // the permission request is made and this method does not start the check.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            CheckVersionInfoTask task = new CheckVersionInfoTask(UpimageActivity.this,false);
            task.execute();
        } else {

            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机打开时本页可能被系统回收，回来时按原路径读取照片
        outState.putString("filePath", filePath);
        // These keys must match the ones read back in onCreate.
        outState.putString("zhengimgUrl", zhengimgUrl);
        outState.putString("fanimgUrl", fanimgUrl);
    }

    /**
     * 初始化数据
     */
    private void SetView() {

        // 设置标题

        setHeaderTitle(view, "身份证拍照");

        // Dialog sized to 80% of the width and 60% of the height reported by getPhoneInfo.
        diagramDialog = DetailsDialog.AddDialog(this, R.layout.headerview_diagram, getPhoneInfo(WIDTH) * 0.8, getPhoneInfo(HEIGHT) * 0.6);
        roger_btn = (Button) diagramDialog.findViewById(R.id.roger_btn);

        upimage_iv_zheng.setOnClickListener(this);
        upimage_iv_fan.setOnClickListener(this);
        upimage_btn_up.setOnClickListener(this);
        upimage_btn_cxpz.setOnClickListener(this);

        roger_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                diagramDialog.dismiss();
            }
        });
        // With cancel turned off, the back key and outside touches cannot close it, so roger_btn's
        // listener is how it is dismissed here.
        diagramDialog.setCancelable(false);

    }

    private String ly;
    private String where;
    private String fjyt = "", fjlxzheng = "", fjlxfan = "";

    /**
     * 初始化控件
     */
    private void InitView() {
        view = findViewById(R.id.headerview);
        upimage_iv_zheng = (ImageView) findViewById(R.id.upimage_iv_zheng);

        upimage_iv_fan = (ImageView) findViewById(R.id.upimage_iv_fan);
        upimage_btn_up = (Button) findViewById(R.id.upimage_btn_up);
        upimage_btn_cxpz = (Button) findViewById(R.id.upimage_btn_cxpz);
        tishi = (TextView) findViewById(R.id.tishi);


        // ly selects the upload path: "0" goes to identity, any other value to UpdataImg.
        ly = getIntent().getStringExtra("ly");
        Intent intent = getIntent();
        keyid = intent.getStringExtra("keyid");
        fjyt = intent.getStringExtra("fjyt");
        fjlxzheng = intent.getStringExtra("fjlxzheng");
        fjlxfan = intent.getStringExtra("fjlxfan");
        //反面
        String fanpath = intent.getStringExtra("reverseimgUrl");
        // Loads an existing image by URL for display only; zhengimgUrl and fanimgUrl stay empty,
        // so the user must still photograph both sides before uploading.
        if (fanpath != null && !fanpath.equals("")) {
            Glide.with(this).load(fanpath).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).crossFade().into(upimage_iv_fan);
        }
        //正面
        String zhengpath = intent.getStringExtra("positiveimgUrl");
        if (zhengpath != null && !zhengpath.equals("")) {
            Glide.with(this).load(zhengpath).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).crossFade().into(upimage_iv_zheng);
        }

    }
    //..............................................控件事件处理................................................//

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upimage_iv_zheng:
                // Without WRITE_EXTERNAL_STORAGE the tap only asks for it, and the user has to tap
                // again after granting to open the camera.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    // Request code 1 marks the front; onActivityResult maps 1 to the front and 2
                    // to the back.
                    if (Power.getCameraPower(UpimageActivity.this)) {
                        takePhoto(1);
                    }
                }
                break;
            case R.id.upimage_iv_fan:   // 反面
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    if (Power.getCameraPower(UpimageActivity.this)) {
                        takePhoto(2);
                    }
                }
                break;
            case R.id.upimage_btn_up:  //  上传
                // Checks run in the order both missing, back missing, front missing, so the
                // message names exactly what is absent.
                if (TextUtils.isEmpty(zhengimgUrl) && TextUtils.isEmpty(fanimgUrl)) {

                    ToastUtil.showLong(UpimageActivity.this, "请上传身份正反面");
                } else if (TextUtils.isEmpty(fanimgUrl)) {
                    ToastUtil.showLong(UpimageActivity.this, "请上传身份证背面");
                } else if (TextUtils.isEmpty(zhengimgUrl)) {
                    ToastUtil.showLong(UpimageActivity.this, "请上传身份证正面");
                } else {
                    // 加载对话框
                    dialog = DetailsDialog.AddDialog(UpimageActivity.this, "加载中", R.layout.loading_layout);
                    dialog.show();
                    dialog.setCancelable(false);
                    // Each upload method dismisses the loading dialog when its request finishes;
                    // UpdataImg also dismisses it when a bitmap is missing.
                    if (ly.equals("0")) {
                        // 实名认证上传
                        identity();
                    } else {
                        //实人认证上传
                        UpdataImg();
                    }
                }
                break;
            case R.id.upimage_btn_cxpz:  // 重新拍照
                // Only a hint: this button takes no photo, and retaking happens by tapping an
                // image.
                if (!TextUtils.isEmpty(zhengimgUrl) && !TextUtils.isEmpty(fanimgUrl)) {
                    ToastUtil.showLong(UpimageActivity.this, "请点击图片重新拍摄");
                } else {
                    ToastUtil.showLong(UpimageActivity.this, "请上传有效的二代身份证");
                }
                break;
        }
    }


    /**
     * 调用相机拍照
     *
     * @param requestcode 标识
     */
    private void takePhoto(int requestcode) { // 1和2
        try {
            Uri imageuri=null;
            // A timestamped name keeps each capture in its own file, so a retake does not
            // overwrite an earlier one.
            String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";

            File f = new File(Environment.getExternalStorageDirectory() + "/beian/myImage/");
            if (!f.exists()) {
                f.mkdirs();
            }
            // filePath and outputfile name the same file; filePath is what onActivityResult later
            // decodes.
            filePath = Environment.getExternalStorageDirectory() + "/beian/myImage/" + fileName;
            File outputfile = new File(f, fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageuri = FileProvider.getUriForFile(UpimageActivity.this, "com.ixlafen.beian.app.fileprovider", outputfile);
            }else{
                imageuri = Uri.fromFile(outputfile);
            }
            Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            in1.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
            UpimageActivity.this.startActivityForResult(in1, requestcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 实名认证上传
    private List<Map<String, String>> list;

    /**
     * Builds a list of two maps {userid, fjlx, picture}, with fjlx "1" for the front and "0" for
     * the back. Gson turns the list into a JSON array string stored under "name". That object's
     * string goes through PlusCut.plus and is posted as {"message": ...} to
     * UPLOADAUTHENTICATION_URL.
     */
    private void identity() {
        // Disabled to block a second submission while the request is in flight; both callbacks
        // enable it again.
        upimage_btn_up.setEnabled(false);
        Map<String, String> params = new HashMap<String, String>();
        // A fresh list on each call, so a repeated upload sends exactly two entries.
        list = new ArrayList<>();
        // 添加正面
        addAll(Myapp.sharedPreferences.getString("userid", ""), "1", Base64Util.bitmapToBase64(zhengimg_bitmap));
        //添加反面
        addAll(Myapp.sharedPreferences.getString("userid", ""), "0", Base64Util.bitmapToBase64(fanimg_bitmap));
        // 把对象转化成json字符串发送到后台服务器
        Gson gson = new Gson();//创建解析对象
        params.put("name", gson.toJson(list));
        Map<String, Object> encryption = new HashMap<String, Object>();

        JSONObject jsonO = new JSONObject(params);
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.UPLOADAUTHENTICATION_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                upimage_btn_up.setEnabled(true);
                if (response != null) {
                    try {
                        int code = response.getInt("code");

                        // Code 0 means success. The message has its double quotes removed, goes
                        // through PlusCut.cut and is parsed for name, sex, zjhm and smstate; a
                        // missing key throws JSONException, which is caught below.
                        if (code == 0) {
                            String message = response.getString("message");
                            message = message.replaceAll("\"", "");
                            //解密
                            message = PlusCut.getInstance().cut(message);
                            JSONObject object = new JSONObject(message);
                            String name = object.getString("name");
                            String sex = object.getString("sex");
                            String zjhm = object.getString("zjhm");
                            String smstate = object.getString("smstate");
                            // When opened with where "fmy", the result goes back to the caller
                            // instead of moving to another screen.
                            if (!TextUtils.isEmpty(where) && where.equals("fmy")) {


                                Intent in = new Intent();
                                in.putExtra("name", name);
                                in.putExtra("sex", sex);
                                in.putExtra("idnumber", zjhm);

                                // The caller reads name, sex and idnumber from the intent.
                                setResult(RESULT_OK, in);
                                finish();
                            } else {        
                                // smstate "1" opens InfoActivity and stores state "1"; any other
                                // non-empty value opens IndexActivity and stores state "2". An
                                // empty smstate opens nothing, so the page stays open after the
                                // dialog closes.
                                if (!TextUtils.isEmpty(smstate)) {
                                    if ("1".equals(smstate)) {
                                        Intent i = new Intent(UpimageActivity.this, InfoActivity.class);        // 进入info界面
                                        i.putExtra("name", name);
                                        i.putExtra("sex", sex);
                                        i.putExtra("idnumber", zjhm);

                                        Myapp.sharedPreferences.edit().putString("state","1").apply();

                                        startActivity(i);
                                        finish();
                                        InfoActivity.instance.finish();
                                    } else {
                                        Intent i = new Intent(UpimageActivity.this, IndexActivity.class);        // 进入index界面
                                        i.putExtra("name", name);
                                        i.putExtra("sex", sex);
                                        i.putExtra("idnumber", zjhm);
                                        i.putExtra("smstate", smstate);

                                        Myapp.sharedPreferences.edit().putString("state","2").apply();

                                        startActivity(i);
                                        finish();
                                        InfoActivity.instance.finish();
                                    }
                                }
                            }
                        } else {

                            // For a non-zero code, the message goes through cut without quote
                            // stripping, unlike in UpdataImg, and is shown with alert.
                            alert(PlusCut.getInstance().cut(response.getString("message")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();

                    }
                }

                // Runs for every response, including a null one and after a JSONException, so the
                // loading dialog does not stay up once a reply arrives.
                dialog.dismiss();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                upimage_btn_up.setEnabled(true);
                dialog.dismiss();
                ToastUtil.showLong(UpimageActivity.this, "请检查网络");
            }

        });
        // 设置超时时间
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,// 不重试
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued with a 30-second timeout and zero retries, so a slow server gets one attempt
        // before the error listener runs.
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Appends to list, so identity must create list before calling this.
     */
    private void addAll(String userid, String fjlx, String picture) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", userid);
        map.put("fjlx", fjlx);
        map.put("picture", picture);
        list.add(map);
    }

    /**
     * Same shape as addAll plus fjyt and keyid. It appends to listupdataimg, which UpdataImg
     * clears before each build.
     */
    private void addAllimg(String userid, String fjyt, String fjlx, String keyid, String pic) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", userid);
        map.put("fjyt", fjyt);
        map.put("fjlx", fjlx);
        map.put("keyid", keyid);
        map.put("picture", pic);
        listupdataimg.add(map);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // 摄像头权限申请
                try {
                    // Checks the first and last grant entries; for the one-permission request made
                    // on image taps these are the same entry. The toast only reports the outcome,
                    // and the camera is not opened here.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {// 用户授予权限
                        Toast.makeText(this, "已获取权限", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(this, "请开启相关权限", Toast.LENGTH_SHORT).show();
                    }
                    // The return skips super for this code; other codes, including 1 from
                    // onCreate, reach super.
                    return;

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture changes nothing, keeping the earlier image and path for
        // that side.
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    case 1:
                        // Because EXTRA_OUTPUT makes the camera write to filePath, the photo is
                        // decoded from that path, and the returned intent's data is not used.
                        zhengimgUrl = filePath;
                        zhengimg_bitmap = BitmapUtils.getImage(filePath); // 得到bitmap图片
                        upimage_iv_zheng.setImageBitmap(zhengimg_bitmap);
                        break;
                    case 2:
                        fanimgUrl = filePath;
                        fanimg_bitmap = BitmapUtils.getImage(filePath);
                        upimage_iv_fan.setImageBitmap(fanimg_bitmap);
                        break;
                }
                // The hint text switches to "预览" once both sides are captured.
                if (!TextUtils.isEmpty(zhengimgUrl) && !TextUtils.isEmpty(fanimgUrl)) {
                    tishi.setText("预览");
                }
            } catch (Exception e) {
                // Any exception is shown to the user as a toast carrying its message.
                ToastUtil.showLong(getApplicationContext(), e.getMessage());
                e.printStackTrace();
            }
        }
    }


    // 实人认证上传
    private void UpdataImg() {
        // Cleared so that repeated taps do not accumulate entries from earlier attempts.
        listupdataimg.clear();
        // 添加正面
        if (zhengimg_bitmap == null) {
            Toasts(getResources().getString(R.string.zheng_card));
            dialog.dismiss();

            return;
        }
        addAllimg(Myapp.sharedPreferences.getString("userid", ""), fjyt, "1", keyid, Base64Util.bitmapToBase64(zhengimg_bitmap));

        //添加反面
        if (fanimg_bitmap == null) {
            Toasts(getResources().getString(R.string.fan_card));
            dialog.dismiss();
            return;
        } else {
            addAllimg(Myapp.sharedPreferences.getString("userid", ""), fjyt, "0", keyid, Base64Util.bitmapToBase64(fanimg_bitmap));
        }
        // Disabled only after both images are added, so an early return leaves it enabled.
        upimage_btn_up.setEnabled(false);
        Map<String, String> map = new HashMap<String, String>();
        Gson gson = new Gson();//创建解析对象
        // The payload is a JSON array of two maps {userid, fjyt, fjlx, keyid, picture} stored
        // under "name". It then goes through PlusCut.plus and is posted as {"message": ...} to
        // UPLOAD_URL.
        map.put("name", gson.toJson(listupdataimg));
        JSONObject jsonO = new JSONObject(map);
        Log.i("xxxxxxxx", "images: " + listupdataimg.size());
        Map<String, Object> encryption = new HashMap<String, Object>();

        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        JSONObject jsonObject = new JSONObject(encryption);
        // 把对象转化成json字符串发送到后台服务器
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.UPLOAD_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                upimage_btn_up.setEnabled(true);
                try {
                    Log.e("----", "----" + response);
                    int code = response.getInt("code");

                    // On success, the local photo paths go back under the "ben" keys along with
                    // name, and zjhm is returned as idnumber before the activity finishes.
                    if (code == 0) {
                        String message = response.getString("message").replaceAll("\"", "");
                        message = PlusCut.getInstance().cut(message);
                        JSONObject jsonObject1 = new JSONObject(message);

                        Intent intent = new Intent();
                        intent.putExtra("zhengimgUrlben", zhengimgUrl);
                        intent.putExtra("fanimgUrlben", fanimgUrl);

                        intent.putExtra("name", jsonObject1.getString("name"));
                        intent.putExtra("idnumber", jsonObject1.getString("zjhm"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Quotes are stripped before cut here, as in the success branch.
                        alert(PlusCut.getInstance().cut(response.getString("message").replaceAll("\"", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, a server error or a caught JSONException, closing the
                // loading dialog in each case.
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure re-enables the button and shows the network_null string.
                upimage_btn_up.setEnabled(true);
                dialog.dismiss();
                Toasts(getResources().getString(R.string.network_null));
            }

        });
        // 设置超时时间
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,// 不重试
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Uses the same 30-second, no-retry policy as identity.
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }
}
