/*
 * Tests BeianActivity, the web portal screen reached by logging in and tapping the portal tab. The
 * test drives it through its JavaScript bridge, camera and face results, taps on its title bar and
 * direct calls on its WebViewClient. The fields index, beian and wv are set by portal and open and
 * read by the helpers, so portal must run before the first open in a test; open can run again on
 * the same intent for a fresh screen. Results are read from the last URL the WebView loaded, often
 * a javascript: callback that carries Base64 JPEG or text.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.*;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlafen.beian.app.activity.*;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.util.Base64Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PortalTest extends AppTestBase {

    /**
     * Kept so tests can check that the tab screen finishes on logout.
     */
    private IndexActivity index;
    private BeianActivity beian;
    private WebView wv;

    /** Logs in and taps the portal tab; gives the intent the tab started. */
    private Intent portal() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_et_account)).setText("zzidc_demo");
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText("Passw0rd1");
        click(login, R.id.login_btn);
        waitFor(login::isFinishing);
        index = Robolectric.buildActivity(IndexActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        click(index, R.id.index_btn_beian);
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(BeianActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void open(Intent portal) {
        // Each call replaces beian and wv, so helpers always act on the newest screen.
        beian = Robolectric.buildActivity(BeianActivity.class, portal).setup().get();
        wv = beian.findViewById(R.id.webview);
    }

    /** A finger's tap on the bar, between the back icon and the title. */
    private void tapBar() {
        // The tap falls between the back icon's right edge and the title's left edge, centred on
        // the title's height; the assert makes sure there is a gap.
        View back = beian.findViewById(R.id.web_back), title = beian.findViewById(R.id.title_top);
        assertTrue(title.getLeft() > back.getRight());
        int[] at = new int[2];
        beian.findViewById(R.id.title_nav).getLocationInWindow(at);
        // The child offsets are inside title_nav, so its window location is added to get window
        // coordinates.
        float x = at[0] + (back.getRight() + title.getLeft()) / 2f, y = at[1] + title.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = beian.getWindow().getDecorView();
        // A down and an up 50 ms apart at one point make a tap sent to the decor view. Idling the
        // main looper then runs anything the tap posted.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url() {
        return shadowOf(wv).getLastLoadedUrl();
    }

    /** The page calls the bridge by name, as WebView does: on its own thread. */
    private void js(String name, String... args) throws Exception {
        // The page reaches the bridge under the name "android".
        Object bridge = shadowOf(wv).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // The method is looked up by name and by how many String arguments it takes, and must
        // carry @JavascriptInterface, as WebView requires.
        Method m = bridge.getClass().getMethod(name, types);
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        m.setAccessible(true);
        Exception[] failed = new Exception[1];
        // Runs on its own thread named JavaBridge, so any UI work the bridge does must be posted
        // to the main thread. An exception is kept and rethrown after join, and idling the looper
        // then runs what was posted.
        Thread bridgeThread = new Thread(() -> {
            try {
                m.invoke(bridge, (Object[]) args);
            } catch (Exception e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        bridgeThread.start();
        bridgeThread.join();
        if (failed[0] != null) throw failed[0];
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap pic(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Centre colour of the picture in javascript:fn('base64'). */
    private int shown(String prefix) {
        // For "javascript:imgcallback('…')" the data starts after 13 characters plus the prefix,
        // that is "javascript:" (11) and "('" (2), and the closing "')" (2) is cut off. The centre
        // pixel (32,32) of the 64x64 picture is read back.
        assertTrue(url().startsWith("javascript:" + prefix + "('"));
        byte[] jpeg = Base64.decode(url().substring(prefix.length() + 13, url().length() - 2), 0);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(32, 32);
    }

    @Test
    public void photosReachThePage() throws Exception {
        open(portal());
        assertEquals(NetworkUtil.MOBILE_URL, url());
        // The first load is MOBILE_URL, with cookies holding the login name, password and loginWay
        // 1.
        String cookie = CookieManager.getInstance().getCookie(NetworkUtil.MOBILE_URL);
        assertTrue(cookie, cookie.contains("userName=zzidc_demo") && cookie.contains("passWord=Passw0rd1") && cookie.contains("loginWay=1"));
        // With functionSwitchState 1 the picture goes back to the page as Base64 through
        // imgcallback, and getpicture replays the same data through javazjz.
        js("upload", "{\"functionSwitchState\":1,\"phtotType\":1}");
        takePicture(beian, pic(Color.RED));
        assertTrue(Color.red(shown("imgcallback")) > 200);
        String img = url();
        js("getpicture");
        assertEquals(img.replace("imgcallback", "javazjz"), url());
        js("sfzUpload", "{\"functionSwitchState\":1,\"phtotType\":2}");
        takePicture(beian, pic(Color.BLUE));
        assertTrue(Color.blue(shown("sfzimgcallback")) > 200);
        // With functionSwitchState 0 the screen loads a Fjpreview URL built from the request's
        // fields instead of calling back.
        js("upload", "{\"functionSwitchState\":0,\"phtotType\":1,\"keyid\":1001}");
        takePicture(beian, pic(Color.GREEN));
        String preview = NetworkUtil.BEIAN + "/mobile/member/Fjpreview?functionSwitchState=0&phtotType=1&keyid=1001";
        assertEquals(preview, url());
        // camera cancelled: the page gets nothing, and the earlier picture is gone
        js("sfzUpload", "{\"functionSwitchState\":1,\"phtotType\":2}");
        // Cancelling leaves the URL as it was and drops the stored picture, so getpicture passes
        // an empty string.
        shadowOf(beian).receiveResult(shadowOf(beian).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(preview, url());
        js("getpicture");
        assertEquals("javascript:javazjz('')", url());
    }

    /**
     * The two %s take the curtain photo and the hand-held photo; either may be empty.
     */
    private static final String FACE = "{\"idType\":\"1\",\"fzrXm\":\"张三\",\"fzrZjhm\":\"410105199001011234\",\"curtainPicture\":\"%s\","
            + "\"handPhoto\":\"%s\",\"keyid\":\"1001\",\"hy_lx\":\"3\",\"userid\":\"7\",\"functionSwitchState\":\"1\"}";

    private String face(String curtain, String hand, int selfie) throws Exception {
        js("faceRecognition", String.format(FACE, curtain, hand));
        // faceRecognition starts the face screen for a result with request code 10002.
        IntentForResult check = shadowOf(beian).getNextStartedActivityForResult();
        assertEquals(10002, check.requestCode);
        Bundle e = check.intent.getExtras();
        // All the extras are checked as one joined string: idType 1, name, ID number, keyid 1001,
        // hylx 3, userid 7 and functionSwitchState 1.
        assertEquals("1张三4101051990010112341001371", e.getInt("idType") + e.getString("username") + e.getString("idnumber")
                + e.getString("keyid") + e.getString("hylx") + e.getString("userid") + e.getInt("functionSwitchState"));
        FaceLivenessExpActivity face = Robolectric.buildActivity(FaceLivenessExpActivity.class, check.intent).setup().get();
        takePicture(face, pic(selfie));
        waitFor(face::isFinishing);
        shadowOf(beian).receiveResult(check.intent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return url();
    }

    @Test
    public void faceCheckResultsReachThePage() throws Exception {
        open(portal());
        String white = Base64Util.bitmapToBase64(pic(Color.WHITE));
        // A white selfie against a white hand photo passes with '0'. A grey selfie scores 65% with
        // the angle hint, and a black one against a white curtain scores 0%. A hand photo string
        // that isn't a picture gives the no-face message.
        assertEquals("javascript:javaHyjg('0','')", face("", white, Color.WHITE));
        assertEquals("javascript:javaHyjg('1','您与手持证件照的相似度65%,角度可能不对哦,请变换角度重试下~')", face("", white, Color.rgb(167, 167, 167)));
        assertEquals("javascript:javaHyjg('1','您与幕布照的相似度只有0%,不是本人吧~')", face(white, "", Color.BLACK));
        assertEquals("javascript:javaHyjg('1','图片中没有人脸，请重新拍摄')", face("", "bm90IGEgcGljdHVyZQ", Color.WHITE));
        IntentForResult last = shadowOf(beian).peekNextStartedActivityForResult();
        // JSON without the photo fields starts nothing, so the latest started activity is still
        // the same object.
        js("faceRecognition", "{\"idType\":\"1\",\"fzrXm\":\"张三\"}");
        assertSame(last, shadowOf(beian).peekNextStartedActivityForResult());
    }

    @Test
    public void titleBackHomeAndLinks() throws Exception {
        Intent portal = portal();
        open(portal);
        wv.scrollTo(0, 300);
        // A single tap doesn't scroll; a second tap soon after scrolls to the top. With 400 ms
        // between them the taps don't count as a pair.
        tapBar();
        assertEquals(300, wv.getScrollY());
        tapBar();
        assertEquals(0, wv.getScrollY());
        wv.scrollTo(0, 300);
        tapBar();
        Thread.sleep(400);
        tapBar();
        assertEquals(300, wv.getScrollY());
        ShadowWebView s = shadowOf(wv);
        WebViewClient c = s.getWebViewClient();
        s.pushEntryToHistory("a");
        s.pushEntryToHistory("b");
        // goBack_home loads /mobile/, and once history is updated for that load, the history is
        // cleared.
        click(beian, R.id.goBack_home);
        assertEquals(NetworkUtil.BEIAN + "/mobile/", url());
        c.doUpdateVisitedHistory(wv, url(), false);
        assertFalse(wv.canGoBack());
        s.pushEntryToHistory("c");
        s.pushEntryToHistory("d");
        s.pushEntryToHistory("e");
        c.doUpdateVisitedHistory(wv, "e", false);
        click(beian, R.id.web_back);
        // With history c, d, e, web_back and the back key each go back one page, two calls in all,
        // while the volume key does nothing.
        assertTrue(beian.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(2, s.getGoBackInvocations());
        beian.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(beian.isFinishing());
        // Once there is no history left, web_back finishes the screen.
        click(beian, R.id.web_back);
        assertTrue(beian.isFinishing());
        // links open in place, with or without the portal's own session cookie; member login leads back to the tabs
        open(portal);
        c = shadowOf(wv).getWebViewClient();
        // Links load inside the WebView, with or without the portal's session cookie and on other
        // hosts too; tomemberlogin finishes the screen and starts IndexActivity.
        assertTrue(c.shouldOverrideUrlLoading(wv, NetworkUtil.BEIAN + "/mobile/member/list"));
        assertEquals(NetworkUtil.BEIAN + "/mobile/member/list", url());
        CookieManager.getInstance().setCookie(NetworkUtil.MOBILE_URL, "JSESSIONID=s1");
        assertTrue(c.shouldOverrideUrlLoading(wv, NetworkUtil.BEIAN + "/mobile/member/record"));
        assertEquals(NetworkUtil.BEIAN + "/mobile/member/record", url());
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://other.example/help"));
        assertEquals("https://other.example/help", url());
        assertTrue(c.shouldOverrideUrlLoading(wv, NetworkUtil.BEIAN + "/mobile/tomemberlogin"));
        assertTrue(beian.isFinishing());
        assertEquals(IndexActivity.class.getName(), shadowOf(beian).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A Robolectric shadow that replaces Geocoder.getFromLocation, so any coordinates give the
     * found list. The field is volatile so that a value set by the test is seen by whichever
     * thread calls the geocoder.
     */
    @Implements(Geocoder.class)
    public static class Places {
        static volatile List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return found;
        }
    }

    /**
     * Loads the page, tells the client it has finished loading, and returns the last URL, which
     * the client may have replaced with a javascript: call.
     */
    private String finished(String page) {
        wv.loadUrl(page);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, page);
        return url();
    }

    @Test
    @Config(shadows = Places.class)
    public void locationFillsTheStartrecordPage() {
        Intent portal = portal();
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.76);
        here.setLongitude(113.65);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address a = new Address(Locale.CHINA);
        a.setAdminArea("河南省");
        a.setLocality("郑州市");
        a.setSubLocality("金水区");
        Places.found = Collections.singletonList(a);
        open(portal);
        String page = NetworkUtil.BEIAN + "/mobile/member/startrecord?keyid=1001";
        // finished is run again until the setdz call with the geocoded province, city and district
        // appears.
        waitFor(() -> finished(page).equals("javascript:setdz('河南省','郑州市','金水区')"));
        String list = NetworkUtil.BEIAN + "/mobile/member/list";
        // Pages other than startrecord are left as they loaded.
        assertEquals(list, finished(list));
        // The Address is changed in place; the list still refers to it, so the next screen gets
        // the new city and district.
        a.setLocality("洛阳市");
        a.setSubLocality("西工区");
        open(portal);
        waitFor(() -> finished(page).equals("javascript:setdz('河南省','洛阳市','西工区')"));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        open(portal);
        // With no last known location, the page is left untouched.
        waitFor(() -> finished(page).equals(page));
    }

    @Test
    public void pageEndsTheSession() throws Exception {
        Intent portal = portal();
        open(portal);
        // The page's back call finishes the screen.
        js("back");
        assertTrue(beian.isFinishing());
        open(portal);
        // goLoginOut shows a toast, finishes both the portal and the tab screen, starts
        // MainActivity and clears the portal's cookies.
        js("goLoginOut");
        assertEquals("登录已失效，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertTrue(beian.isFinishing() && index.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertNull(CookieManager.getInstance().getCookie(NetworkUtil.MOBILE_URL));
        open(portal);
        // logOut only opens a dialog and keeps the saved account; confirming with update_btn
        // clears the account and finishes the screen.
        js("logOut");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("登录失败请重新登录!", ((TextView) d.findViewById(R.id.content_text)).getText().toString());
        assertEquals("zzidc_demo", Myapp.sharedPreferences.getString("zhanghu", ""));
        d.findViewById(R.id.update_btn).performClick();
        assertTrue(beian.isFinishing());
        assertEquals("", Myapp.sharedPreferences.getString("zhanghu", ""));
    }
}
