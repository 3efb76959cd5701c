/*
 * Application subclass that, on start, publishes itself as a static singleton and builds the
 * shared objects other screens reach through it: a Volley request queue, a private preferences
 * file named App, and the ImagePicker set for single-image picking with the camera shown and
 * cropping off. Fragment_index reads the userid preference and queues its requests through
 * getSingleton().getRequestQueue(), so those calls only work after onCreate has run.
 */
package com.ixlafen.beian.app.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lzy.imagepicker.ImagePicker;
import com.ixlafen.beian.app.util.GlideImageLoader;

public class Myapp extends Application{

    /**
     * Null until onCreate assigns it; setSingleton can replace it.
     */
    private static Myapp singleton;
    private ImagePicker imagePicker;


    public static SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;

    public ImagePicker getImagePicker() {
        return imagePicker;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public static Myapp getSingleton() {
        return singleton;
    }

    public static void setSingleton(Myapp singleton) {
        Myapp.singleton = singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;

        sharedPreferences = getSharedPreferences("App",MODE_PRIVATE);
        //volley初始化
        requestQueue = Volley.newRequestQueue(this);

        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setCrop(false);                            //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(false);                   //是否按矩形区域保存
        imagePicker.setSelectLimit(1);    //选中数量限制

    }





}
