/*
 * Robolectric tests of QR scanning from the login screen and from the home tab. Each scan presses
 * the host's scan button, runs the scanner screen it started on a picture of a generated QR code,
 * and hands the scanner's result back to the host. The tests then check which screen opens with
 * which keyid, which dialog text shows and what StubServer stored for the filing. Later scans
 * depend on server state left by earlier ones, such as a filing already submitted, so the order of
 * steps inside a test matters.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixlafen.beian.app.activity.IndexActivity;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.activity.Siteleader_checkActivity;
import com.ixlafen.beian.app.activity.TakephotosActivity;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTestBase {

    /** Presses the scan button, shows the camera a QR code of the text and hands the scanner's result back. */
    private void scan(Activity host, int button, String text) throws Exception {
        click(host, button);
        // The request the button started: its intent builds the scanner, so any extras reach it,
        // and later matches the scanner's result back to this request.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // Encoded at 240 by 240, so each matrix bit maps to one pixel of the 240 by 240 bitmap
        // built below.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        // Row-major fill: index i is pixel (i % 240, i / 240), so i = 481 is (1, 2); set bits
        // become opaque black and the rest opaque white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = qr.get(i % 240, i / 240) ? 0xff000000 : 0xffffffff;
        takePicture(capture, Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888));
        // Drops what the host has started so far, so that opened() afterwards sees only a screen
        // started in answer to this result.
        shadowOf(host).clearNextStartedActivities();
        // Delivers the scanner's result code and intent to the host as the answer to the request
        // it started.
        shadowOf(host).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /**
     * Scan text in the filing format, e.g. filing(1101, 7, 1) gives
     * {"keyid":1101,"userid":7,"lx":1}.
     */
    private static String filing(int keyid, int userid, int lx) {
        return "{\"keyid\":" + keyid + ",\"userid\":" + userid + ",\"lx\":" + lx + "}";
    }

    /**
     * Waits because the next screen may start only after a server reply, then checks the started
     * class and the keyid inside the JSON of its data extra.
     */
    private static Intent opened(Activity host, Class<?> screen, int keyid) throws Exception {
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(keyid, new JSONObject(intent.getStringExtra("data")).getInt("keyid"));
        return intent;
    }

    /**
     * Text of the latest dialog's content_text, or null when no dialog is showing, which lets a
     * test assert that no alert remains.
     */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.content_text);
        return t == null ? null : t.getText().toString();
    }

    private static void waitAlert(String text) {
        waitFor(() -> text.equals(alert()));
    }

    @Test
    public void scanFromLoginScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        scan(main, R.id.sm_btn, filing(1101, 7, 1));
        // With lx 1 the filing opens TakephotosActivity, and hybs "1" is passed along.
        assertEquals("1", opened(main, TakephotosActivity.class, 1101).getStringExtra("hybs"));
        scan(main, R.id.sm_btn, filing(1102, 7, 2));
        // With lx 2, filing 1102 opens the site-leader check instead.
        opened(main, Siteleader_checkActivity.class, 1102);
        scan(main, R.id.sm_btn, filing(1103, 7, 2));
        // Filing 1103 with lx 2 asks whether to submit instead of opening a screen.
        waitAlert("备案信息核验完成是否提交示例云审核?");
        // In this dialog cancel_btn is the button that submits: afterwards the server's sftj for
        // 1103 is 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        waitAlert("提交成功，请等待审核");
        assertEquals(1, StubServer.filing("1103").get("sftj").getAsInt());
        // A second scan of the submitted filing is refused.
        scan(main, R.id.sm_btn, filing(1103, 7, 2));
        waitAlert("备案已提交审核，无需此操作！");
        // Text that is not filing JSON gives the unreadable-code message, read at once with no
        // wait.
        scan(main, R.id.sm_btn, "ICP20240001");
        assertEquals("未获识别到二维码信息，请重新扫码~", alert());
    }

    @Test
    public void scanFromHomeTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginTest.login(main, R.id.ixlafen_btn, "zzidc_demo", "Passw0rd1", null);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The home tab's button leads into the same scan handling as the login screen's.
        scan(index, R.id.fragment_btn_index, filing(1101, 7, 1));
        opened(index, TakephotosActivity.class, 1101);
        scan(index, R.id.fragment_btn_index, filing(1102, 7, 2));
        opened(index, Siteleader_checkActivity.class, 1102);
        scan(index, R.id.fragment_btn_index, filing(1104, 7, 2));
        waitAlert("依据《工业和信息化部关于进一步落实网站备案信息真实性核验工作方案（试行）》相关要求，由系统为您自动生成网站真实性核验单以及承诺书，是否提交至云桥审核？");
        // Here update_btn closes the dialog without submitting, so sftj for 1104 stays 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.update_btn).performClick();
        assertNull(alert());
        assertEquals(0, StubServer.filing("1104").get("sftj").getAsInt());
        // The known keyid scanned with userid 8 is reported as not found.
        scan(index, R.id.fragment_btn_index, filing(1101, 8, 1));
        waitAlert("未查询到该备案信息，请确认二维码是否有效");
        // JSON with only a keyid counts as unreadable, like plain text.
        scan(index, R.id.fragment_btn_index, "{\"keyid\":1101}");
        assertEquals("未获识别到二维码信息，请重新扫码~", alert());
    }
}
