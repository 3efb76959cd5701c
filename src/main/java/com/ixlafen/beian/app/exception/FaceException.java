package com.ixlafen.beian.app.exception;

/**
 * 人脸比对出错：错误码和错误信息
 */
public class FaceException extends Exception {

    private int errorCode;

    public FaceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
