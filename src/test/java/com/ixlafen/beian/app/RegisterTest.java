/*
 * Registers a fresh phone number on RegisterActivity, reached from the login screen, checking the
 * validation toasts in order, the SMS code, the hand-over to InfoActivity and that the same number
 * is refused afterwards. It reuses PasswordTest's say, set and wrong helpers.
 */
package com.ixlafen.beian.app;

import android.content.Intent;

import com.ixlafen.beian.app.activity.InfoActivity;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.activity.RegisterActivity;
import com.ixlafen.beian.app.app.Myapp;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

import static com.ixlafen.beian.app.PasswordTest.say;
import static com.ixlafen.beian.app.PasswordTest.set;
import static com.ixlafen.beian.app.PasswordTest.wrong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

    private RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();
    }

    @Test
    public void registerOpensInfo() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(login, R.id.login_tv_zc);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // "188" plus the current time in ms mod 10^8, padded to 8 digits, gives a new number on
        // each run: 1700000012345 gives 18800012345.
        String phone = String.format("188%08d", System.currentTimeMillis() % 100000000);
        set(r, R.id.register_mobile, "2" + phone.substring(1));
        assertEquals("请输入真实有效的手机号！", say(r, R.id.get_code));
        assertEquals("请输入真实有效的手机号！", say(r, R.id.register_btn));
        set(r, R.id.register_mobile, phone);
        // The code is checked before the passwords, so a dummy code lets the password checks run.
        assertEquals("请输入验证码！", say(r, R.id.register_btn));
        set(r, R.id.register_code, "123456");
        // A 7-character password is too short, and two kinds of mismatch each get the same
        // message.
        String[][] bad = {{"Pass123", "Pass123", "请输入8-45位密码！"}, {"Pass123", "Pass1234", "两次输入密码不一致！"},
                {"Pass12345", "Pass1234", "两次输入密码不一致！"}};
        for (String[] w : bad) {
            set(r, R.id.register_pws, w[0]);
            set(r, R.id.register_pws1, w[1]);
            assertEquals(w[2], say(r, R.id.register_btn));
        }
        set(r, R.id.register_pws1, "Pass12345");
        // The code is only requested once the form is otherwise valid.
        assertEquals("验证码已发送！", say(r, R.id.get_code));
        String code = StubServer.lastSms(phone);
        set(r, R.id.register_code, wrong(code));
        assertEquals("验证码错误", say(r, R.id.register_btn));
        set(r, R.id.register_code, code);
        click(r, R.id.register_btn);
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        assertEquals(InfoActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        // Registering stores a user id, starts InfoActivity, and finishes both this screen and the
        // login screen.
        assertFalse(Myapp.sharedPreferences.getString("userid", "").isEmpty());
        assertTrue(r.isFinishing() && login.isFinishing());
        // The new account can log in, and the returned home screen stays open.
        assertFalse(HomeTest.login(phone, "Pass12345", true).isFinishing());
        RegisterActivity twice = open();
        set(twice, R.id.register_mobile, phone);
        // Asking for a code for the same number again is refused.
        assertEquals("该手机号已注册", say(twice, R.id.get_code));
    }
}
