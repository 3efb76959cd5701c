/*
 * End-to-end tests of the face-check flows. Each scans a filing's QR code on the login screen,
 * opens the screen the reply names, starts the face check, answers the camera with a chosen
 * bitmap, and hands each finished screen's result back to its caller. The stub server supplies the
 * filings and their reference photos, and it records each filing's step and submit flag and every
 * operation log the tests read back. Dialog text is read from the latest shown dialog's
 * content_text, and confirm() presses its cancel_btn.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.baidu.idl.face.platform.ui.utils.Constants;
import com.google.gson.JsonObject;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.activity.Siteleader_checkActivity;
import com.ixlafen.beian.app.service.VideoService;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FaceCheckTest extends AppTestBase {

    /** Subject check: hand-held photo, 85 to pass, then step 2 offers the site leader's check. */
    @Test
    public void subjectCheckLeadsToTheSiteLeader() throws Exception {
        // Two screens for the same filing are opened. The first is kept to show what the portal
        // answers once the second has moved the filing on.
        Activity stale = scan(1011, 7);
        Activity t = scan(1011, 7);
        assertEquals("示例科技有限公司 张三 410105******34", text(t, R.id.text_company_name) + " " + text(t, R.id.text_id) + " " + text(t, R.id.text_frzjh));
        Bitmap photo = photo("1011", "1", "handFjnr");
        // A brightened copy of the reference photo scores between 75 and 84, below the 85 this
        // check needs, so the angle hint appears.
        answer(t, faceCheck(t, brighter(photo)));
        String fail = shown();
        // The pattern accepts exactly the similarities 75 to 84.
        assertTrue(fail, fail.matches("您与手持证件照的相似度(7[5-9]|8[0-4])%,角度可能不对哦,请变换角度重试下~"));
        answer(t, faceCheck(t, photo));
        waitFor(() -> shown().equals("主体信息核验完成是否跳转到网站负责人核验?"));
        confirm();
        Intent next = shadowOf(t).getNextStartedActivity();
        assertEquals(Siteleader_checkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("李四", new JSONObject(next.getStringExtra("data")).getString("fzrXm"));
        // Passing the subject check moves the filing to step 2 on the stub.
        assertEquals(2, StubServer.filing("1011").get("step").getAsInt());
        // a screen opened before that: the portal's refusal shows, and the check can be done again
        answer(stale, faceCheck(stale, photo));
        waitFor(() -> "证件号码与负责人信息不符".equals(ShadowToast.getTextOfLatestToast()));
        click(stale, R.id.face_recognition);
        assertTrue(shown(), shown().startsWith("请张三做好准备"));
    }

    /** Site leader check: curtain photo, the error branch, the submit prompt and submitAudit. */
    @Test
    public void siteLeaderCheckSubmitsTheFiling() throws Exception {
        Activity stale = scan(1012, 123);
        Activity s = scan(1012, 123);
        assertEquals("--- 王五 410105******38", text(s, R.id.text_dwmc) + " " + text(s, R.id.text_name) + " " + text(s, R.id.text_id));
        // A null face answers the camera with RESULT_OK and writes no picture, which leads to the
        // missing-parameter error.
        answer(s, faceCheck(s, null));
        for (File p : new File(Constants.FILE_PICTRUES_FLODER).listFiles()) if (p.length() == 0) p.delete(); // left by the host's decodeFile
        assertEquals("缺少必要参数，请重新拍摄", shown());
        answer(s, faceCheck(s, photo("1012", "2", "mbFjnr")));
        waitFor(() -> shown().equals("备案信息核验完成是否提交景安审核?"));
        confirm();
        waitFor(() -> shown().equals("提交成功，请等待审核"));
        // Confirming the submit prompt sets the filing's sftj flag to 1 on the stub.
        assertEquals(1, StubServer.filing("1012").get("sftj").getAsInt());
        // Once submitted, the same screen refuses to check again.
        click(s, R.id.face_recognition);
        assertEquals("核验已经通过，无需重复核验~", shown());
        // a screen opened before the submission: the portal's refusal shows, and the check can be done again
        answer(stale, faceCheck(stale, photo("1012", "2", "mbFjnr")));
        waitFor(() -> "备案已提交审核，无需重复核验".equals(ShadowToast.getTextOfLatestToast()));
        click(stale, R.id.face_recognition);
        assertTrue(shown(), shown().startsWith("请王五做好准备"));
    }

    /** Neither photo: the selfie is matched with the face at 75, logged, and the pass reaches the screen. */
    @Test
    public void selfieIsMatchedAt75AndLogged() throws Exception {
        // Filing 1013 has neither photo, so the face check goes on to the selfie screen, where 75
        // is the threshold.
        Activity t = scan(1013, 9);
        Bitmap face = photo("1011", "1", "handFjnr");
        Activity f = faceCheck(t, face);
        Activity u = open(shadowOf(f).getNextStartedActivityForResult().intent);
        assertEquals("请上传赵六的个人自拍照", text(u, R.id.tv_headerview_title));
        click(u, R.id.submit_btn);
        assertEquals("请先拍摄个人自拍照", ShadowToast.getTextOfLatestToast());
        click(u, R.id.image_phone);
        // A blank bitmap of the same size scores well under 75 and gives the "not yourself"
        // prompt.
        takePicture(u, Bitmap.createBitmap(face.getWidth(), face.getHeight(), Bitmap.Config.ARGB_8888));
        click(u, R.id.submit_btn);
        waitFor(() -> !shown().isEmpty());
        assertTrue(shown(), shown().matches("相似度只有\\d+%,不是本人吧~"));
        click(u, R.id.again_btn);
        // The brightened face passes at 75 even though it fails at 85 in the subject check.
        takePicture(u, brighter(face));
        click(u, R.id.submit_btn);
        // The result is handed back twice, from the selfie screen to the face check and from the
        // face check to the filing screen.
        answer(f, u);
        answer(t, f);
        waitFor(() -> shown().startsWith("依据《工业和信息化部"));
        JsonObject log = lastLog();
        assertEquals("赵六 信息核验上传自拍照", log.get("name").getAsString() + " " + log.get("result").getAsString());
        assertTrue(log.has("picture"));
        // A passed selfie moves filing 1013 to step 3.
        assertEquals(3, StubServer.filing("1013").get("step").getAsInt());
    }

    /** A selfie screen started without a name logs the passed check under an empty name. */
    @Test
    public void selfieWithoutANameIsLogged() throws Exception {
        Bitmap face = photo("1011", "1", "handFjnr");
        // The selfie intent comes from a face check on filing 1013, and its name extra is removed
        // before the screen opens.
        Intent selfie = shadowOf(faceCheck(scan(1013, 9), face)).getNextStartedActivityForResult().intent;
        selfie.removeExtra("name");
        Activity u = open(selfie);
        click(u, R.id.image_phone);
        takePicture(u, brighter(face));
        click(u, R.id.submit_btn);
        // Without a name, the passing selfie must still finish the screen and log with an empty
        // name, which gives the leading space.
        waitFor(u::isFinishing);
        JsonObject log = lastLog();
        assertEquals(" 信息核验上传自拍照", log.get("name").getAsString() + " " + log.get("result").getAsString());
    }

    /** Operation log video: leaving the selfie check with back twice logs the face pictures as an MP4. */
    @Test
    public void leavingTheCheckLogsThePicturesAsVideo() throws Exception {
        Activity t = scan(1003, 9);
        File folder = new File(Constants.FILE_PICTRUES_FLODER);
        folder.mkdirs();
        for (File p : folder.listFiles()) p.delete(); // left by the other tests
        // The picture is 48 wide and 32 high. The EXIF rotation set below is why the expected
        // video frames are 32x48.
        Activity f = faceCheck(t, Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888));
        for (File p : folder.listFiles()) { // taken with the phone turned
            ExifInterface exif = new ExifInterface(p.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        Activity u = open(shadowOf(f).getNextStartedActivityForResult().intent);
        // The first back press only warns. The second one finishes the screen with result code
        // -300.
        u.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(u.isFinishing());
        u.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-300, shadowOf(u).getResultCode());
        answer(f, u);
        // The face check maps the -300 from the selfie screen to RESULT_CANCELED for its own
        // caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
        // The pictures and logs are counted before the service runs, so the test can wait for
        // exactly one new log and match frames to pictures.
        int pictures = new File(Constants.FILE_PICTRUES_FLODER).list().length;
        int logs = StubServer.logRecords().size();
        Intent service = shadowOf(app).getNextStartedService();
        // The started service intent is run by building VideoService directly and calling
        // startCommand. The test thread drives the service.
        Robolectric.buildIntentService(VideoService.class, service).create().startCommand(0, 1);
        waitFor(() -> StubServer.logRecords().size() > logs);
        JsonObject log = lastLog();
        assertEquals("赵六 退出核验", log.get("name").getAsString() + " " + log.get("result").getAsString());
        // The video is decoded with the MIME decoder, which tolerates line breaks in the Base64
        // text.
        byte[] mp4 = Base64.getMimeDecoder().decode(log.get("video").getAsString());
        FrameGrab grab = FrameGrab.createFrameGrab(new ByteBufferSeekableByteChannel(ByteBuffer.wrap(mp4), mp4.length));
        int frames = 0;
        // Every decoded frame must be 32x48, and the frame count must equal the number of pictures
        // in the folder.
        for (Picture p; (p = grab.getNativeFrame()) != null; frames++) assertEquals("32x48", p.getWidth() + "x" + p.getHeight());
        assertTrue(pictures > 0);
        assertEquals(pictures, frames);
    }

    /** Scans the filing's QR code on the login screen and opens the screen the reply names. */
    private Activity scan(int keyid, int userid) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scan result comes in as request code 111 with the QR JSON in codedContent. lx is
        // fixed at 1.
        main.onActivityResult(111, Activity.RESULT_OK, new Intent().putExtra("codedContent", "{\"keyid\":" + keyid + ",\"userid\":" + userid + ",\"lx\":1}"));
        // peek leaves the intent in place so that getNextStartedActivity can take it afterwards.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static Activity open(Intent i) throws Exception {
        // The activity class named by the intent is built with that intent and set up fully.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    /** Starts the screen's face check and answers its camera (null: with no picture). */
    private Activity faceCheck(Activity screen, Bitmap face) throws Exception {
        click(screen, R.id.face_recognition);
        // The face_recognition click shows a prompt, and the check starts only after it is
        // confirmed.
        confirm();
        Activity f = open(shadowOf(screen).getNextStartedActivityForResult().intent);
        if (face != null) {
            takePicture(f, face);
        } else {
            // Answers the camera with RESULT_OK and an empty intent, without writing to the output
            // uri.
            shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        }
        return f;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void answer(Activity caller, Activity done) {
        waitFor(done::isFinishing);
        // The done screen's own intent, result code and result intent are fed to the caller as if
        // the caller had started it. The final waitFor runs the caller's reaction.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        waitFor(() -> true);
    }

    /** The prompt's second button (its "go on" choice). */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        waitFor(() -> true);
    }

    private static String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when there is no dialog, when it is not showing, or when it has
        // no content_text.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.content_text);
        return t == null ? "" : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Bitmap photo(String keyid, String person, String key) {
        // The reference photo is the Base64 image the stub keeps under people.<person>.<key> in
        // the filing.
        byte[] b = Base64.getDecoder().decode(StubServer.filing(keyid).getAsJsonObject("people").getAsJsonObject(person).get(key).getAsString());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** The same picture, lighter: alike enough for 75, not for 85. */
    private static Bitmap brighter(Bitmap b) {
        Bitmap c = b.copy(Bitmap.Config.ARGB_8888, true);
        // ADD with gray 130 raises each channel by 130, clamped at 255. This keeps the face's
        // shape but changes its tones.
        new Canvas(c).drawColor(Color.rgb(130, 130, 130), PorterDuff.Mode.ADD);
        return c;
    }

    private static JsonObject lastLog() {
        List<JsonObject> logs = StubServer.logRecords();
        return logs.get(logs.size() - 1);
    }
}
