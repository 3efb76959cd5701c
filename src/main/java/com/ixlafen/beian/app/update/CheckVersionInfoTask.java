package com.ixlafen.beian.app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.ixlafen.beian.app.BuildConfig;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.util.NewCommomDialog;
import com.ixlafen.beian.app.util.ToastUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查版本更新. 更新文件(NetworkUtil.VERSION_INFO_URL)的格式:
 * {"versionCode":31,"versionName":"1.2.9","url":"http://.../beian.apk","updateMessage":"更新内容"}
 * versionCode 大于 BuildConfig.VERSION_CODE 时弹出更新框, 点"立即更新"把 url 的安装包下载到
 * 外部存储 Download/beian.apk, 再用 fileprovider 打开安装界面.
 * 已是最新或检查失败时, 只有 isAutoCheckVersion 为 true 才提示(调用处都传 false, 即启动时静默检查).
 */
public class CheckVersionInfoTask extends AsyncTask<Void, Void, JSONObject> {

    private Context mContext;
    private boolean isAutoCheckVersion;

    public CheckVersionInfoTask(Context context, boolean isAutoCheckVersion) {
        this.mContext = context;
        this.isAutoCheckVersion = isAutoCheckVersion;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(NetworkUtil.VERSION_INFO_URL).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new JSONObject(readAll(conn.getInputStream()).toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject info) {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (info == null) {
            if (isAutoCheckVersion) {
                ToastUtil.showShort(mContext, "检查更新失败");
            }
        } else if (info.optInt("versionCode") > BuildConfig.VERSION_CODE) {
            final String url = info.optString("url");
            NewCommomDialog dialog = new NewCommomDialog(mContext, R.style.dialog,
                    "发现新版本 " + info.optString("versionName"), info.optString("updateMessage"), "立即更新", "以后再说",
                    new NewCommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                download(url);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        } else if (isAutoCheckVersion) {
            ToastUtil.showShort(mContext, "已是最新版本");
        }
    }

    //后台下载安装包, 完成后在主线程打开安装界面
    private void download(final String url) {
        ToastUtil.showShort(mContext, "正在下载新版本...");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    final File apk = new File(dir, "beian.apk");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    FileOutputStream out = new FileOutputStream(apk);
                    readAll(conn.getInputStream()).writeTo(out);
                    out.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            install(apk);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShort(mContext, "下载失败");
                        }
                    });
                }
            }
        }).start();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, "com.ixlafen.beian.app.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    private static ByteArrayOutputStream readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        in.close();
        return bos;
    }
}
