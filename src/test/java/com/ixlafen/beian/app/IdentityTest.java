/*
 * Drives the real-name identity checks with Robolectric: logging in as a filing account, opening
 * the identity screen and building each next activity from the intent the previous one started.
 * Results travel back by hand, because the test reads a screen's result code and intent from its
 * shadow and feeds them to the caller with receiveResult, so the order of starts and receiveResult
 * calls follows the real return path. The cases are identity data already on record leading to a
 * face comparison, empty data leading to ID-card photos, an upload screen recreated while its
 * camera is open, and the legal-person screen for an account with identity data and one without.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.ixlafen.beian.app.activity.BaseInfoActivity;
import com.ixlafen.beian.app.activity.FaceLivenessExpActivity;
import com.ixlafen.beian.app.activity.IndexActivity;
import com.ixlafen.beian.app.activity.InfoActivity;
import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.activity.Update_checkActivity;
import com.ixlafen.beian.app.activity.UpimageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import static com.ixlafen.beian.app.HomeTest.dialogText;
import static com.ixlafen.beian.app.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class IdentityTest extends AppTestBase {

    /**
     * A solid 48x48 picture of one colour. Different colours keep the front and back card images
     * apart, and reusing one bitmap gives two pictures that match.
     */
    private static Bitmap photo(int color) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // Checks that the intent names the expected class before building it, so a wrong
        // navigation fails here with both class names.
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The real-name button of a filing account's personal tab opens InfoActivity. */
    private static InfoActivity info(String account, String pwd) {
        Activity my = HomeTest.myTab(HomeTest.login(account, pwd, true));
        click(my, R.id.baseinfo_btn_rlhy);
        // Handing over to InfoActivity finishes the personal tab.
        assertTrue(my.isFinishing());
        return start(InfoActivity.class, shadowOf(my).getNextStartedActivity());
    }

    @Test
    public void infoFilledThenFaceCheckReturnsHome() throws Exception {
        // This account has identity data on record; the name field turning disabled is the sign
        // the test waits for before reading the loaded fields.
        InfoActivity info = info("icp_t3b", "Beian3333");
        waitFor(() -> !info.findViewById(R.id.info_tv_name).isEnabled());
        assertEquals("吴九", text(info, R.id.info_tv_name));
        assertEquals("女", text(info, R.id.info_tv_sex));
        assertEquals("410105199707071234", text(info, R.id.info_tv_number));
        click(info, R.id.info_btn);
        assertTrue(dialogText().startsWith("请吴九做好准备"));
        // Pressing the preparation dialog's cancel_btn starts the face screen for a result, and
        // its intent carries the ID number shown above.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        IntentForResult face = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("410105199707071234", face.intent.getStringExtra("idnumber"));

        // a failed comparison's score: under 75 the similarity is shown, 50 and below as another person
        String[][] scores = {{"62.8", "相似度62%,角度可能不对哦,请变换角度重试下~"}, {"50", "相似度只有50%,不是本人吧~"}, {"75", null}};
        // Each score arrives as a successful result. 62.8 is shown as 62%, so the value is cut
        // rather than rounded; 50 gets the other-person text; 75 opens no dialog, which the test
        // checks by the latest dialog still being the same object.
        for (String[] s : scores) {
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(info).receiveResult(face.intent, Activity.RESULT_OK,
                    new Intent().putExtra("state", "1").putExtra("issuccess", "1").putExtra("score", s[0]));
            if (s[1] == null) assertSame(before, ShadowDialog.getLatestDialog());
            else assertEquals(s[1], dialogText());
        }
        // None of these score results closes the info screen.
        assertFalse(info.isFinishing());

        // The face screen now runs on the same intent, and the selfie it takes goes to
        // Update_checkActivity. There the same bitmap is taken again for image_phone, so the two
        // pictures match.
        FaceLivenessExpActivity liveness = start(FaceLivenessExpActivity.class, face.intent);
        Bitmap me = photo(0xFF8A6A50);
        takePicture(liveness, me);
        IntentForResult selfie = shadowOf(liveness).getNextStartedActivityForResult();
        Update_checkActivity check = start(Update_checkActivity.class, selfie.intent);
        click(check, R.id.image_phone);
        takePicture(check, me);
        click(check, R.id.submit_btn);
        waitFor(check::isFinishing);
        // The check screen's result goes into liveness and then liveness's result goes into info.
        // Each receiveResult must use the intent that started that screen.
        shadowOf(liveness).receiveResult(selfie.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertTrue(liveness.isFinishing());
        shadowOf(info).receiveResult(face.intent, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        // A passing face result makes info start IndexActivity and finish.
        start(IndexActivity.class, shadowOf(info).getNextStartedActivity());
        assertTrue(info.isFinishing());
    }

    @Test
    public void emptyInfoLeadsToIdCardPhotosThatNameTheUser() throws Exception {
        // This account has no identity data, so the test only waits for the latest dialog to
        // close.
        InfoActivity info = info("icp_t3a", "Beian3232");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With empty fields, pressing on only shows a toast and starts nothing.
        click(info, R.id.info_btn);
        assertEquals("请上传身份证信息", ShadowToast.getTextOfLatestToast());
        click(info, R.id.info_tv_number);
        UpimageActivity up = start(UpimageActivity.class, shadowOf(info).getNextStartedActivity());
        // The upload button checks that both sides are present first, then the front on its own:
        // with only the back taken, it asks for the front.
        click(up, R.id.upimage_btn_up);
        assertEquals("请上传身份正反面", ShadowToast.getTextOfLatestToast());
        click(up, R.id.upimage_iv_fan);
        takePicture(up, photo(0xFF3050A0));
        click(up, R.id.upimage_btn_up);
        assertEquals("请上传身份证正面", ShadowToast.getTextOfLatestToast());
        click(up, R.id.upimage_iv_zheng);
        takePicture(up, photo(0xFFA05030));
        click(up, R.id.upimage_btn_up);
        // After both sides are sent, the upload screen finishes and so does the info screen that
        // opened it. The InfoActivity started from the upload screen shows the holder read from
        // the photos.
        waitFor(up::isFinishing);
        assertTrue(info.isFinishing());
        InfoActivity named = start(InfoActivity.class, shadowOf(up).getNextStartedActivity());
        assertEquals("周八", text(named, R.id.info_tv_name));
        assertEquals("男", text(named, R.id.info_tv_sex));
        assertEquals("410105199606061232", text(named, R.id.info_tv_number));
    }

    @Test
    public void filingIdCardPhotosReturnTheirHolder() throws Exception {
        // Built straight from an intent with these extras, and the controller is kept so the
        // activity can be recreated.
        ActivityController<UpimageActivity> screen = Robolectric.buildActivity(UpimageActivity.class, new Intent(app, UpimageActivity.class)
                .putExtra("ly", "1").putExtra("keyid", "1003").putExtra("fjyt", "1")).setup();
        UpimageActivity up = screen.get();
        // the system recreates the screen while the camera is open
        click(up, R.id.upimage_iv_zheng);
        // The camera intent's EXTRA_OUTPUT Uri is where the picture must be written, so it is read
        // before the activity is replaced.
        Uri front = shadowOf(up).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // recreate() swaps in a new instance, so the new instance must still know where the
        // pending front picture is.
        up = screen.recreate().get();
        // Writes a JPEG to the saved Uri, as a camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(front)) {
            photo(0xFFA05030).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result goes straight to the new instance with request code 1 and an empty intent, so
        // the picture can only be found through the output Uri.
        up.onActivityResult(1, Activity.RESULT_OK, new Intent());
        click(up, R.id.upimage_btn_up);
        // The front is accepted, so only the back is reported missing.
        assertEquals("请上传身份证背面", ShadowToast.getTextOfLatestToast());
        // a back picture that can't be read: the upload says so and can be tried again
        click(up, R.id.upimage_iv_fan);
        // An OK result with nothing written to the output gives a back picture that can't be read.
        shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        click(up, R.id.upimage_btn_up);
        assertEquals(app.getString(R.string.fan_card), ShadowToast.getTextOfLatestToast());
        // After that failure the upload button is enabled again, so a retry is possible.
        assertTrue(up.findViewById(R.id.upimage_btn_up).isEnabled());
        click(up, R.id.upimage_iv_fan);
        takePicture(up, photo(0xFF3050A0));
        click(up, R.id.upimage_btn_up);
        waitFor(up::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        Intent result = shadowOf(up).getResultIntent();
        assertEquals("赵六", result.getStringExtra("name"));
        assertEquals("E12345678", result.getStringExtra("idnumber"));
        // The front and back images give different uploaded values.
        assertNotEquals(result.getStringExtra("zhengimgUrlben"), result.getStringExtra("fanimgUrlben"));
    }

    @Test
    public void legalPersonScreenShowsTheUsersOwnIdentity() {
        IndexActivity index = HomeTest.login("zzidc_demo", "Passw0rd1", false);
        BaseInfoActivity base = start(BaseInfoActivity.class, new Intent(app, BaseInfoActivity.class));
        // Opened with no extras, the screen shows the legal-person phone-check title.
        assertEquals("法人手机号码核验", text(base, R.id.tv_headerview_title));
        View face = base.findViewById(R.id.baseinfo_btn_rlhy);
        // The face button becoming visible is the sign that the user's data has loaded.
        waitFor(() -> face.getVisibility() == View.VISIBLE);
        assertEquals("张三", text(base, R.id.baseinfo_et_xm));
        assertEquals("13800000001", text(base, R.id.baseinfo_et_sjh));
        assertEquals("410105199001011234", text(base, R.id.baseinfo_et_zjhm));
        assertEquals("性别", text(base, R.id.baseinfo_tv_xb));
        assertEquals("男", text(base, R.id.baseinfo_et_xb));
        click(base, R.id.baseinfo_btn_rlhy);
        // The face button starts FaceLivenessExpActivity directly.
        assertEquals(FaceLivenessExpActivity.class.getName(), shadowOf(base).getNextStartedActivity().getComponent().getClassName());
        // the other account logs in after logging out, so the login screen doesn't log in again by itself
        click(HomeTest.myTab(index), R.id.btn_back);
        assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        HomeTest.login("newuser", "Welcome88", true);
        BaseInfoActivity none = start(BaseInfoActivity.class, new Intent(app, BaseInfoActivity.class));
        // An account with no identity on record is forwarded to InfoActivity as soon as something
        // is started.
        waitFor(() -> shadowOf(none).peekNextStartedActivity() != null);
        assertEquals(InfoActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }
}
