/*
 * Checks the language step of account setup against a local backend started in setUp and stopped
 * in tearDown. Choosing a row stores the language code and that language's served labels in the
 * local database, and the next step shows those labels. An unreachable endpoint shows the failure
 * layout, and a reload after the endpoint is set back to the backend fills the list.
 */
package com.zalritra.setup;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.R;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** Job A.2: pick the app's language during setup. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSetupTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void choosingALanguageStoresItsLabelsAndTheNextScreenShowsThem() {
        OPAccountSetupActivity activity = Robolectric.buildActivity(OPAccountSetupActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.language_list_view);
        // Waits until the list is shown and holds both served languages.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        list.layout(0, 0, 480, 800);
        // Row 1 is Bahasa Indonesia, so clicking position 1 below must store the code "id".
        assertEquals("Bahasa Indonesia", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.lang_name_label)).getText().toString());

        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 0);
        Button continueButton = activity.findViewById(R.id.continue_button);
        waitFor(continueButton::isEnabled);

        assertEquals("id", OPSettingInfo.getLanguage(context()));
        // One label is followed through three places: the server's pack, the local language pack,
        // and the next step's continue button.
        String served = server.store().language("id").getAsJsonObject("labels").get("continue_button").getAsString();
        assertEquals(served, OPDatabaseHandler.getInstance(context()).getLangPack("id").get("continue_button"));

        continueButton.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Account Setup") instanceof OPMobileFragment);
        View mobileScreen = activity.getSupportFragmentManager().findFragmentByTag("Account Setup").getView();
        // The phone step's button shows the served label, so that step takes its texts from the
        // stored pack.
        assertEquals(served, ((Button) mobileScreen.findViewById(R.id.continue_button)).getText().toString());
    }

    @Test
    public void anUnreachableServerIsReportedAndReloadRecovers() {
        // Points the endpoint at a loopback address where the request fails, so the failure layout
        // and its message appear.
        OPSettingInfo.setCustomEndPoint(context(), "http://127.0.0.1:1");
        OPAccountSetupActivity activity = Robolectric.buildActivity(OPAccountSetupActivity.class).setup().get();
        View failedLayout = activity.findViewById(R.id.failed_layout);
        waitFor(() -> failedLayout.getVisibility() == View.VISIBLE);
        assertEquals("Sorry, but we have a problem.",
                ((TextView) activity.findViewById(R.id.failed_label)).getText().toString());

        // The reload reads the endpoint set at click time, so the backend URL is restored first.
        OPSettingInfo.setCustomEndPoint(context(), server.url());
        activity.findViewById(R.id.reload_button).performClick();
        ListView list = activity.findViewById(R.id.language_list_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // After a successful reload the failure layout is hidden and the list holds both
        // languages.
        assertTrue(failedLayout.getVisibility() != View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
    }
}
