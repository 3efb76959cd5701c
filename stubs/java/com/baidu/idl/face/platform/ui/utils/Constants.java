// Stand-in for Baidu face SDK's Constants: the folders (under external storage) for the face check's pictures and the video made of them.
package com.baidu.idl.face.platform.ui.utils;

import android.os.Environment;

public class Constants {

    //视频文件夹
    public static final String FILE_FOLDER = Environment.getExternalStorageDirectory() + "/beian/video";
    //人脸图片文件夹
    public static final String FILE_PICTRUES_FLODER = Environment.getExternalStorageDirectory() + "/beian/pictures";
}
