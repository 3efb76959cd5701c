package com.ixlafen.beian.app.model;

/**
 * 人脸比对结果：服务返回的JSON文本
 */
public class LivenessVsIdcardResult {

    private String jsonRes;

    public String getJsonRes() {
        return jsonRes;
    }

    public void setJsonRes(String jsonRes) {
        this.jsonRes = jsonRes;
    }
}
