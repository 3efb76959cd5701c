// Stand-in for Baidu face SDK's SequenceEncoderMp4: writes Bitmaps as the frames of an H.264 MP4 file, through jcodec.
package com.baidu.idl.face.platform.ui.utils;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

public class SequenceEncoderMp4 {

    private static final int FPS = 1;   //每张图片一秒

    private final FileChannelWrapper channel;
    private final SequenceEncoder encoder;

    public SequenceEncoderMp4(File out) throws IOException {
        channel = NIOUtils.writableChannel(out);
        encoder = new SequenceEncoder(channel, Rational.R(FPS, 1), Format.MOV, Codec.H264, null);
    }

    public void encodeImage(Bitmap bitmap) throws IOException {
        // YUV420 要求偶数宽高，多出的一行/列舍去
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        // jcodec 0.2 的像素值是有符号的：0..255 减去 128
        for (int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        try {
            encoder.finish();
        } finally {
            channel.close();
        }
    }
}
