/*
 * Robolectric tests that open the settings screen through the start screen's drawer and check what
 * its controls write to the default preferences. FREE and PREMIUM hold switch ids, each with
 * parallel arrays matched by index: preference keys for both, plus defaults for the free ones.
 * Premium comes from a confirmed test purchase set before the start screen launches, and the
 * @After method clears it again. The promo code test starts an AssetServer on a temporary folder,
 * then polls the main looper until an answer dialog appears.
 */
package com.belledex.yape;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.utils.Constants;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import standin.AssetServer;

import static com.belledex.yape.StartScreenMenuTest.drawer;
import static com.belledex.yape.StartScreenMenuTest.find;
import static com.belledex.yape.StartScreenMenuTest.launch;
import static com.belledex.yape.StartScreenMenuTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the start screen's drawer: switches, output quality and the
 * promo code.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Root folder handed to AssetServer.start. JUnit creates it before each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * FREE, FREE_PREFS and FREE_DEFAULTS are parallel arrays, and their lengths must match. Index
     * i pairs a switch, its key and its value before any click; for example, index 2 is
     * high_quality_filters, HighFiltersQuality, false.
     */
    private static final int[] FREE = {R.id.ask_resolution, R.id.show_save_dialog, R.id.high_quality_filters,
            R.id.show_tutor, R.id.show_anim, R.id.ask_before_download};
    private static final String[] FREE_PREFS = {"AskResolution", "ShowSaveDialog", "HighFiltersQuality",
            "ShowTutorials", "ShowAnim", "AskBeforeDownloading"};
    private static final boolean[] FREE_DEFAULTS = {true, true, false, true, true, true};
    /**
     * PREMIUM and PREMIUM_PREFS are paired by index in the same way. Without premium these
     * switches are expected to be disabled.
     */
    private static final int[] PREMIUM = {R.id.enable_show_origin, R.id.enable_part_process, R.id.allow_4k};
    private static final String[] PREMIUM_PREFS = {"ShowOrigin", "PartProcessing", "Allow4k"};

    @After
    public void noPurchase() {
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    /**
     * Builds settings from the intent the drawer's settings item started, so it opens the way the
     * start screen opens it. The main looper is then idled so queued start-up work has run.
     */
    private static SettingsActivity openSettings() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                drawer(launch().get(), R.id.action_settings)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @Test
    public void switchesWritePreferencesPremiumOnesOnlyWithPremium() {
        SettingsActivity s = openSettings();
        SharedPreferences prefs = prefs();
        for (int i = 0; i < FREE.length; i++) {
            s.findViewById(FREE[i]).performClick();
            // One click flips each free switch, so the stored value must be the opposite of its
            // default. Because the default is also the fallback, a click that writes nothing fails
            // as well.
            assertEquals(FREE_PREFS[i], !FREE_DEFAULTS[i], prefs.getBoolean(FREE_PREFS[i], FREE_DEFAULTS[i]));
        }
        for (int i = 0; i < PREMIUM.length; i++) {
            // Without premium each premium switch is disabled. Clicking it must not store the key
            // at all, not even as false.
            assertFalse(s.findViewById(PREMIUM[i]).isEnabled());
            s.findViewById(PREMIUM[i]).performClick();
            assertFalse(PREMIUM_PREFS[i], prefs.contains(PREMIUM_PREFS[i]));
        }
        assertEquals(View.GONE, s.findViewById(R.id.about_4k).getVisibility());

        // Opens the quality list and picks its second entry. The checks show that entry stores 95
        // in SaveQuality and is shown as JPG 95%.
        s.findViewById(R.id.output_quality).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(95, prefs.getInt("SaveQuality", 100));
        assertEquals("JPG 95%", ((TextView) s.findViewById(R.id.output_quality_value)).getText().toString());
    }

    @Test
    public void premiumSwitchesWorkAfterThePremiumPurchase() {
        // Set before openSettings launches the start screen, so premium is granted during that
        // launch.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        SettingsActivity s = openSettings();
        assertTrue(Constants.hasPremium(s));
        assertEquals(View.VISIBLE, s.findViewById(R.id.about_4k).getVisibility());
        // premium turned ShowOrigin and PartProcessing on; Allow4k starts off
        boolean[] before = {true, true, false};
        // Each premium switch is enabled and flips from its expected start value. For example,
        // ShowOrigin goes from true to false and Allow4k from false to true.
        for (int i = 0; i < PREMIUM.length; i++) {
            assertTrue(s.findViewById(PREMIUM[i]).isEnabled());
            s.findViewById(PREMIUM[i]).performClick();
            assertEquals(PREMIUM_PREFS[i], !before[i], prefs().getBoolean(PREMIUM_PREFS[i], before[i]));
        }
    }

    @Test
    public void promoCodeIsCheckedOnlineAndTheRefusalReportsAnInvalidCode() throws Exception {
        SettingsActivity s = openSettings();
        // try-with-resources closes the server once the answer has arrived or the wait has run
        // out.
        try (AssetServer server = AssetServer.start(mFolder.getRoot())) {
            s.findViewById(R.id.promocode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
            // With null text, find takes the first EditText in the request dialog.
            find(request.getWindow().getDecorView(), EditText.class, null).setText("SPRING2024");
            request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button closes the request dialog before any answer has come.
            assertFalse(request.isShowing());

            // The answer is not in place after a single idle. The loop therefore idles every 50 ms
            // for up to 20 seconds until a SweetAlertDialog is the latest dialog. If it times out,
            // the checks below fail.
            long end = System.currentTimeMillis() + 20000;
            while (!(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Dialog answer = ShadowDialog.getLatestDialog();
        // The refusal shows the unknown-promocode text. The progress field is back to null,
        // premium stays off, and no file for the code is kept under data/promocodes.
        assertNotNull(find(answer.getWindow().getDecorView(), TextView.class, s.getString(R.string.unknown_promocode)));
        assertNull(s.mDownloadProgress);
        assertFalse(Constants.hasPremium(s));
        assertFalse(new File(s.getFilesDir(), "data/promocodes/SPRING2024").exists());
    }
}
