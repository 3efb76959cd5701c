/*
 * Walks the forgotten-password flow from the login screen: asking for an SMS code, entering it,
 * setting a new password on FindPassActivity2 and logging in with it. Each next screen is built
 * from the intent the previous one started. The static helpers say, wrong and set are reused by
 * RegisterTest.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixlafen.beian.app.activity.FindPassActivity;
import com.ixlafen.beian.app.activity.FindPassActivity2;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.view.PopupWarn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppTestBase {

    static final String PHONE = "13400000021";

    /**
     * Returns only once a new toast appears, so it suits clicks that answer with a toast; a click
     * that starts a screen instead uses click and a wait on the started activity.
     */
    static String say(Activity a, int id) {
        ShadowToast.reset();
        click(a, id);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Swaps the first digit for 9, or for 0 if it already is 9, so the result keeps its length but
     * never matches: "123456" becomes "923456" and "912345" becomes "012345".
     */
    static String wrong(String code) {
        return (code.startsWith("9") ? "0" : "9") + code.substring(1);
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void resetPasswordThenLogIn() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(login, R.id.login_tv_wjmm);
        FindPassActivity f = Robolectric.buildActivity(FindPassActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        set(f, R.id.findpass_et_sjh, "1240000002");
        // A 10-digit number gets the username message.
        assertEquals("请输入用户名", say(f, R.id.findpass_btn_hqyzm));
        set(f, R.id.findpass_et_sjh, PHONE);
        assertEquals("验证码发送成功", say(f, R.id.findpass_btn_hqyzm));
        // Pressing the button again opens a PopupWarn, and confirming it with update_btn sends the
        // code again.
        click(f, R.id.findpass_btn_hqyzm);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof PopupWarn);
        ShadowToast.reset();
        popup.findViewById(R.id.update_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
        // The code StubServer.lastSms reports for this number.
        String code = StubServer.lastSms(PHONE);
        set(f, R.id.findpass_et_yzm, code.substring(1));
        // A code one digit short gets a format message, which is not the same as the wrong-code
        // message on the next try.
        assertEquals("请输入正确验证码", say(f, R.id.findpass_btn_xyb));
        set(f, R.id.findpass_et_yzm, wrong(code));
        assertEquals("验证码错误", say(f, R.id.findpass_btn_xyb));
        set(f, R.id.findpass_et_yzm, code);
        click(f, R.id.findpass_btn_xyb);
        waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(PHONE, next.getStringExtra("name"));
        FindPassActivity2 f2 = Robolectric.buildActivity(FindPassActivity2.class, next).setup().get();
        // A mismatch, a 7-character password and a 46-character one are each rejected, the last
        // two with the length message.
        String[][] bad = {{"NewPass2024", "NewPass2025", "两次密码不一致"}, {"Pass123", "Pass123", "请输入4-45位密码"},
                {"P".repeat(46), "P".repeat(46), "请输入4-45位密码"}};
        for (String[] w : bad) {
            set(f2, R.id.findpass_et_newpass, w[0]);
            set(f2, R.id.findpass_et_newpass2, w[1]);
            assertEquals(w[2], say(f2, R.id.findpass_btn_tj));
        }
        set(f2, R.id.findpass_et_newpass, "NewPass2024");
        set(f2, R.id.findpass_et_newpass2, "NewPass2024");
        click(f2, R.id.findpass_btn_tj);
        waitFor(() -> shadowOf(f2).peekNextStartedActivity() != null);
        // Submitting finishes both the first login screen and FindPassActivity2, then starts a new
        // login screen.
        assertTrue(login.isFinishing() && f2.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(f2).getNextStartedActivity()).setup().get();
        set(again, R.id.login_et_account, PHONE);
        set(again, R.id.login_et_pwd, "NewPass2024");
        click(again, R.id.login_btn);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null || again.isFinishing());
        // The new password logs in, and the screen finishes.
        assertTrue(again.isFinishing());
    }
}
