/*
 * Drives the launcher's login screen through its three tabs, checking the empty-field toasts and
 * failure reasons, that a successful login stores the user id, and that a later launch logs in
 * again by itself from saved preferences. The static helpers work together: start builds
 * MainActivity from the package's launch intent, login fills one tab and returns the latest toast,
 * and assertIndex checks the hand-over to IndexActivity. It also checks that PlusCut's plus and
 * cut undo each other.
 */
package com.ixlafen.beian.app;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlafen.beian.app.activity.IndexActivity;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.util.PlusCut;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    static MainActivity start() {
        // The package's launch intent gives the screen the same action and categories as a start
        // from the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixlafen.beian.app");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static void type(MainActivity m, int id, String text) {
        ((EditText) m.findViewById(id)).setText(text);
    }

    /** Fills the tab's fields, presses login and returns the toast (null: the screen went on). */
    static String login(MainActivity m, int tab, String account, String pwd, String yzm) {
        // A tab of 0 keeps the current tab, so a retry keeps that tab's state.
        if (tab != 0) click(m, tab);
        type(m, R.id.login_et_account, account);
        type(m, R.id.login_et_pwd, pwd);
        if (yzm != null) type(m, R.id.login_et_yzm, yzm);
        // Resetting first means an earlier toast is never read as this attempt's answer. The wait
        // ends on a new toast or on the screen finishing, so a null return means the login went
        // on.
        ShadowToast.reset();
        click(m, R.id.login_btn);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || m.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    static void assertIndex(MainActivity m, String userid) {
        assertTrue(m.isFinishing());
        assertEquals(IndexActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        // A successful login stores the user id under "userid" in Myapp.sharedPreferences.
        assertEquals(userid, Myapp.sharedPreferences.getString("userid", ""));
    }

    @Test
    public void startShowsLoginThenRemembersIt() {
        assertTrue(app instanceof Myapp);
        MainActivity m = start();
        assertEquals("官网账号登录", ((TextView) m.findViewById(R.id.login_text)).getText().toString());
        // With nothing saved, the first start doesn't move on by itself.
        assertNull(shadowOf(m).getNextStartedActivity());
        assertNull(login(m, R.id.icp_btn, "icp_user", "Beian2024", null));
        assertIndex(m, "123");
        // A second start with the saved login finishes by itself as user 123.
        MainActivity again = start();
        waitFor(again::isFinishing);
        assertIndex(again, "123");
        // Saved preferences with loginWay 3 switch the screen to the code-login tab and log in as
        // user 9.
        Myapp.sharedPreferences.edit().putString("zhanghu", "ICP20240001").putString("mima", "Code12345").putInt("loginWay", 3).apply();
        MainActivity code = start();
        assertEquals("备案码登录", ((TextView) code.findViewById(R.id.login_text)).getText().toString());
        waitFor(code::isFinishing);
        assertIndex(code, "9");
        // A stale saved password gives the wrong-password toast and the screen stays open.
        Myapp.sharedPreferences.edit().putString("mima", "old").apply();
        MainActivity stale = start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(stale.isFinishing());
    }

    @Test
    public void threeTabsWithMessagesAndReasons() throws Exception {
        MainActivity m = start();
        assertEquals("请输入用户名/手机号/邮箱", login(m, R.id.ixlafen_btn, "", "x", null));
        assertEquals("请输入备案码", login(m, R.id.icpcode_btn, "", "x", null));
        assertEquals("请输入密码", login(m, R.id.icp_btn, "icp_user", "", null));
        // The icp tab doesn't know this account, but the ixlafen tab does, as the wrong-password
        // reply on the next line shows.
        assertEquals("账号不存在", login(m, R.id.icp_btn, "zzidc_demo", "Passw0rd1", null));
        assertEquals("密码错误", login(m, R.id.ixlafen_btn, "zzidc_demo", "nope", null));
        assertEquals("请输入验证码", login(m, R.id.icpcode_btn, "ICP20240001", "Code12345", ""));
        // Reads the private field code by reflection: the captcha the screen expects.
        Field field = MainActivity.class.getDeclaredField("code");
        field.setAccessible(true);
        String code = (String) field.get(m);
        assertEquals("验证码输入不正确", login(m, 0, "ICP20240001", "Code12345", "0000"));
        // A wrong captcha makes the screen generate a new one and clear the input.
        assertNotEquals(code, field.get(m));
        assertEquals("", ((EditText) m.findViewById(R.id.login_et_yzm)).getText().toString());
        code = (String) field.get(m);
        StringBuilder swapped = new StringBuilder();
        // Flips the case of every letter and leaves digits as they are. The login still succeeds,
        // so the captcha check ignores case.
        for (char c : code.toCharArray()) swapped.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        assertNull(login(m, 0, "ICP20240001", "Code12345", swapped.toString()));
        assertIndex(m, "9");
        // Clearing the preferences stops the next start from logging in by itself.
        Myapp.sharedPreferences.edit().clear().apply();
        m = start();
        assertNull(login(m, R.id.ixlafen_btn, "zzidc_demo", "Passw0rd1", null));
        assertIndex(m, "7");
    }

    @Test
    public void cipherRoundTrip() {
        PlusCut cipher = PlusCut.getInstance();
        // The inputs cover JSON with quotes, a map's string form, Chinese text and the empty
        // string.
        for (String s : new String[]{"{\"account\":\"zzidc_demo\",\"loginWay\":1}", "{userid=7, loginWay=2}", "备案已提交审核，无需此操作！", ""}) {
            String message = cipher.plus(s);
            assertFalse(message.contains("\""));
            // The empty string is exempt because every string contains it; any other input must
            // not appear as is in the output.
            assertTrue(s.isEmpty() || !message.contains(s));
            assertEquals(s, cipher.cut(message));
        }
    }
}
