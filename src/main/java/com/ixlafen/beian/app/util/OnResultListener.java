package com.ixlafen.beian.app.util;

import com.ixlafen.beian.app.exception.FaceException;

/**
 * Result callback where failures arrive as FaceException.
 */
public interface OnResultListener<T>{
    /**
     * 成功
     * @param result 结果
     */
    void onResult(T result);

    /**
     * 失败
     * @param error 错误
     */
    void onError(FaceException error);
}
