// Stand-in for lzy's ImagePicker library: keeps the picker settings that Myapp makes and the image loader it sets.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

public class ImagePicker {

    private static ImagePicker instance;

    private ImageLoader imageLoader;     //图片加载器
    private boolean showCamera;          //显示拍照按钮
    private boolean crop;                //裁剪
    private boolean saveRectangle;       //按矩形区域保存
    private int selectLimit;             //选中数量限制

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setSaveRectangle(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }
}
