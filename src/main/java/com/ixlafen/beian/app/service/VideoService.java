/*
 * Converts images to a video off the main thread by running ImageToVideo.img2Video on the
 * IntentService worker thread. Callers use the static startService helper, which puts the
 * arguments into Intent extras. onHandleIntent reads them back under the same keys, so the two
 * methods must keep their key names in step.
 */
package com.ixlafen.beian.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixlafen.beian.app.util.ImageToVideo;

public class VideoService extends IntentService {

    public VideoService() {
        super("VideoService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Logs the worker thread's id, which differs from the main thread's.
        Log.e("MyIntentService", "IntentService线程的id是：" + Thread.currentThread().getId());
        String username = intent.getStringExtra("username");
        // When an extra is missing, idType falls back to 2, step falls back to 3, and the string
        // extras come back null.
        int idType = intent.getIntExtra("idType", 2);
        String idnumber = intent.getStringExtra("idnumber");
        int step = intent.getIntExtra("step", 3);
        String reason = intent.getStringExtra("reason");
        String pathName = intent.getStringExtra("imgPath");
        ImageToVideo.img2Video(username,idType,idnumber,step,reason,pathName);
    }
    /**
     * Packs each argument under the key that onHandleIntent reads, then starts the service with
     * the given context.
     */
    public static void startService(Context mContext,String username,int idType,String idnumber,int step,String reason,String imgPath){
        Intent intentService =  new Intent(mContext,VideoService.class);
        intentService.putExtra("username",username);
        intentService.putExtra("idType",idType);
        intentService.putExtra("idnumber",idnumber);
        intentService.putExtra("step",step);
        intentService.putExtra("reason",reason);
        intentService.putExtra("imgPath",imgPath);
        intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startService(intentService);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("MyIntentService", "onDestroy");
    }
}
