/*
 * Robolectric tests that open the premium dialog from the start screen's drawer, let it load the
 * store's price, and press its buttons. Each test launches the start screen through
 * StartScreenMenuTest's helpers and reads the app's default preferences through them. The purchase
 * passed to RuStoreBillingClientFactory.setTestPurchase decides whether buying grants premium, and
 * whether it is set before or after launch decides which path grants it. After each click the main
 * looper is idled before checking, because the dialog's views change only once queued main-thread
 * work has run.
 */
package com.belledex.yape;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belledex.yape.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import static com.belledex.yape.StartScreenMenuTest.drawer;
import static com.belledex.yape.StartScreenMenuTest.launch;
import static com.belledex.yape.StartScreenMenuTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium dialog of the start screen: price from the store's product list, all features,
 * support mail, and buying through the billing stand-in, which grants premium only for a purchase
 * a test set.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {

    @After
    public void noPurchase() {
        // Resets the purchase to null for both product and state, so a test that sets none sees no
        // purchase even when it runs after one that did.
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    /**
     * True only for VISIBLE: INVISIBLE and GONE both count as not shown. A missing id makes
     * findViewById return null, and the call then throws.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the premium dialog from the drawer and taps its buy button. */
    private static View buy(StartScreenActivity a) {
        // The premium item shows a dialog rather than starting an activity, so the returned intent
        // is ignored and the dialog is taken as the latest one shown.
        drawer(a, R.id.action_premium);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.buy_premium).performClick();
        // Runs the work the buy click queued on the main thread, so views and preferences hold the
        // result when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void dialogShowsStorePriceFeaturesAndSupportButBuyingGrantsNothing() {
        // Resets the static price fields so the checks below see only values set during this test,
        // not ones left by another.
        Constants.PremiumPrice = "";
        Constants.PremiumPriceV = 0;
        StartScreenActivity a = launch().get();
        drawer(a, R.id.action_premium);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        // the close button waits for the store's price
        assertFalse(shown(view, R.id.close_promo));
        // Before this idle the close button is still hidden. After it the price has arrived and
        // the button shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(view, R.id.close_promo));
        // The text reads 299, while PremiumPriceV holds 29900, a hundred times the shown amount.
        assertEquals("299 \u20bd", ((TextView) view.findViewById(R.id.currentPrice)).getText().toString());
        assertEquals(29900, Constants.PremiumPriceV);

        view.findViewById(R.id.show_all_features).performClick();
        Dialog features = ShadowDialog.getLatestDialog();
        // Show all features opens a second dialog, and assertNotSame proves it is a new one, not
        // the premium dialog itself.
        assertNotSame(dialog, features);
        // The second dialog's own close_promo dismisses only that dialog and leaves the premium
        // dialog open.
        features.findViewById(R.id.close_promo).performClick();
        assertFalse(features.isShowing());

        view.findViewById(R.id.premium_support).performClick();
        // The support mail goes through a chooser. chosen checks that and unwraps the inner
        // intent.
        Intent mail = StartScreenMenuTest.chosen(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(a.getString(R.string.support_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // no purchase in the store: purchases are unavailable, premium stays off
        view.findViewById(R.id.buy_premium).performClick();
        // With no test purchase set, idling lets the failed purchase settle. The about section
        // stays, the active section stays hidden, and the start screen's has_premium view is not
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Constants.hasPremium(a));
        assertTrue(shown(view, R.id.about_premium));
        assertFalse(shown(view, R.id.active_premium));
        assertFalse(shown(a.getWindow().getDecorView(), R.id.has_premium));
    }

    @Test
    public void paidPurchaseActivatesPremium() {
        StartScreenActivity a = launch().get();
        // The purchase is set after launch, so only the buy flow, not start-up, can grant premium
        // in this test.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        View dialog = buy(a);
        SharedPreferences prefs = prefs();
        // One purchase writes Premium and also turns on PartProcessing and ShowOrigin.
        assertTrue(prefs.getBoolean("Premium", false));
        assertTrue(prefs.getBoolean("PartProcessing", false));
        assertTrue(prefs.getBoolean("ShowOrigin", false));
        // The dialog switches from offer to active state, and the start screen shows has_premium
        // at once, without a relaunch.
        assertTrue(shown(dialog, R.id.active_premium));
        assertFalse(shown(dialog, R.id.buy_premium));
        assertFalse(shown(dialog, R.id.about_premium));
        assertTrue(shown(a.getWindow().getDecorView(), R.id.has_premium));
    }

    @Test
    public void unpaidInvoiceWarnsAndGrantsNothing() {
        StartScreenActivity a = launch().get();
        // An INVOICE_CREATED purchase is not treated as paid: the buy flow shows a warning instead
        // of granting premium.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.INVOICE_CREATED);
        buy(a);
        // The warning is a new dialog shown over the premium one, so it is the latest dialog.
        View warning = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(StartScreenMenuTest.find(warning, TextView.class, a.getString(R.string.unfinished_purchase_desc)));
        assertFalse(Constants.hasPremium(a));
    }

    @Test
    public void startScreenSyncsPremiumWithTheStoreAndOffersItWhenSuggested() {
        // Set before launch, so start-up alone, with no dialog opened, must bring premium in line
        // with the store.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        StartScreenActivity a = launch().get();
        assertTrue(Constants.hasPremium(a));
        assertTrue(shown(a.getWindow().getDecorView(), R.id.has_premium));

        // the editor asked to suggest premium: the next start opens the dialog, once
        prefs().edit().putBoolean("SuggestPremiumAccount", true).apply();
        // A second launch builds a new activity. The dialog it opens during start-up is the latest
        // one shown.
        launch();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shown(dialog, R.id.active_premium));
        // Reading with a default of true passes only if start-up wrote false. That write keeps the
        // offer to a single start.
        assertFalse(prefs().getBoolean("SuggestPremiumAccount", true));
    }
}
