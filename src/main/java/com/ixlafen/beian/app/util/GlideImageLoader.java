/*
 * Implements ImagePicker's ImageLoader by treating the path as a local File and having Glide, tied
 * to the activity's lifecycle, load it into the view. The width and height arguments are ignored.
 */
package com.ixlafen.beian.app.util;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * ImagePicker 的图片加载器, 用 Glide 显示本地图片
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity).load(new File(path)).into(imageView);
    }
}
