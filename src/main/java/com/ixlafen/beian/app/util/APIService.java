package com.ixlafen.beian.app.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.exception.FaceException;
import com.ixlafen.beian.app.model.LivenessVsIdcardResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 人脸比对接口
 */
public class APIService {

    private static APIService instance;

    public static APIService getInstance() {
        if (instance == null) {
            instance = new APIService();
        }
        return instance;
    }

    /**
     * 两张Base64图片比对，结果在主线程回调
     */
    public void faceMatch(String image1, String image2, final OnResultListener<LivenessVsIdcardResult> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("image1", image1);
        params.put("image2", image2);
        final String body = new JSONObject(params).toString();
        final Parser<LivenessVsIdcardResult> parser = new Parser<LivenessVsIdcardResult>() {
            @Override
            public LivenessVsIdcardResult parse(String input) throws FaceException {
                try {
                    new JSONObject(input);
                } catch (JSONException e) {
                    throw new FaceException(-2, "返回数据无法解析");
                }
                LivenessVsIdcardResult result = new LivenessVsIdcardResult();
                result.setJsonRes(input);
                return result;
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, NetworkUtil.SAMPLE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            listener.onResult(parser.parse(response));
                        } catch (FaceException e) {
                            listener.onError(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 有响应时用HTTP状态码，连接失败为-1
                int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                listener.onError(new FaceException(code, String.valueOf(error)));
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return body.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return body.getBytes();
                }
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Myapp.getSingleton().getRequestQueue().add(request);
    }
}
