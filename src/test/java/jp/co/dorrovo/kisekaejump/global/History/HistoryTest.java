/*
 * Checks the purchase history screen against the test server and the BillingClient's static
 * purchase list. setUp boots, loads news and initializes PaymentPlugin. Each test then gets items
 * for free or adds a billing purchase before open() builds HistoryActivity, and it reads rows as
 * view texts after polling and dialogs through ShadowAlertDialog's latest dialog. tearDown empties
 * BillingClient.ownedPurchases, which is static and would otherwise carry a purchase into the next
 * test.
 */
package jp.co.dorrovo.kisekaejump.global.History;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;

import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.freeGet;
import static jp.co.dorrovo.kisekaejump.global.TestServer.tapItem;
import static jp.co.dorrovo.kisekaejump.global.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Purchase history (HistoryActivity): the three tabs list what this install owns on the server
 * (CmdPurchaseList); the restore asks the billing stand-in and the server, and grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Set by open(); null until a test calls it, so the helpers that read it must come after
     * open().
     */
    private HistoryActivity history;
    private RecyclerView list;

    /** What the boot chain leaves behind (user data, masters) and the billing client that the top screen starts. */
    @Before
    public void setUp() {
        TestServer.start();
        TestServer.boot();
        TestServer.news();
        PaymentPlugin.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void eachTabListsWhatWasGotAndAnItemOpensTheStoreDetail() throws Exception {
        // Got for free from their store detail pages.
        for (String id : new String[]{"ws03", "wp03", "ip03", "mw02"}) freeGet(id);
        open();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale clearing"), 5000));
        // Each row's texts come in view order, two names and then the price label; the first tab
        // shows two rows, so ip03 and mw02 are not in it.
        assertEquals(Arrays.asList("Forest Tale", "Forest Tale clearing", "Free", "Forest Tale", "Forest Tale greenwood set", "Free"), texts(list));

        // Each tab switch is followed by a poll for a name that only that tab has, so the texts
        // read are the new tab's.
        history.findViewById(R.id.tab_iconpac_bg).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale icons"), 5000));
        assertEquals(Arrays.asList("Forest Tale", "Forest Tale icons", "Free"), texts(list));

        history.findViewById(R.id.tab_widget_bg).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Ocean Guard player"), 5000));
        // mw02 is the row at position 0 of the widget tab.
        tapItem(list, 0);
        Intent detail = Shadows.shadowOf(history).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail is started with the row's product JSON in its "json" extra.
        assertEquals("mw02", new JSONObject(detail.getStringExtra("json")).getString("product_id"));
    }

    @Test
    public void nothingOwnedShowsNoHistory() {
        // Only an icon pack is got, so the first tab, shown on open, has no rows.
        freeGet("ip03");
        open();
        TextView none = noHistory();
        assertEquals("No purchase history.", none.getText().toString());
        // The empty tab hides the list and shows the message instead.
        assertEquals(View.GONE, list.getVisibility());

        history.findViewById(R.id.tab_iconpac_bg).performClick();
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale icons"), 5000));
        // A tab with rows hides the message again.
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void restoreWithNothingToRestoreReloadsAndGrantsNothing() {
        freeGet("ws03");
        open();
        // Waits for the first load, so the restore starts from a filled list.
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale greenwood set"), 5000));
        confirmRestore();
        // With no billing purchases, the restore still reports success.
        assertTrue(TestServer.idleUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Your purchases have been restored."), 5000));
        // After the message, the list holds the same single free item as before the restore.
        assertTrue(TestServer.idleUntil(() -> texts(list).contains("Forest Tale greenwood set"), 5000));
        assertEquals(Arrays.asList("Forest Tale", "Forest Tale greenwood set", "Free"), texts(list));
    }

    @Test
    public void restoreOfABillingPurchaseIsRefusedByTheServer() throws Exception {
        // The test's own purchase in the billing stand-in: a paid set.
        BillingClient.ownedPurchases.add(new Purchase(BillingClient.SkuType.INAPP, "ws01", "token-ws01"));
        open();
        // Waits for the empty message, so the restore begins after the first load.
        noHistory();
        confirmRestore();
        assertTrue(TestServer.idleUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Unable to restore your purchased items. Please try again."), 5000));
        // Dismissing the failure leaves the empty message in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idle(200);
        assertEquals(View.VISIBLE, noHistory().getVisibility());
        // Asks the server directly for category 1 with path "1"; an empty first array means the
        // refused restore added nothing.
        CmdPurchaseList owned = new CmdPurchaseList();
        owned.setCategory(1);
        owned.path = "1";
        assertEquals(0, ((JSONArray) answer(owned)).getJSONArray(0).length());
    }

    /** The top menu's history entry. */
    private void open() {
        // setup() takes the activity through create, start and resume before returning it.
        history = Robolectric.buildActivity(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
        list = history.findViewById(R.id.history_recycler_view);
    }

    /**
     * Taps the restore button and accepts its confirmation; the confirmation text is checked
     * first, so a different dialog fails the test.
     */
    private void confirmRestore() {
        history.findViewById(R.id.history_content_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore your purchases?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The empty history's message, the text that HistoryActivity adds under its list. */
    private TextView noHistory() {
        ViewGroup layout = history.findViewById(R.id.history_linear);
        // The message is appended as the layout's last child, so this polls up to five seconds
        // until that child is a TextView.
        assertTrue(TestServer.idleUntil(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof TextView, 5000));
        return (TextView) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static String message(AlertDialog dialog) {
        // Returning "" when there is no dialog or no message view lets the polls compare before
        // any dialog has shown.
        if (dialog == null) return "";
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }
}
