/*
 * Robolectric tests that drive the driver-profile screens against a stub backend, which setUp
 * starts before each test and tearDown stops after it. The screens checked are the points summary,
 * the leaderboard, the picture upload, the change of number and a refused session. setUp writes a
 * signed-in driver into shared preferences through signIn, and a test may call signIn again to
 * switch driver before it builds a screen. Screens fill from the server in the background, so the
 * tests wait for a visible sign of loading, such as leaderboard rows or a hidden progress view,
 * before they assert. Activities a screen starts are taken from its shadow and built by hand to
 * follow the flow.
 */
package com.zalritra.profile;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.visibleTexts;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.EditPhoneDialogActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.OPDriverProfileActivity;
import com.zalritra.delivery.OPDriverProfileV2Activity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.RewardDetailActivity;
import com.zalritra.delivery.RewardDialogActivity;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import stub.backend.BackendServer;

/** Jobs E.36 and E.37 and the change of number: the profile, its pictures, signing out to a new number. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The server-side checks look the stored picture and the session up by these two values, so
     * they have to name a driver and session that the backend's data knows.
     */
    private static final String PHONE = "081234567890";
    private static final String TOKEN = "seed-token-budi-0001";

    /**
     * Kept in a field so tests can query its store and tearDown can stop it.
     */
    private BackendServer server;

    /**
     * Writes the token, phone, name and a driver role into the "InsightSCSSP" preferences, which
     * the screens under test read. Nothing is sent to the server, so a token the backend does not
     * know is only refused on the first request; aRefusedSessionShowsTheSessionExpiredDialog
     * relies on that. WalletTest reuses this method, which is why it is package-visible and
     * static.
     */
    static void signIn(String phone, String token, String name) {
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", token);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", phone);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "userName", name);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "role", "driver");
    }

    @Before
    public void setUp() {
        server = AppTestSupport.startBackend();
        signIn(PHONE, TOKEN, "Budi Santoso");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The leaderboard is filled in the background, so the method blocks until at least one row has
     * been added. Without the wait, assertions would see an empty layout. A filled leaderboard is
     * taken as the sign that the profile's server data has arrived.
     */
    private OPDriverProfileActivity openProfile() {
        OPDriverProfileActivity profile = Robolectric.buildActivity(OPDriverProfileActivity.class).setup().get();
        LinearLayout leaderboard = profile.findViewById(R.id.leaderboard_layout);
        waitFor(() -> leaderboard.getChildCount() > 0);
        return profile;
    }

    /**
     * Casts whatever the id finds to TextView, so the id must name a text view that exists in the
     * activity's current layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuOpensTheProfileWithTheServersPointsLevelAndLeaderboard() {
        // The profile is reached through the main screen's menu, so the intent the menu item
        // builds is covered too. Robolectric only records that intent, so the profile activity is
        // built from it by hand.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
        Intent open = shadowOf(main).getNextStartedActivity();
        OPDriverProfileActivity profile = Robolectric.buildActivity(OPDriverProfileActivity.class, open).setup().get();
        LinearLayout leaderboard = profile.findViewById(R.id.leaderboard_layout);
        waitFor(() -> leaderboard.getChildCount() > 0);

        // Only the end of the label is compared, because the number from the server follows a text
        // prefix; the same holds for the last-points label below.
        assertTrue(text(profile, R.id.current_point_label).endsWith(" 1250"));
        assertEquals("67.50%", text(profile, R.id.next_level_percent));
        assertTrue(text(profile, R.id.last_point_label).endsWith(" 2"));
        // header row, then the drivers with points by score
        assertEquals(3, leaderboard.getChildCount());
        // Because of the header, child index 1 holds rank 1, and visibleTexts lists the row as
        // rank, name and score in that order.
        assertEquals("[1, Sari Wulandari, 2100]", visibleTexts(leaderboard.getChildAt(1)).toString());
        assertEquals("[2, Budi Santoso, 1250]", visibleTexts(leaderboard.getChildAt(2)).toString());

        // A leaderboard row opens a dialog activity for that entry, built here from the intent the
        // click started so that its name and score labels can be read.
        leaderboard.getChildAt(1).performClick();
        RewardDialogActivity entry = Robolectric.buildActivity(RewardDialogActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("Sari Wulandari", text(entry, R.id.name_label));
        assertTrue(text(entry, R.id.score_label).endsWith(" 2100"));

        // The class name is checked before the screen is built, which shows the details button
        // opens RewardDetailActivity and not another screen; the detail screen repeats the
        // profile's points.
        profile.findViewById(R.id.view_details_button).performClick();
        Intent details = shadowOf(profile).getNextStartedActivity();
        assertEquals(RewardDetailActivity.class.getName(), details.getComponent().getClassName());
        RewardDetailActivity detail = Robolectric.buildActivity(RewardDetailActivity.class, details).setup().get();
        assertTrue(text(detail, R.id.current_point_label).endsWith(" 1250"));
    }

    @Test
    public void aDriverWithoutPointsSeesTheEmptyStateAndStillTheLeaderboard() {
        // Replaces setUp's preferences with a driver the server holds no points for; the screen
        // still loads because the token is valid.
        signIn("081311112222", "seed-token-agus-0001", "Agus Pratama");
        OPDriverProfileActivity profile = openProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.no_point_label).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.level_container_layout).getVisibility());
        // Without points the details button stays in the layout but is disabled.
        assertTrue(!profile.findViewById(R.id.view_details_button).isEnabled());
        // The same header plus two rows as in the first test, so this driver does not appear among
        // the ranked rows.
        assertEquals(3, ((LinearLayout) profile.findViewById(R.id.leaderboard_layout)).getChildCount());
    }

    @Test
    public void aNewProfilePictureIsShownAndStoredOnTheServer() throws Exception {
        OPDriverProfileActivity profile = openProfile();
        // The edit action starts a pick-for-result. The test writes a small file into the cache
        // and returns its file Uri as the result, which is what a gallery app would hand back.
        profile.findViewById(R.id.edit_profile_action).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(context().getCacheDir(), "gallery.jpg");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(picked.toPath(), picture);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The upload runs in the background, so the test waits until the store holds a picture for
        // this phone.
        waitFor(() -> server.store().profilePicture(PHONE) != null);
        // The server keeps the picture base64-encoded under "image". Decoding it must give back
        // the exact picked bytes, which means the app uploads the file unchanged.
        assertArrayEquals(picture, Base64.getDecoder().decode(server.store().profilePicture(PHONE).get("image").getAsString()));
        // Besides uploading, the app keeps a local copy at the path saved in its settings, and
        // that copy must also match byte for byte.
        String kept = OPSettingInfo.getProfilePicturePath(context());
        assertArrayEquals(picture, Files.readAllBytes(new File(kept).toPath()));
        // Once a picture exists, the image view replaces the initials label.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.driver_profile_image).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.driver_profile_label).getVisibility());
    }

    @Test
    public void changingTheNumberSignsOutLocallyAndOnTheServer() {
        OPDriverProfileActivity profile = openProfile();
        // the first commit hides the edit-phone action on screen; its click path is still wired
        profile.findViewById(R.id.edit_phone_action).performClick();
        // The edit-phone action starts a dialog for result, and the test builds that dialog from
        // the started intent.
        Intent ask = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditPhoneDialogActivity dialog = Robolectric.buildActivity(EditPhoneDialogActivity.class, ask).setup().get();
        dialog.findViewById(R.id.clean_button).performClick();
        // The clean button closes the dialog with actionCode "clean", which is what the profile
        // reacts to.
        assertEquals("clean", shadowOf(dialog).getResultIntent().getStringExtra("actionCode"));
        // Passing the dialog's code and intent back to the profile, as the system would, is the
        // step that triggers the sign-out.
        shadowOf(profile).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        // The local sign-out is checked through the "isLogin" preference, which the test expects
        // to read "true" afterwards.
        assertEquals("true", ShareDataUtils.getSharedStringData(context(), "InsightSCSSP", "isLogin"));
        // The server drops the old token in the background, so the test waits before checking that
        // the token no longer maps to a phone.
        waitFor(() -> server.store().phoneForToken(TOKEN) == null);
        assertNull(server.store().phoneForToken(TOKEN));
    }

    @Test
    public void aOneLetterNameOrOneWithStraySpacesStillShowsInitials() {
        // A one-letter name gives a single initial.
        signIn(PHONE, TOKEN, "B");
        OPDriverProfileV2Activity profile = Robolectric.buildActivity(OPDriverProfileV2Activity.class).setup().get();
        assertEquals("B", text(profile, R.id.driver_profile_label));
        // Waiting for the progress view to hide lets this screen's load finish before the
        // preferences change for the second case.
        waitFor(() -> profile.findViewById(R.id.progress_layout).getVisibility() == View.GONE);

        signIn(PHONE, TOKEN, " Budi  Santoso");
        OPDriverProfileV2Activity spaced = Robolectric.buildActivity(OPDriverProfileV2Activity.class).setup().get();
        // Leading and doubled spaces produce no empty initials: the name still yields two letters.
        assertEquals("BS", text(spaced, R.id.driver_profile_label));
        waitFor(() -> spaced.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
    }

    @Test
    public void aRefusedSessionShowsTheSessionExpiredDialog() {
        // Only the token is replaced, and the phone and name from setUp stay. The backend refuses
        // the unknown token, and the screen answers with an alert dialog once its request returns.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "no-such-token");
        Robolectric.buildActivity(OPDriverProfileV2Activity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
