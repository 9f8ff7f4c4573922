/*
 * Robolectric tests for the rewards wallet, reached from the V2 profile screen and backed by the
 * stub backend, using the same signIn helper as ProfileTest. openWallet checks the reward value
 * shown on the profile, taps its tile and builds the wallet from the started intent. The tests
 * then read the wallet's labels and its history list, which they draw through the adapter, and
 * follow a cash-out into the transfer screen. A cash-out is checked both on screen and in the
 * server's stored rewards. The last test changes the server store before opening the wallet, so
 * that the claimable amount starts low.
 */
package com.zalritra.profile;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.visibleTexts;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalritra.delivery.OPDriverProfileV2Activity;
import com.zalritra.delivery.R;
import com.zalritra.fiat.OPFiatTransferActivity;
import com.zalritra.fiat.OPFiatWalletActivity;
import com.zalritra.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** Job D.35: the rewards wallet from the profile, its histories, and a cash-out. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Keys the server-store lookups of this driver's rewards and withdrawals.
     */
    private static final String PHONE = "081234567890";

    private BackendServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startBackend();
        // Reusing ProfileTest's helper keeps both classes writing the same preference keys.
        ProfileTest.signIn(PHONE, "seed-token-budi-0001", "Budi Santoso");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of each history row, as the list's adapter draws them. */
    private static String row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a new row, so a row's texts can be
        // read whether or not the list has laid it out.
        return visibleTexts(list.getAdapter().getView(position, null, list)).toString();
    }

    /** Settings' profile shows the reward value; its tile opens the wallet. */
    private OPFiatWalletActivity openWallet(String value) {
        OPDriverProfileV2Activity profile = Robolectric.buildActivity(OPDriverProfileV2Activity.class).setup().get();
        // The reward value arrives from the server, so the test waits for a non-empty label before
        // comparing it with the expected amount.
        waitFor(() -> text(profile, R.id.reward_value_label).length() > 0);
        assertEquals(value, text(profile, R.id.reward_value_label));
        // The tile only starts the wallet; the wallet is built from the recorded intent, so the
        // intent's extras reach it as they would on a device.
        profile.findViewById(R.id.reward_item_bg_layout).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(OPFiatWalletActivity.class, open).setup().get();
    }

    @Test
    public void theWalletShowsValueClaimableAmountAndBothHistories() {
        OPFiatWalletActivity wallet = openWallet("Rp350,000.00");
        // Points are shown with a "PTS" suffix. Money is shown with "Rp", thousands separators and
        // two decimals.
        assertEquals("1250 PTS", text(wallet, R.id.current_point_label));
        assertEquals("Rp300,000.00", text(wallet, R.id.reward_value_label));
        assertEquals("Rp150,000.00", text(wallet, R.id.claimable_value_label));
        // At the full claimable amount the cash-out button is visible.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.cash_out_button).getVisibility());

        ListView list = wallet.findViewById(R.id.reward_detail_listview);
        // The history list is filled in the background. The test waits until it has an adapter and
        // is visible, after which the first history has two rows.
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0), row(list, 0).contains("ON-TIME DELIVERY") && row(list, 0).contains("100PTS"));

        ((Spinner) wallet.findViewById(R.id.spinner)).setSelection(1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0), row(list, 0).contains("REF NOCLM-0001") && row(list, 0).contains("Rp100000"));
    }

    @Test
    public void aCashOutLowersTheClaimableAmountAndTheWalletRefreshes() {
        OPFiatWalletActivity wallet = openWallet("Rp350,000.00");
        wallet.findViewById(R.id.cash_out_button).performClick();
        OPFiatTransferActivity transfer = Robolectric.buildActivity(OPFiatTransferActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        // The transfer screen opens prefilled with the whole claimable amount, written as a plain
        // number with two decimals and no currency.
        assertEquals("150000.00", ((EditText) transfer.findViewById(R.id.amount_field)).getText().toString());

        // more than the claimable amount is refused before anything is sent
        ((EditText) transfer.findViewById(R.id.amount_field)).setText("200000");
        transfer.findViewById(R.id.confirm_button).performClick();
        // The refusal appears only as a toast taken from a string resource. The screen stays open,
        // so the next amount can be entered in the same field.
        assertEquals(transfer.getString(R.string.cash_out_amount_toast), ShadowToast.getTextOfLatestToast());

        ((EditText) transfer.findViewById(R.id.amount_field)).setText("100000");
        transfer.findViewById(R.id.confirm_button).performClick();
        // The screen finishes once the server has accepted the withdrawal, so its finishing is the
        // signal that the request completed.
        waitFor(transfer::isFinishing);
        JsonObject rewards = server.store().rewards(PHONE);
        // 150000 claimable minus the 100000 withdrawn leaves 50000 under "payappValue".
        assertEquals(50000, rewards.get("payappValue").getAsDouble(), 0);
        // One withdrawal already on the server, as the one-row history above shows, plus the new
        // one gives two.
        assertEquals(2, rewards.getAsJsonArray("withdrawals").size());

        // the wallet reloads its summary and shows the withdrawals, the new one pending
        ListView list = wallet.findViewById(R.id.reward_detail_listview);
        // The reload is in the background, so the test waits until the label shows 150,000 minus
        // 100,000 and the list holds both withdrawals.
        waitFor(() -> text(wallet, R.id.claimable_value_label).equals("Rp50,000.00") && list.getAdapter().getCount() == 2);
        // After reloading, the wallet stays on the withdrawals history rather than returning to
        // position 0.
        assertEquals(1, ((Spinner) wallet.findViewById(R.id.spinner)).getSelectedItemPosition());
        // 50,000 claimable still allows a cash-out, while the next test shows that 10,000 does
        // not.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.cash_out_button).getVisibility());
    }

    @Test
    public void belowTheLeastCashOutTheButtonMakesWayForTheUnavailableNote() {
        JsonObject rewards = server.store().rewards(PHONE);
        // Withdrawing straight in the store leaves exactly 10,000 claimable. From the 150,000
        // claimable in the first test this takes 140,000, so the profile's value drops from
        // 350,000 to the 210,000 expected here.
        server.store().withdraw(PHONE, rewards.get("payappValue").getAsDouble() - 10000, "2026-12-10T09:00:00");
        OPFiatWalletActivity wallet = openWallet("Rp210,000.00");
        assertEquals("Rp10,000.00", text(wallet, R.id.claimable_value_label));
        // Below the least amount for a cash-out, the button is hidden and the unavailable note
        // takes its place.
        assertEquals(View.GONE, wallet.findViewById(R.id.cash_out_button).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.cashout_unavail_layout).getVisibility());
    }
}
