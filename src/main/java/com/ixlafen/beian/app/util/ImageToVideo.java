/*
 * Builds MP4 videos from bitmaps and sends a recorded video, with identity fields, to a server. An
 * instance opens one new MP4 in Constants.FILE_FOLDER when it is constructed; addImg appends
 * frames and finish closes the file. The static path is separate. startService hands the same six
 * values to VideoService. img2Video encodes every image in a folder into a new MP4, deletes the
 * picture folder, reads the video back as Base64 and passes it to LogRecord. LogRecord deletes the
 * video folder and queues a single-attempt Volley POST, whose reply is only logged.
 */
package com.ixlafen.beian.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.idl.face.platform.ui.utils.BitmapUtil;
import com.baidu.idl.face.platform.ui.utils.Constants;
import com.baidu.idl.face.platform.ui.utils.SequenceEncoderMp4;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.service.VideoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 图片转视频
 */
public class ImageToVideo
{

    /**
     * Stays null if file setup in the constructor threw, and then addImg and finish quietly do
     * nothing.
     */
    SequenceEncoderMp4 se = null;

    public ImageToVideo()
    {
        try
        {
            // The folder may need recreating because LogRecord's deletefile call removes the
            // folder itself once it has emptied it.
            File outPath = new File(Constants.FILE_FOLDER);
            if (!outPath.exists())
            {
                outPath.mkdirs();
            }
            // The file is named by the millisecond clock, so each new instance writes a fresh
            // file.
            File out = new File(Constants.FILE_FOLDER, System.currentTimeMillis() + ".mp4");
            se = new SequenceEncoderMp4(out);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Frames appear in the video in call order and have to be added before finish.
     */
    public void addImg(Bitmap bitmap)
    {
        try
        {
            if (se != null)
            {
                se.encodeImage(bitmap);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Call this once, after the last addImg. Errors are only printed, so callers never learn of a
     * failure.
     */
    public void finish()
    {
        try
        {
            if (se != null)
            {
                se.finish();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts VideoService with img2Video's six parameters stored as extras under their parameter
     * names. Nothing is encoded or uploaded here.
     */
    public static void startService(Context mContext, String username, int idType, String idnumber, int step, String reason, String imgPath)
    {
        Intent intentService = new Intent(mContext, VideoService.class);
        intentService.putExtra("username", username);
        intentService.putExtra("idType", idType);
        intentService.putExtra("idnumber", idnumber);
        intentService.putExtra("step", step);
        intentService.putExtra("reason", reason);
        intentService.putExtra("imgPath", imgPath);
        intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startService(intentService);
    }

    /**
     * 本地图片转换成视频，并上传到服务器
     *
     * @param username 姓名
     * @param idType   证件类型
     * @param idnumber 证件号码
     * @param step     步骤
     * @param reason   识别结果
     * @param imgPath  当前文件夹地址
     */
    public static void img2Video(String username, int idType, String idnumber, int step, String reason, String imgPath)
    {
        SequenceEncoderMp4 sequenceEncoder;
        try
        {
            Log.e("performJcodec: ", "执行开始");
            // imgPath is treated as a directory whose files are all frames. listFiles gives no
            // guaranteed order, so the frame order follows what the file system reports.
            File file = new File(imgPath);
            Log.e("file", file.getAbsolutePath());
            File outPath = new File(Constants.FILE_FOLDER);
            if (!outPath.exists())
            {
                outPath.mkdirs();
            }
            // The path is kept as a string because the same path is read back below to produce the
            // Base64 upload.
            String videoPath = Constants.FILE_FOLDER + "/" + System.currentTimeMillis() + ".mp4";
            File out = new File(videoPath);

            sequenceEncoder = new SequenceEncoderMp4(out);
            //对文件夹内的文件遍历
            File files[] = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                // A missing file ends the loop instead of being skipped, so any later frames are
                // dropped too.
                if (!files[i].exists())
                    break;
                //压缩图片大小
                Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFile(files[i].getAbsolutePath(), 480, 320);
                //旋转图片角度
                bitmap = BitmapUtils.rotateBitmapByDegree(bitmap, BitmapUtils.getBitmapDegree(files[i].getAbsolutePath()));
                // Before this call, the bitmap has been decoded through the sampled decoder with
                // bounds 480 and 320, then turned by the angle BitmapUtils reads for that file.
                sequenceEncoder.encodeImage(bitmap);
                Log.e("performJcodec: ", "执行到的图片是 " + i);
            }

            // finish has to come before VideoToBase64 so that the bytes read back are the complete
            // file.
            sequenceEncoder.finish();
            Log.e("performJcodec: ", "执行完成");

            // Source pictures are deleted only after encoding succeeds. An IOException before this
            // point jumps to the catch, keeps them, and sends nothing.
            deletefile(Constants.FILE_PICTRUES_FLODER);
            // The video is read into memory at this point because LogRecord deletes
            // Constants.FILE_FOLDER, which holds the MP4, before building the request.
            String video = VideoToBase64(videoPath);
            LogRecord(username, idType, idnumber, step, reason, video, NetworkUtil.LOGRECORD_URL);
        } catch (IOException e)
        {
            // Only IOException is caught here; it is logged and no record is sent.
            Log.e("performJcodec: ", "执行异常 " + e.toString());
        }
    }

    /**
     * 记录操作日志
     */
    public static void LogRecord(String name, int zjlx, String zjhm, int step, String reason, String video, String url)
    {
        //删除视频文件
        deletefile(Constants.FILE_FOLDER);
        // The video folder has just been removed, so the video must arrive as the Base64 string in
        // video, not as a path.
        Map<String, Object> params = new HashMap<>();
        try
        {
            // name and reason are URL-encoded as UTF-8 inside the JSON, and the raw value stays if
            // encoding throws. zjhm is sent as given.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        params.put("name", name);
        params.put("zjlx", zjlx);
        params.put("zjhm", zjhm);
        params.put("step", step);
        try
        {
            reason = URLEncoder.encode(reason, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        params.put("result", reason);
        // phone is the constant 1 on every record.
        params.put("phone", 1);
        params.put("video", video);
        Map<String, Object> encryption = new HashMap<>();
        JSONObject jsonO = new JSONObject(params);
        // The whole parameter JSON goes through PlusCut.plus and is sent as the single field
        // message, so the body holds only that wrapper.
        String message = PlusCut.getInstance().plus(jsonO.toString());
        encryption.put("message", message);
        final JSONObject jsonObject = new JSONObject(encryption);
        Log.e("LogRecord result", jsonObject.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.e("LogRecord result", response.toString());
                if (response != null)
                {
                    try
                    {
                        // The value of code is discarded. If code is missing or not an integer,
                        // JSONException skips the handling of message.
                        response.getInt("code");
                        String encryptedData = response.getString("message");
                        // Double quotes are stripped before PlusCut.cut is applied, and the result
                        // is only logged.
                        encryptedData = encryptedData.replaceAll("\"", "");
                        encryptedData = PlusCut.getInstance().cut(encryptedData);
                        Log.e("记录操作日志", encryptedData);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("LogRecord error", error.toString());
            }
        });
        // A 30-second timeout with zero retries allows exactly one attempt, and a timeout only
        // reaches onErrorResponse as a log line.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,//超时时间
                0,//不重试
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // The request goes on the app-wide Volley queue, so LogRecord returns before any reply and
        // the results arrive only through the listeners.
        Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Recursively deletes the files and subfolders under delpath, then delpath itself. The final
     * delete on a directory works because its contents were removed first, and on a missing path
     * it just returns false.
     */
    private static void deletefile(String delpath)
    {
        if (delpath.endsWith(File.separator))
        {
            delpath = delpath + File.separator;
        }
        File file = new File(delpath);
        if (file.exists() || file.isDirectory())
        {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    File myFile = new File(files[i].getAbsolutePath());
                    if (myFile.isFile())
                    {
                        if (myFile.exists())
                        {
                            myFile.delete();
                        }
                    }
                } else
                    deletefile(files[i].getAbsolutePath());
            }

        }
        file.delete();
    }

    /**
     * @param path 视频所在路径
     * @return 视频Base64编码
     */
    public static String VideoToBase64(String path)
    {
        // Returns null for a null or empty path, and also when opening or reading fails, so
        // callers get null rather than an exception.
        if (TextUtils.isEmpty(path))
        {
            return null;
        }
        String result = null;
        InputStream is = null;
        try
        {
            is = new FileInputStream(path);
            // For a file stream, available() reports the bytes remaining, which sizes the buffer
            // to the whole file before the single read.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            // Base64.DEFAULT breaks the output into lines of 76 characters. A 3,000-byte file
            // gives 4,000 characters plus one newline per line.
            result = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
