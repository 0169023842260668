/*
 * Robolectric tests that launch the start screen from the manifest's launcher intent and drive it
 * as a user would. They cover the drawer items, cross-promotion links, the first-run tutorial and
 * notification prompt, the update check and the gallery permission path. The static helpers
 * launch, drawer, chosen, find and prefs are also used by the premium and settings tests, so
 * changing them changes those tests too. Before asserting, steps idle the main looper or pause and
 * resume the activity so queued work and resume-time updates have run.
 */
package com.belledex.yape;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belledex.yape.utils.Constants;
import com.belledex.yape.view.FancyButtons;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import me.toptas.fancyshowcase.FancyShowCaseView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen's drawer, cross-promotion links and start-up flow (tutorial, notification
 * prompt, update check), from the manifest's launcher as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenMenuTest {

    /**
     * setup takes the activity through create, start, resume and visible. Idling then runs
     * start-up work posted to the main looper. The controller is returned so callers can pause and
     * resume the activity later.
     */
    static ActivityController<StartScreenActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StartScreenActivity> c = Robolectric.buildActivity(StartScreenActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Taps a drawer item; returns the intent the start screen started, if any. */
    static Intent drawer(StartScreenActivity a, int itemId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Takes the oldest started intent not yet taken and removes it from the list. It is null
        // when none is pending, as when the item only shows a dialog.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The intent a chooser offers. */
    static Intent chosen(Intent chooser) {
        // Fails the calling test unless the intent is a chooser. The inner intent is kept in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The first view under root of the type, with the text if text is not null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Search is depth-first, and root is checked before its children. Text is compared only
        // when given, and then type must be TextView or a subclass, because root is cast to
        // TextView.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        // The loop condition tests for ViewGroup before each step, so a leaf view ends its branch
        // with no children searched.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // Null when nothing below root matches. Callers pass the result to assertNotNull or use it
        // directly.
        return null;
    }

    static SharedPreferences prefs() {
        // The app's default preferences, where the start screen keeps flags such as
        // MainMenuTutorial, OfferEnableNotifications and SuggestPremiumAccount.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void drawerItemsOpenScreensMailShareAndWhatsNew() {
        StartScreenActivity a = launch().get();
        // Each drawer call takes the next started intent, so this order pairs each item with the
        // intent it started.
        assertEquals(SettingsActivity.class.getName(), drawer(a, R.id.action_settings).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), drawer(a, R.id.action_about).getComponent().getClassName());
        assertEquals(PrivatePolicyActivity.class.getName(), drawer(a, R.id.action_private_policy).getComponent().getClassName());

        Intent mail = chosen(drawer(a, R.id.action_feedback));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{a.getString(R.string.feedback_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(a.getString(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body carries vendor and version lines. They are checked as one substring that
        // includes the line break and the leading space.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Vendor: RuStore\n App Version: 2.10.52"));
        mail = chosen(drawer(a, R.id.action_suggest_idea));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(a.getString(R.string.to_suggest_an_idea), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 2.10.52"));

        // R.string.vendor is "rustore": the RuStore page is recommended
        Intent share = chosen(drawer(a, R.id.action_share_friends));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text ends with a blank line followed by the store URL from resources.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + a.getString(R.string.app_url_rustore)));

        drawer(a, R.id.action_whats_new);
        // What's new opens an AlertDialog rather than an activity. Its title is the prefix string,
        // a space, then the version.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(whatsNew.isShowing());
        assertEquals(a.getString(R.string.whats_new_prefix) + " 2.10.52", shadowOf(whatsNew).getTitle().toString());

        drawer(a, R.id.action_premium);
        // The premium item shows a dialog that holds buy_premium, the same dialog
        // PremiumDialogTest drives.
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        assertNotNull(premium.findViewById(R.id.buy_premium));
    }

    @Test
    public void crossPromotionOpensStorePageAndHidesTheUsedLink() {
        ActivityController<StartScreenActivity> c = launch();
        StartScreenActivity a = c.get();
        // The five link ids in the order of assertShown's flags. On a fresh start only the first
        // two are visible.
        int[] links = {R.id.show_clipmaker_page, R.id.show_invaders_page, R.id.goto_parrots_link,
                R.id.show_buest_page, R.id.show_chrono_page};
        assertShown(a, links, true, true, false, false, false);

        a.findViewById(R.id.show_clipmaker_page).performClick();
        // Using the clipmaker link opens its store page with ACTION_VIEW.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(a.getString(R.string.clipmaker_url_rustore)), view.getData());
        // The pause and resume bring the change into effect: clipmaker is hidden and parrots
        // appears, while invaders, never used, stays shown.
        c.pause().resume();
        assertShown(a, links, false, true, true, false, false);

        a.findViewById(R.id.goto_parrots_link).performClick();
        assertEquals(Uri.parse(a.getString(R.string.funny_parrots_link)), shadowOf(a).getNextStartedActivity().getData());
        c.pause().resume();
        // Using parrots hides it on the next resume and reveals buest in its place.
        assertShown(a, links, false, true, false, true, false);
    }

    /**
     * shown must hold at least as many flags as ids. A failure message names the id by its
     * resource entry name.
     */
    private static void assertShown(StartScreenActivity a, int[] ids, boolean... shown) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals(a.getResources().getResourceEntryName(ids[i]), shown[i],
                    a.findViewById(ids[i]).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void firstRunShowsMenuTutorialAndAsksForNotificationsThenWhatsNew() {
        StartScreenActivity a = launch().get();
        // On a first run the tutorial overlay sits among the window's views, with the main menu
        // text.
        FancyShowCaseView tutorial = find(a.getWindow().getDecorView(), FancyShowCaseView.class, null);
        assertNotNull(find(tutorial, TextView.class, a.getString(R.string.about_main_menu)));
        // MainMenuTutorial is already false while the overlay shows, so the tutorial will not
        // appear on a later start.
        assertFalse(prefs().getBoolean("MainMenuTutorial", true));
        tutorial.performClick();
        // A click on the overlay removes it from its parent.
        assertNull(tutorial.getParent());

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // After the tutorial the start screen asks for POST_NOTIFICATIONS, and no AlertDialog is
        // shown yet.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(a).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting the permission and passing the result back clears OfferEnableNotifications,
        // then shows the what's new dialog.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(prefs().getBoolean("OfferEnableNotifications", true));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void declinedNotificationRationaleStillShowsWhatsNew() {
        // When a rationale is wanted, the start screen shows its own explanation dialog instead of
        // requesting at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        StartScreenActivity a = launch().get();
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(rationale.getWindow().getDecorView(), TextView.class, a.getString(R.string.ask_about_notifications)));
        // Declining the explanation requests no permission, still clears OfferEnableNotifications,
        // and goes on to the what's new dialog.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertFalse(prefs().getBoolean("OfferEnableNotifications", true));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void laterRunChecksForUpdatesWhichTheStoreDoesNotOffer() {
        // Marking the tutorial as seen skips the first-run flow, so start-up reaches the update
        // check.
        prefs().edit().putBoolean("MainMenuTutorial", false).apply();
        Constants.CheckUpdates = true;
        long before = System.currentTimeMillis() / 1000L;
        StartScreenActivity a = launch().get();
        // Start-up stores the check time in seconds, at least the second taken before launch, and
        // clears the static CheckUpdates flag.
        assertTrue(prefs().getLong("CheckUpdates", 0) >= before);
        assertFalse(Constants.CheckUpdates);
        // no update: no store page, no update flow
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    public void deniedGalleryPermissionOffersTheAppSettings() {
        StartScreenActivity a = launch().get();
        FancyButtons buttons = a.findViewById(R.id.buttons);
        buttons.draw(new Canvas(Bitmap.createBitmap(buttons.getWidth(), buttons.getHeight(), Bitmap.Config.ARGB_8888)));
        // The centre of the buttons is the middle button, the gallery. No permission is granted in
        // this test, so the tap requests READ_MEDIA_IMAGES.
        float x = buttons.getWidth() / 2f, y = buttons.getHeight() / 2f;
        buttons.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        buttons.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // A denial shows a dialog with an open-settings button.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        View alert = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(alert, TextView.class, a.getString(R.string.open_settings)).performClick();
        // The intent is read from the application's shadow. It opens this package's details page
        // in the system settings.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + a.getPackageName()), intent.getData());
    }
}
