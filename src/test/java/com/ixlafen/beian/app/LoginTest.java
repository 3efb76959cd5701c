package com.ixlafen.beian.app;

import android.widget.EditText;

import com.ixlafen.beian.app.activity.IndexActivity;
import com.ixlafen.beian.app.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends JobTestBase {

    @Test
    public void officialAccountLogsIn() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_et_account)).setText("zzidc_demo");
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText("Passw0rd1");
        click(login, R.id.login_btn);
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        assertEquals(true, login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheReason() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_et_account)).setText("zzidc_demo");
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText("nope");
        click(login, R.id.login_btn);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }
}
