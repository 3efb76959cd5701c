package com.ixlafen.beian.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.baidu.idl.face.platform.ui.utils.Constants;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.exception.FaceException;
import com.ixlafen.beian.app.model.LivenessVsIdcardResult;
import com.ixlafen.beian.app.service.VideoService;
import com.ixlafen.beian.app.util.APIService;
import com.ixlafen.beian.app.util.Base64Util;
import com.ixlafen.beian.app.util.BitmapUtils;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.OnResultListener;
import com.ixlafen.beian.app.util.Power;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 人脸核验页面：拍摄人脸照，与手持证件照或幕布照比对；都没有时转到自拍照核验
 * 返回 state("2"通过) issuccess("0"通过) score errorCode contrastType
 */
public class FaceLivenessExpActivity extends BaseActivity {
    private static final int TAKE_FACE = 1;
    private static final int UPDATE_CHECK = 2;
    //人脸比对通过的相似度
    private static final double PASS_SCORE = 85;

    private String username;
    private int idType;
    private String idnumber;
    private String hylx;
    private String curtainPicture;
    private String handPhoto;
    private String filePath;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Absent names become "" because the operation log encodes them.
        username = intent.getStringExtra("username") == null ? "" : intent.getStringExtra("username");
        idnumber = intent.getStringExtra("idnumber") == null ? "" : intent.getStringExtra("idnumber");
        idType = intent.getIntExtra("idType", 2);
        hylx = intent.getStringExtra("hylx");
        curtainPicture = intent.getStringExtra("curtainPicture");
        handPhoto = intent.getStringExtra("handPhoto");
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
        } else if (Power.getCameraPower(this)) {
            takePhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机打开时本页可能被系统回收，回来时按原路径读取照片
        outState.putString("filePath", filePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Power.getCameraPower asks with request code 1.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * 拍照，保存到人脸图片文件夹
     */
    private void takePhoto() {
        try {
            File f = new File(Constants.FILE_PICTRUES_FLODER);
            f.mkdirs();
            filePath = Constants.FILE_PICTRUES_FLODER + "/IMG_" + System.currentTimeMillis() + ".jpg";
            File outputfile = new File(filePath);
            Uri imageuri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageuri = FileProvider.getUriForFile(this, "com.ixlafen.beian.app.fileprovider", outputfile);
            } else {
                imageuri = Uri.fromFile(outputfile);
            }
            Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            in1.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
            startActivityForResult(in1, TAKE_FACE);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_FACE) {
            if (resultCode != RESULT_OK) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            String face = Base64Util.bitmapToBase64(BitmapUtils.getImage(filePath));
            if (!TextUtils.isEmpty(handPhoto)) {
                faceMatch(handPhoto, face, 1);
            } else if (!TextUtils.isEmpty(curtainPicture)) {
                faceMatch(curtainPicture, face, 2);
            } else {
                //没有比对照片，上传自拍照核验
                Intent intent = new Intent(this, Update_checkActivity.class);
                intent.putExtra("name", username);
                intent.putExtra("zjlx", idType);
                intent.putExtra("zjhm", idnumber);
                intent.putExtra("picture", face);
                intent.putExtra("issuccess", "0");
                intent.putExtra("state", "2");
                startActivityForResult(intent, UPDATE_CHECK);
            }
        } else if (requestCode == UPDATE_CHECK) {
            if (resultCode == RESULT_OK) {
                String state = data.getStringExtra("state");
                over(state, data.getStringExtra("issuccess"), null, null, 0,
                        "2".equals(state) ? "人脸核验通过" : "人脸核验未通过");
            } else {
                // -300: 用户退出了本次核验
                VideoService.startService(this, username, idType, idnumber, step(), "退出核验", Constants.FILE_PICTRUES_FLODER);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * 人脸比对 contrastType 1手持证件照 2幕布照
     */
    private void faceMatch(String picture, String face, final int contrastType) {
        dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
        dialog.show();
        dialog.setCancelable(false);
        APIService.getInstance().faceMatch(picture, face, new OnResultListener<LivenessVsIdcardResult>() {
            @Override
            public void onResult(LivenessVsIdcardResult json) {
                try {
                    JSONObject jsonRes = new JSONObject(json.getJsonRes());
                    int error_code = jsonRes.getInt("error_code");
                    if (error_code == 0) {
                        double score = jsonRes.getJSONObject("result").getDouble("score");
                        if (score >= PASS_SCORE) {
                            over("2", "0", null, null, contrastType, "人脸核验通过");
                        } else {
                            over("1", "1", String.valueOf(score), null, contrastType, "人脸核验未通过,相似度" + score);
                        }
                    } else {
                        over("1", "1", null, errorMess(error_code), contrastType, errorMess(error_code));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    over("1", "1", null, errorMess(-2), contrastType, errorMess(-2));
                }
            }

            @Override
            public void onError(FaceException error) {
                over("1", "1", null, errorMess(error.getErrorCode()), contrastType, errorMess(error.getErrorCode()));
            }
        });
    }

    /**
     * 结果返回调用页面，并把本次图片转成视频记录操作日志
     */
    private void over(String state, String issuccess, String score, String errorCode, int contrastType, String reason) {
        if (dialog != null) {
            dialog.dismiss();
        }
        VideoService.startService(this, username, idType, idnumber, step(), reason, Constants.FILE_PICTRUES_FLODER);
        Intent intent = new Intent();
        intent.putExtra("state", state);
        intent.putExtra("issuccess", issuccess);
        intent.putExtra("score", score);
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("contrastType", contrastType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 日志步骤取核验类型hylx，没有时为3
     */
    private int step() {
        try {
            return Integer.parseInt(hylx);
        } catch (NumberFormatException e) {
            return 3;
        }
    }
}
