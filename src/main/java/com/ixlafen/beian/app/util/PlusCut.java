package com.ixlafen.beian.app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 请求报文加解密: plus 把明文(JSON)变成请求里的 "message", cut 把返回的 "message" 还原成明文.
 * UTF-8 字节与固定密钥异或后做 URL 安全的 Base64(无补位), 结果只含 A-Z a-z 0-9 - _, 不含引号.
 * 纯 Java, 桩服务器也用它.
 */
public class PlusCut {

    private static final byte[] KEY = "ixlafen.beian".getBytes(StandardCharsets.UTF_8);
    private static final PlusCut instance = new PlusCut();

    private PlusCut() {
    }

    public static PlusCut getInstance() {
        return instance;
    }

    //加密
    public String plus(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
    }

    //解密
    public String cut(String message) {
        return new String(xor(Base64.getUrlDecoder().decode(message.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
        return data;
    }
}
