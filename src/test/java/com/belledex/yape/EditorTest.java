/*
 * Drives the editor end to end through EditorDriver and checks what the user would get. Each test
 * opens a generated 320x240 photo, works its tools through the tools sheet and toolbar, then
 * inspects the committed image, the shown screen, files written to storage, started intents, the
 * clipboard and preferences. The helpers here build on the driver: edited opens a photo and
 * commits one brightness change so save, share, copy and leave paths have an edit to act on.
 * Preferences are written with commit() so they are stored before the step that reads them.
 */
package com.belledex.yape;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.belledex.yape.utils.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import static com.belledex.yape.EditorDriver.*;
import static com.belledex.yape.EditorOpenTest.BLUE;
import static com.belledex.yape.EditorOpenTest.RED;
import static com.belledex.yape.EditorOpenTest.photo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's own jobs: tools sheet, confirm/cancel/undo, save, share, copy, crash backup, leaving, ads. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Default shared preferences of the test application; tests put the app's setting keys here.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the brightness wheel at fraction at of its length; returns the value it shows. */
    static int setBrightness(MainActivity a, float at) {
        // The tap lands on the seek bar inside the wheel, and the value returned is the wheel's
        // own reading, not the fraction; tests only rely on it being above 0 for fractions past
        // the middle.
        SeekBar bar = a.mWheel.findViewById(R.id.wheel_value);
        tap(bar, bar.getWidth() * at, bar.getHeight() / 2f);
        return a.mWheel.getValue();
    }

    /**
     * Adds v to each RGB channel, capped at 255 so a bright channel saturates instead of wrapping:
     * 240 plus 30 gives 255. Color.rgb makes the result opaque.
     */
    static int plus(int color, int v) {
        return Color.rgb(Math.min(255, Color.red(color) + v),
                Math.min(255, Color.green(color) + v), Math.min(255, Color.blue(color) + v));
    }

    /** The shown picture: red and blue halves of the 320x240 photo, each changed by v. */
    static void assertShows(MainActivity a, int v) {
        // Reads the drawn view rather than image(a), so an uncommitted preview counts; one pixel
        // is sampled in each half of the middle row.
        Bitmap screen = screen(a.mImageView);
        int y = screen.getHeight() / 2;
        assertEquals(plus(RED, v), screen.getPixel(screen.getWidth() / 4, y));
        assertEquals(plus(BLUE, v), screen.getPixel(screen.getWidth() * 3 / 4, y));
    }

    /** A photo opened and brightened once; returns the editor. */
    static MainActivity edited(String name) {
        // Confirming makes the committed image differ from the file that was opened, so the editor
        // has an edit to save, share or ask about.
        MainActivity a = open(photo(320, 240), name);
        chooseTool(a, R.string.tool_brightness);
        setBrightness(a, 0.9f);
        confirm(a);
        return a;
    }

    static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        // Sizes must match first; then every seventh pixel in each direction is compared exactly,
        // 46 by 35 = 1610 samples for a 320x240 image.
        for (int y = 0; y < expected.getHeight(); y += 7)
            for (int x = 0; x < expected.getWidth(); x += 7)
                assertEquals(expected.getPixel(x, y), actual.getPixel(x, y));
    }

    /**
     * Decodes through the content resolver, so FileProvider URIs from sharing or the clipboard are
     * read the way a receiving app would.
     */
    static Bitmap read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Clears the test purchase after every test so premium set in one test does not carry into the
     * next.
     */
    @After
    public void noPurchase() {
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    @Test
    public void toolFromTheSheetPreviewsThenCancelsOrUndoesOrConfirmsIntoTheImage() {
        MainActivity a = open(photo(320, 240), "photo.png");
        chooseTool(a, R.string.tool_brightness);
        assertEquals(a.getString(R.string.tool_brightness), a.mTitle.getText().toString());
        int v = setBrightness(a, 0.9f);
        assertTrue(v > 0);
        assertShows(a, v);
        // Pixel (10, 10) lies in the red half; the committed image is still unchanged while the
        // wheel only previews.
        assertEquals(RED, image(a).getPixel(10, 10));      // only a preview so far
        cancel(a);
        assertEquals(MainActivity.Mode.None, a.mMode);
        assertShows(a, 0);
        assertFalse(a.mSaveButton.isShown());

        chooseTool(a, R.string.tool_brightness);
        setBrightness(a, 0.9f);
        click(a.mUndo);
        // Undo resets the wheel to 0 while the tool stays open, so a new value can be set and
        // confirmed.
        assertEquals(0, a.mWheel.getValue());
        assertShows(a, 0);
        v = setBrightness(a, 0.6f);
        confirm(a);
        assertEquals(MainActivity.Mode.None, a.mMode);
        assertEquals(plus(RED, v), image(a).getPixel(10, 10));
        assertEquals(plus(BLUE, v), image(a).getPixel(310, 230));
        // get is called as (230, 310), the transpose of getPixel's (310, 230), and element 2 is
        // checked against the blue channel.
        assertEquals(Color.blue(plus(BLUE, v)), a.mWorking.get(230, 310)[2], 0);
        assertShows(a, v);
        assertTrue(a.mSaveButton.isShown() && a.mShareButton.isShown() && a.mCopyButton.isShown());
        assertTrue(a.findViewById(R.id.tools_menu).isShown());
    }

    @Test
    public void saveWritesThePictureWhereTheSaveDialogPoints() throws Exception {
        MainActivity a = edited("photo.png");
        prefs().edit().putInt("ProcImagesNum", 20).commit();
        click(a.mSaveButton);
        Intent create = nextForResult(a);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/png", create.getType());
        // The suggested title is the opened file's base name, an underscore, a date-time stamp and
        // .png.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("photo_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
        // the document the user creates in the save dialog
        File target = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "my copy.png");
        // Created empty so the app writes into an existing document, as the system picker hands
        // back.
        target.createNewFile();
        Uri uri = FileProvider.getUriForFile(a, EditorDriver.AUTHORITY, target);
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        // Saving finishes off the main thread; the dialog that appears afterwards marks the write
        // as done.
        idleUntil(() -> dialog() != null);
        assertSamePixels(image(a), BitmapFactory.decodeFile(target.getPath()));
        // closing the success note leads to the review flow, which the store stand-in never opens
        clickText("OK");
        // AskForRateApp is still true after the note is closed.
        assertTrue(prefs().getBoolean("AskForRateApp", true));
    }

    @Test
    public void withoutTheSaveDialogThePhotoGoesToPicturesYapeAtTheSaveQuality() throws Exception {
        prefs().edit().putBoolean("ShowSaveDialog", false).putInt("SaveQuality", 50).commit();
        MainActivity a = edited("photo.jpg");
        click(a.mSaveButton);
        idleUntil(() -> dialog() != null);
        // With the save dialog off, the picture goes straight into the public Pictures/YAPE
        // folder; exactly one file is expected there because each test starts with new folders.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YAPE").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("photo_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        image(a).compress(Bitmap.CompressFormat.JPEG, 50, expected);
        // Byte equality with the committed image compressed as JPEG at quality 50 shows the
        // SaveQuality setting, not only the format, was used.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void shareAndCopyHandOnTheEditedPictureThroughTheFileProvider() throws Exception {
        MainActivity a = edited("photo.png");
        click(a.mShareButton);
        Intent send = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Authority, the images path and the name image.png are all fixed in the shared URI.
        assertEquals("content://com.belledex.yape.fileprovider/images/image.png", shared.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertSamePixels(image(a), read(shared));

        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        click(a.mCopyButton);
        // Copying finishes off the main thread, so idling goes on until the clipboard holds a
        // clip.
        idleUntil(clipboard::hasPrimaryClip);
        assertSamePixels(image(a), read(clipboard.getPrimaryClip().getItemAt(0).getUri()));
        idleUntil(() -> dialog() == null);   // the "preparing" note is gone
    }

    @Test
    public void afterACrashTheStartScreenResumesTheLastConfirmedPicture() throws Exception {
        MainActivity a = edited("photo.png");
        File backups = new File(new FileUtil(a).getBackupsDir());
        File session = new File(backups, FileUtil.SESSION_FILE_NAME);
        assertSamePixels(image(a), BitmapFactory.decodeFile(session.getPath()));

        // An uncaught exception on a separate thread; the assertions below expect it to have
        // turned the session file into the backup file.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crash.start();
        crash.join();
        assertFalse(session.exists());
        assertTrue(new File(backups, FileUtil.BACKUP_FILE_NAME).exists());

        StartScreenActivity start = startScreen(new Intent(Intent.ACTION_MAIN));
        click(start.findViewById(R.id.resume_session));
        // The resumed editor must show the same pixels as the one still held in a.
        assertSamePixels(image(a), image(launchEditor()));
    }

    @Test
    public void cancelLeavesTheEditorAtOnceWithoutEditsAndAfterAQuestionWithEdits() {
        MainActivity a = open(photo(320, 240), "photo.png");
        // With nothing confirmed yet, cancel finishes the editor without asking.
        cancel(a);
        assertTrue(a.isFinishing());

        MainActivity b = edited("photo.png");
        cancel(b);
        assertTrue(findText(b.getString(R.string.ask_about_exit_to_start_screen)) != null);
        // Cancel in the question keeps the editor open; do_it on the second try finishes it.
        clickText(b.getString(R.string.cancel));
        assertFalse(b.isFinishing());
        cancel(b);
        clickText(b.getString(R.string.do_it));
        assertTrue(b.isFinishing());
    }

    @Test
    public void tutorialsShowOnFirstUseOnlyWithShowTutorialsAndHelpShowsThemAnyTime() {
        // With ShowTutorials off, choosing the tool shows no tips, but Help in the menu shows them
        // anyway.
        prefs().edit().putBoolean("ShowTutorials", false).commit();
        MainActivity a = open(photo(320, 240), "photo.jpg");
        String tips = a.getString(R.string.about_circle_crop);
        chooseTool(a, R.string.tool_circle_crop);
        assertNull(findText(tips));
        click(a.mMenu);
        clickText(a.getString(R.string.action_help));
        clickText(tips);                       // a tap closes the overlay
        assertNull(findText(tips));
        cancel(a);

        // With ShowTutorials on and the ShowAboutCircleCrop key removed, choosing the tool again
        // shows the tips.
        prefs().edit().putBoolean("ShowTutorials", true).remove("ShowAboutCircleCrop").commit();
        chooseTool(a, R.string.tool_circle_crop);
        assertTrue(findText(tips) != null);
    }

    @Test
    public void bannerComesAfterTwoEditsAndPremiumToolsConfirmOnlyWithPremium() {
        // Starting from ProcImagesNum 1, the banner is absent after the first confirmed edit and
        // present after the second.
        prefs().edit().putInt("ProcImagesNum", 1).commit();
        MainActivity a = edited("photo.png");
        chooseTool(a, R.string.tool_brightness);
        assertEquals(0, a.mAdContainer.getChildCount());
        setBrightness(a, 0.7f);
        confirm(a);
        chooseTool(a, R.string.tool_brightness);
        assertEquals(1, a.mAdContainer.getChildCount());    // the banner (the stand-in loads no ad)
        cancel(a);

        // premium tool: its preview works, but without premium ok waits for a rewarded ad that never comes
        Bitmap before = image(a);
        levelHorizon(a);
        confirm(a);
        assertEquals(MainActivity.Mode.HorizonAlignment, a.mMode);
        // Bitmap does not override equals, so this checks the committed bitmap is still the very
        // same object.
        assertEquals(before, image(a));

        // With a confirmed premium purchase, a fresh editor lets ok commit the horizon tool and
        // return to Mode.None.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        MainActivity b = open(photo(320, 240), "photo.png");
        levelHorizon(b);
        confirm(b);
        assertEquals(MainActivity.Mode.None, b.mMode);
        assertTrue(image(b).getWidth() < 320);               // turned and cut to the level frame
    }

    /** Horizon tool, marked premium in the tools sheet: a slanted line drawn over the picture, then Align. */
    static void levelHorizon(MainActivity a) {
        // toolRow is used instead of chooseTool so the row's premium logo can be checked before
        // tapping it.
        View row = toolRow(a, R.string.tool_horizon);
        assertTrue(row.findViewById(R.id.premium_logo).isShown());
        click(row);
        // Source points (40, 60) to (280, 180) give a line sloping by 0.5, drawn in eight move
        // steps.
        dragOnImage(a, 40, 60, 280, 180);
        click(a.findViewById(R.id.align_horizon));
        assertTrue(a.mConfirm.isShown());
    }
}
