/*
 * Robolectric tests of the two SMS code checks, one for the legal person and one for the site
 * leader. Each test opens the screen with a JSON data extra and hybs "1", drives its phone and
 * code fields through PasswordTest's helpers, and reads the sent code back from StubServer. After
 * a correct code it checks the screen opened next, the extras passed on and the check flag the
 * server stored for the filing.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixlafen.beian.app.activity.CheckFrsjhActivity;
import com.ixlafen.beian.app.activity.CheckWzfzrActivity;
import com.ixlafen.beian.app.activity.Siteleader_checkActivity;
import com.ixlafen.beian.app.activity.TakephotosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static com.ixlafen.beian.app.PasswordTest.say;
import static com.ixlafen.beian.app.PasswordTest.set;
import static com.ixlafen.beian.app.PasswordTest.wrong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsCheckTest extends AppTestBase {

    /**
     * Legal-person data for filing 1001; its company, name and ID number show up prefilled.
     */
    static final String FR = "{\"keyid\":\"1001\",\"userid\":7,\"dwmc\":\"示例科技有限公司\",\"zjhm\":\"410105199001011234\",\"fzrXm\":\"张三\",\"fzrSjhm\":\"13800000001\"}";
    /**
     * Site data whose %s is the keyid, so the same fields can name filing 1001 or 1002, which the
     * server reports as not found.
     */
    static final String WZ = "{\"fjlx\":\"1\",\"keyid\":\"%s\",\"userid\":7,\"wzmc\":\"示例官网\",\"syurl\":\"www.site.example\",\"fzrXm\":\"李四\",\"fzrSjhm\":\"13900000002\"}";

    private Activity open(Class<? extends Activity> c, String data) {
        return Robolectric.buildActivity(c, new Intent(app, c).putExtra("data", data).putExtra("hybs", "1")).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Sends the code, enters a wrong one, then the right one; returns the toast after "验证码验证成功". */
    private static String pass(Activity a) {
        assertEquals("验证码发送成功", say(a, R.id.checksjh_btn_hqyzm));
        // The right code is whatever StubServer recorded for the number now in the phone field.
        String code = StubServer.lastSms(text(a, R.id.checksjh_et_frsjhm));
        set(a, R.id.checksjh_et_yzm, wrong(code));
        assertEquals("验证码错误", say(a, R.id.checksjh_btn_xyb));
        set(a, R.id.checksjh_et_yzm, code);
        // Resetting first makes the count below include only toasts from this click.
        ShadowToast.reset();
        click(a, R.id.checksjh_btn_xyb);
        // A correct code shows two toasts, so the wait needs more than one and the second is
        // returned.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void legalPersonCheckOpensFacePhotos() {
        Activity a = open(CheckFrsjhActivity.class, FR);
        assertEquals("示例科技有限公司张三410105199001011234", text(a, R.id.checksjh_et_dwmc) + text(a, R.id.checksjh_et_frxm) + text(a, R.id.checksjh_et_zjhm));
        set(a, R.id.checksjh_et_frsjhm, "1380000000");
        // A ten-digit number is rejected.
        assertEquals("手机号不正确", say(a, R.id.checksjh_btn_hqyzm));
        set(a, R.id.checksjh_et_frsjhm, "13800000001");
        // Pressing next with no code entered asks for a correct code.
        assertEquals("请输入正确验证码", say(a, R.id.checksjh_btn_xyb));
        assertEquals("核验成功", pass(a));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TakephotosActivity.class.getName(), next.getComponent().getClassName());
        // The data extra is passed on unchanged, as is hybs.
        assertEquals(FR, next.getStringExtra("data"));
        assertEquals("1", next.getStringExtra("hybs"));
        // The server now holds sjhy1 as "1" for filing 1001.
        assertEquals("1", StubServer.filing("1001").get("sjhy1").getAsString());
    }

    @Test
    public void siteLeaderCheckOpensSiteLeaderFaceCheck() {
        Activity other = open(CheckWzfzrActivity.class, String.format(WZ, "1002"));
        assertEquals("未查询到该备案信息", pass(other));
        // A filing that is not found leaves the screen open.
        assertFalse(other.isFinishing());
        Activity a = open(CheckWzfzrActivity.class, String.format(WZ, "1001"));
        assertEquals("示例官网www.site.example李四", text(a, R.id.checksjh_et_dwmc) + text(a, R.id.checksjh_et_url) + text(a, R.id.checksjh_et_frxm));
        set(a, R.id.checksjh_et_yzm, "12345");
        assertEquals("请输入正确验证码", say(a, R.id.checksjh_btn_xyb));
        assertEquals("核验成功", pass(a));
        // Success finishes the site-leader screen and opens the face check with the same data.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Siteleader_checkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.format(WZ, "1001"), next.getStringExtra("data"));
        // This check sets sjhy2 where the legal-person check sets sjhy1.
        assertEquals("1", StubServer.filing("1001").get("sjhy2").getAsString());
    }
}
