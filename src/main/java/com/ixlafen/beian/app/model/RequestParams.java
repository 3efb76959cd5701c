/*
 * Interface that supplies named text and file parameters for uploads and downloads.
 */
package com.ixlafen.beian.app.model;

import java.io.File;
import java.util.Map;

/**
 * 文件下载，上传需要的参数接口
 */

public interface RequestParams {
    Map<String, String> getStringParams();

    Map<String, File> getFileParams();
}
