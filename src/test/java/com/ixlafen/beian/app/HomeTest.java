/*
 * Tests the home screen after a real login against the stub portal: tab switching, the portal
 * page, the two-press back exit, and the personal tab. The personal tab is checked for masked
 * contact data, the real-name prompt, logout, and a late reply arriving after the tab was left.
 * login() fills the login form and builds the IndexActivity from the intent the login screen
 * starts, and myTab() waits for the personal info reply before the test reads its fields.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlafen.beian.app.activity.BeianActivity;
import com.ixlafen.beian.app.activity.IndexActivity;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.fragment.Fragment_index;
import com.ixlafen.beian.app.fragment.Fragment_my;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    static IndexActivity login(String account, String pwd, boolean filingTab) {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With filingTab set, icp_btn is clicked before the form is filled, so the login goes
        // through the filing tab.
        if (filingTab) click(login, R.id.icp_btn);
        ((EditText) login.findViewById(R.id.login_et_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText(pwd);
        click(login, R.id.login_btn);
        waitFor(login::isFinishing);
        // The login screen must finish first, and the home screen is then built from the intent it
        // started.
        return Robolectric.buildActivity(IndexActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Opens the personal tab and waits for getIdCardInfo. */
    static Activity myTab(IndexActivity index) {
        click(index, R.id.index_btn_myinfo);
        // btn_back becomes visible once the reply has filled the tab, so it is the signal that the
        // data is ready.
        waitFor(() -> index.findViewById(R.id.btn_back).getVisibility() == View.VISIBLE);
        return index;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.content_text)).getText().toString();
    }

    private static Fragment shown(IndexActivity index) {
        return index.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void tabsSwapPortalOpensBackAsksTwice() {
        // Logs in through the filing tab, where the home fragment is shown first.
        IndexActivity index = login("icp_user", "Beian2024", true);
        assertTrue(shown(index) instanceof Fragment_index);
        click(index, R.id.index_btn_myinfo);
        assertTrue(shown(index) instanceof Fragment_my);
        assertFalse(index.findViewById(R.id.re2).isEnabled());
        click(index, R.id.iv1);
        assertTrue(shown(index) instanceof Fragment_index);
        assertTrue(index.findViewById(R.id.re2).isEnabled());
        click(index, R.id.re3);
        assertEquals(BeianActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(index) instanceof Fragment_index);
        // The first back press only shows the exit toast.
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());
        // the second press would end the process; after 2 s the first press is forgotten
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The toast record is reset so that the next assertion sees a toast shown after the 2 s
        // wait.
        ShadowToast.reset();
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // After another 2 s the screen is still open, so this press also counted as a first press.
        assertFalse(index.isFinishing());
    }

    @Test
    public void personalTabMasksAlertsOfficialAndLogsOut() {
        Activity my = myTab(login("zzidc_demo", "Passw0rd1", false));
        assertEquals("官网账号", text(my, R.id.user));
        assertEquals("zzidc_demo", text(my, R.id.baseinfo_et_zh));
        assertEquals("张三", text(my, R.id.baseinfo_et_xm));
        // The phone and ID numbers come back masked, and the email keeps three leading characters
        // before the mask.
        assertEquals("138****0001", text(my, R.id.baseinfo_et_sjh));
        assertEquals("邮箱", text(my, R.id.baseinfo_tv_xb));
        assertEquals("dem****@example.com", text(my, R.id.baseinfo_et_xb));
        assertEquals("410105******34", text(my, R.id.baseinfo_et_zjhm));
        assertEquals(View.GONE, my.findViewById(R.id.baseinfo_btn_rlhy).getVisibility());
        click(my, R.id.btn_back);
        Intent next = shadowOf(my).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(my.isFinishing());
        // Logout clears the stored userid and the isLogin flag, and it starts the login screen.
        assertFalse(Myapp.sharedPreferences.contains("userid"));
        assertFalse(Myapp.sharedPreferences.getBoolean("isLogin", false));

        my = myTab(login("zzidc_t3", "Passw0rd31", false));
        // zzidc_t3 is not verified. The verify button leads only to a dialog sending the user to
        // the website and starts no activity.
        assertEquals(View.VISIBLE, my.findViewById(R.id.yz).getVisibility());
        click(my, R.id.baseinfo_btn_rlhy);
        assertEquals("请前往官网会员中心端进行账号实名认证~", dialogText());
        assertNull(shadowOf(my).getNextStartedActivity());

        click(my, R.id.btn_back); // logged out, the next login screen doesn't log in by itself
        // back closes the loading dialog and the home tab is chosen before the reply arrives
        IndexActivity index = login("zzidc_t3", "Passw0rd31", false);
        View face;
        synchronized (StubServer.class) { // the portal answers once the tab is gone
            click(index, R.id.index_btn_myinfo);
            // The button is captured while the personal tab is present, so it can still be checked
            // after the home tab replaces it.
            face = index.findViewById(R.id.baseinfo_btn_rlhy);
            ShadowDialog.getLatestDialog().onBackPressed();
            click(index, R.id.iv1);
        }
        assertTrue(shown(index) instanceof Fragment_index);
        // The late reply must still reach the captured button even though the home tab is now
        // showing.
        waitFor(() -> face.getVisibility() == View.VISIBLE);
    }
}
