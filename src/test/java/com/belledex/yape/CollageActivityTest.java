/*
 * Drives the collage maker from start to end. Setup opens the start screen, taps its buttons near
 * the top to get the collage intent, builds CollageActivity from that intent and draws its window
 * once. A cell is filled by tapping it, which starts a gallery request, then answering that
 * request with a PNG written to the cache. Touches go to the mask view at points given in collage
 * pixels and mapped through the preview. Tests read pixels of getResultImage within a tolerance
 * and check preferences, dialogs, started intents and the clipboard.
 */
package com.belledex.yape;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.view.FancyButtons;
import com.belledex.yape.view.FilterStrengthBar;
import com.belledex.yape.utils.Constants;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import me.toptas.fancyshowcase.FancyShowCaseView;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collage maker, opened from the start screen's collage button. Cells are filled through the
 * gallery result the activity asked for; what a job made is read from the collage it exports.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageActivityTest {
    /** Test image quadrants: top-left, top-right, bottom-left, bottom-right. */
    private static final int[] QUADS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
    private Application mApp;
    private CollageActivity mActivity;
    private ShadowActivity mShadow;

    @Before
    public void openFromStartScreen() {
        mApp = RuntimeEnvironment.getApplication();
        // Granted up front, so tapping a cell goes straight to the gallery; the permission test
        // denies it again to see the request.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        FancyButtons buttons = start.findViewById(R.id.buttons);
        // The buttons are drawn once into a throwaway bitmap before being touched. The tap at the
        // horizontal middle, 12% down, is the collage button.
        buttons.draw(new Canvas(Bitmap.createBitmap(buttons.getWidth(), buttons.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = buttons.getWidth() / 2f, y = buttons.getHeight() * 0.12f;
        buttons.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        buttons.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The start screen only records the intent; building the activity from it keeps its
        // extras.
        Intent collage = shadowOf(start).getNextStartedActivity();
        mActivity = Robolectric.buildActivity(CollageActivity.class, collage).setup().get();
        mShadow = shadowOf(mActivity);
        drawWindow();
    }

    @After
    public void forgetFileProviderRoots() {
        EditorDriver.freshFileProviderRoots();
    }

    @Test
    public void formatAndLayoutRebuildTheCellsAndKeepTheImages() throws Exception {
        // Layout "1" on 1080x1350 stacks two cells, 11..664 and 686..1339 high, and y 337 and 1012
        // are their middles.
        fillCell(540, 337, image(Color.RED));
        fillCell(540, 1012, image(Color.BLUE));
        mActivity.findViewById(R.id.choose_format).performClick();
        mActivity.findViewById(R.id.aspect_16_9).performClick();
        mActivity.findViewById(R.id.choose_layout).performClick();
        RecyclerView layouts = mActivity.findViewById(R.id.collage_layout);
        assertEquals(17, layouts.getAdapter().getItemCount());
        // The images are kept by index when cells are rebuilt, so cell 0's red lands in the left
        // column and cell 1's blue in the right.
        layouts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view).performClick();

        // Layout "2" on 1920x1080: two columns, the images kept by index.
        Bitmap out = result();
        assertEquals(1920, out.getWidth());
        assertEquals(1080, out.getHeight());
        assertColor(Color.RED, out, 480, 540);
        assertColor(Color.BLUE, out, 1440, 540);
        // On 1920 px the column middles are 480 and 1440, and the gap at 960 shows the black
        // background.
        assertColor(Color.BLACK, out, 960, 540);
    }

    @Test
    public void galleryPermissionIsAskedBeforeTheGalleryOpens() throws Exception {
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(540, 337);
        // With the permission denied, the tap asks for it instead of opening the gallery. The test
        // then grants it and calls onRequestPermissionsResult itself, after which the gallery
        // request is next.
        assertEquals(CollageActivity.GALLERY_PERMISSION_REQUEST_CODE, mShadow.getLastRequestedPermission().requestCode);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        mActivity.onRequestPermissionsResult(CollageActivity.GALLERY_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Cell picks carry request code 1889, which answerGallery asserts; the background picker
        // carries 1871.
        answerGallery(1889, image(Color.RED));
        assertColor(Color.RED, result(), 540, 337);
    }

    @Test
    public void cellPhotoIsPlacedMirroredTurnedPannedReplacedAndRemoved() throws Exception {
        // Layout "1" on 1080x1350: cell 0 is (11,11)-(1069,664); its quarters are sampled.
        fillCell(540, 337, image(QUADS));
        assertCell0(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW);
        // The icon at (83,83) mirrors the photo: left and right quarters swap.
        tap(83, 83);
        assertCell0(Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN);
        // The icon at (227,83) turns the photo a quarter clockwise: the new top-left is the old
        // bottom-left, and so on round.
        tap(227, 83);
        assertCell0(Color.YELLOW, Color.BLUE, Color.GREEN, Color.RED);
        // Dragged 100 px down: the 300x400 picture shows its upper rows.
        drag(540, 337, 540, 437);
        assertCell0(Color.YELLOW, Color.BLUE, Color.YELLOW, Color.BLUE);

        // The top-right icon at (1005,75) opens a dialog. pick_new_image replaces the photo, while
        // yes removes it, leaving the cell black and save hidden again.
        tap(1005, 75);
        clickDialogButton(mActivity.getString(R.string.pick_new_image));
        answerGallery(1889, image(Color.MAGENTA));
        assertCell0(Color.MAGENTA, Color.MAGENTA, Color.MAGENTA, Color.MAGENTA);
        tap(1005, 75);
        clickDialogButton(mActivity.getString(R.string.yes));
        assertCell0(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
        assertEquals(View.GONE, mActivity.mSave.getVisibility());
    }

    @Test
    public void pinchZoomsAndTwoFingersTurnOnlyTheTouchedCell() throws Exception {
        fillCell(540, 337, image(QUADS));
        fillCell(540, 1012, image(QUADS));
        PointF c0 = toView(540, 337), c1 = toView(540, 1012);
        // Span 180 -> 220 starts the pinch, 220 -> 440 doubles the picture.
        twoFingers(c0, new PointF(c0.x + 180, c0.y), new PointF(c0.x + 220, c0.y), new PointF(c0.x + 440, c0.y));
        // After the doubling, all four sampled points of cell 0 fall in the red quarter, while
        // cell 1 is untouched.
        assertCell0(Color.RED, Color.RED, Color.RED, Color.RED);
        assertCell1(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW);
        // The second finger goes half a turn around the first.
        PointF[] turn = new PointF[5];
        // Five points at 0°, 45°, ... 180° on a 150 px circle around c1 turn the second finger
        // half a turn, so cell 1's quarters come out swapped corner for corner.
        for (int i = 0; i < turn.length; i++) {
            double a = Math.toRadians(45 * i);
            turn[i] = new PointF(c1.x + (float) (150 * Math.cos(a)), c1.y + (float) (150 * Math.sin(a)));
        }
        twoFingers(c1, turn);
        assertCell1(Color.YELLOW, Color.GREEN, Color.BLUE, Color.RED);
        assertCell0(Color.RED, Color.RED, Color.RED, Color.RED);
    }

    @Test
    public void cellFilledAfterAnotherWasZoomedKeepsItsOwnSize() throws Exception {
        fillCell(540, 337, image(QUADS));
        PointF c0 = toView(540, 337);
        twoFingers(c0, new PointF(c0.x + 180, c0.y), new PointF(c0.x + 220, c0.y), new PointF(c0.x + 440, c0.y));
        fillCell(540, 1012, image(QUADS));
        // Cell 1 must start at its own default fit, not at the scale cell 0 was zoomed to.
        assertCell1(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW);
        assertCell0(Color.RED, Color.RED, Color.RED, Color.RED);
    }

    @Test
    public void borderWidthColourTransparentAndReset() throws Exception {
        fillCell(540, 337, image(Color.RED));
        mActivity.findViewById(R.id.border_width).performClick();
        // Opening border width for the first time sets the FirstUseCollageBorderWidth preference
        // to false.
        assertFalse(prefs().getBoolean("FirstUseCollageBorderWidth", true));
        // The width is set through the SeekBar nested inside the brush_size FilterStrengthBar.
        SeekBar width = mActivity.findViewById(R.id.brush_size).findViewById(R.id.filter_strength);
        width.setProgress(50);
        // Cell 0 is now (50,50)-(1030,625): the margin shows the black background.
        assertColor(Color.BLACK, result(), 30, 300);
        assertColor(Color.RED, result(), 60, 300);

        mActivity.findViewById(R.id.border_color).performClick();
        pickColour();
        // The colour picker starts at white, so confirming it paints the border white at x 50; a
        // transparent border shows the red photo there instead.
        assertColor(Color.WHITE, result(), 50, 300);
        mActivity.findViewById(R.id.transparent_border).performClick();
        assertColor(Color.RED, result(), 50, 300);

        mActivity.findViewById(R.id.border_color).performClick();
        pickColour();
        mActivity.findViewById(R.id.clear_border_settings).performClick();
        // Reset puts the width back to 11, so cell 0 starts at x 11 again and x 11 and 30 both
        // read red.
        assertEquals(11, ((FilterStrengthBar) mActivity.findViewById(R.id.brush_size)).getValue());
        assertColor(Color.RED, result(), 30, 300);
        assertColor(Color.RED, result(), 11, 300);
    }

    @Test
    public void backgroundImageColourAndClear() throws Exception {
        mActivity.findViewById(R.id.background_image).performClick();
        mActivity.findViewById(R.id.choose_background).performClick();
        answerGallery(1871, image(QUADS));
        // The background covers the canvas: its corners show in the 11 px margin.
        assertColor(Color.RED, result(), 5, 5);
        assertColor(Color.YELLOW, result(), 1075, 1345);
        // Blur 0 draws the plain picture again.
        FilterStrengthBar blur = mActivity.findViewById(R.id.background_blur);
        // Moving the blur to 10 and back to 0 checks that zero draws the unblurred picture again.
        blur.setValue(10);
        blur.setValue(0);
        assertColor(Color.RED, result(), 5, 5);

        mActivity.findViewById(R.id.background_color).performClick();
        pickColour();
        assertColor(Color.WHITE, result(), 5, 5);
        assertColor(Color.WHITE, result(), 1075, 1345);
        mActivity.findViewById(R.id.clear_background).performClick();
        assertColor(Color.BLACK, result(), 5, 5);
        // No photo in any cell: leaving asks nothing.
        mActivity.mCancel.performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void saveThroughTheDialogAndStraightToPictures() throws Exception {
        fillBoth();
        mActivity.mSave.performClick();
        // Save asks for a target with ACTION_CREATE_DOCUMENT. Answering with a cache file URI lets
        // the test decode exactly what was written.
        ShadowActivity.IntentForResult request = mShadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        File target = new File(mApp.getCacheDir(), "collage.jpg");
        mShadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // waitFor polls, idling the looper, until a dialog shows, after which the file is decoded.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertBothImages(BitmapFactory.decodeFile(target.getPath()));
        // ProcImagesNum counts saved collages: one after this save.
        assertEquals(1, prefs().getInt("ProcImagesNum", 0));

        // With ShowSaveDialog off, the next save writes straight into Pictures/YAPE. A new latest
        // dialog marks that it is done, and the folder then holds one file.
        prefs().edit().putBoolean("ShowSaveDialog", false).commit();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        mActivity.mSave.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YAPE");
        assertEquals(1, dir.list().length);
        assertBothImages(BitmapFactory.decodeFile(dir.listFiles()[0].getPath()));
        // Saved: leaving asks nothing.
        mActivity.mCancel.performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void shareAndCopyHandOnTheCollage() throws Exception {
        fillBoth();
        File shared = new File(mApp.getCacheDir(), "images/image.png");
        // Drains the intents started so far, so the next one read is the share.
        while (mShadow.getNextStartedActivity() != null) {
            // the gallery requests
        }
        mActivity.mShare.performClick();
        waitFor(() -> mShadow.peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
        // The ACTION_SEND intent sits two levels down, in EXTRA_INTENT of EXTRA_INTENT of the
        // started intent.
        Intent send = mShadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.belledex.yape.fileprovider/images/image.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertBothImages(BitmapFactory.decodeFile(shared.getPath()));
        // The shared file is deleted, so the copy must write it again before it can be decoded.
        assertTrue(shared.delete());

        mActivity.mCopyClipboard.performClick();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("content://com.belledex.yape.fileprovider/images/image.png",
                clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertBothImages(BitmapFactory.decodeFile(shared.getPath()));
    }

    @Test
    public void tutorialOnFirstUseAndHelpThenLeavingAsksWhileUnsaved() throws Exception {
        // The tutorial already ran on this first visit and cleared FirstUseCollage. Back does not
        // finish the activity here, and five overlays are clicked away, both then and after help.
        assertFalse(prefs().getBoolean("FirstUseCollage", true));
        mActivity.onBackPressed();
        assertFalse(mActivity.isFinishing());
        assertEquals(5, clickThroughTutorial());
        mActivity.mHelp.performClick();
        assertEquals(5, clickThroughTutorial());

        // A save whose file picker was cancelled leaves the collage unsaved.
        fillBoth();
        mActivity.mSave.performClick();
        // Cancelling the document picker leaves the collage unsaved, so leaving asks first. Cancel
        // in that dialog keeps the activity, and do_it finishes it.
        mShadow.receiveResult(mShadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        mActivity.onBackPressed();
        clickDialogButton(mActivity.getString(R.string.cancel));
        assertFalse(mActivity.isFinishing());
        mActivity.mCancel.performClick();
        clickDialogButton(mActivity.getString(R.string.do_it));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void bannerStandInComesOnLaterVisitsOnceAllCellsAreFilled() throws Exception {
        // A count of 1 makes this a later visit, and ShowBannerAds is a static flag. On this
        // activity the container stays empty even with both cells filled. On the next visit it
        // gets a BannerAdView only once the second cell is filled.
        prefs().edit().putInt("ProcImagesNum", 1).commit();
        Constants.ShowBannerAds = true; // app-wide, set by the start screen's gallery button
        fillBoth();
        RelativeLayout ads = mActivity.findViewById(R.id.ad_container);
        assertEquals(0, ads.getChildCount());

        openFromStartScreen();
        ads = mActivity.findViewById(R.id.ad_container);
        fillCell(540, 337, image(Color.RED));
        assertEquals(0, ads.getChildCount());
        fillCell(540, 1012, image(Color.BLUE));
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof BannerAdView);
    }

    // --- helpers

    /** Clicks the tutorial's overlays away, one by one; returns how many there were. */
    private int clickThroughTutorial() {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        int shown = 0;
        // Stops at the first top child that is not an overlay. The loop relies on each click
        // taking its overlay off the decor, so the count is the number of overlays shown.
        for (View top = decor.getChildAt(decor.getChildCount() - 1); top instanceof FancyShowCaseView;
                top = decor.getChildAt(decor.getChildCount() - 1)) {
            top.performClick();
            shown++;
        }
        return shown;
    }

    /** Cell 0 red, cell 1 blue. */
    private void fillBoth() throws Exception {
        fillCell(540, 337, image(Color.RED));
        fillCell(540, 1012, image(Color.BLUE));
        assertEquals(View.VISIBLE, mActivity.mSave.getVisibility());
    }

    /** The exported collage: both cells filled, the cell icons left out. */
    private static void assertBothImages(Bitmap out) {
        assertEquals(1080, out.getWidth());
        assertEquals(1350, out.getHeight());
        assertColor(Color.RED, out, 540, 337);
        // (1005,75) and (83,83) are where cell icons sit on screen; red there shows the export
        // leaves them out. (540,675) lies between cell 0's bottom at 664 and cell 1's top at 686,
        // so it is background.
        assertColor(Color.RED, out, 1005, 75);
        assertColor(Color.RED, out, 83, 83);
        assertColor(Color.BLUE, out, 540, 1012);
        assertColor(Color.BLACK, out, 540, 675);
    }

    /** Confirms the colour picker at its initial colour. */
    private void pickColour() {
        // Confirms without changing the colour, so the picker's starting colour is what gets
        // applied.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A 10 second budget, checked every 20 ms with the main looper idled between checks; the
        // assert fails the test once time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Samples the quarters of a cell of layout "1" on 1080x1350 in the exported collage. */
    private void assertCell0(int tl, int tr, int bl, int br) {
        // Cells span x 11..1069 and are 653 high. x 275 and 804 are a quarter and three quarters
        // across, and top + 163 and + 490 a quarter and three quarters down.
        assertCell(11, tl, tr, bl, br);
    }

    private void assertCell1(int tl, int tr, int bl, int br) {
        assertCell(686, tl, tr, bl, br);
    }

    private void assertCell(int top, int tl, int tr, int bl, int br) {
        // Each call renders the collage anew, so it sees every change made before it.
        Bitmap out = result();
        assertColor(tl, out, 275, top + 163);
        assertColor(tr, out, 804, top + 163);
        assertColor(bl, out, 275, top + 490);
        assertColor(br, out, 804, top + 490);
    }

    private void clickDialogButton(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Finds the button by its text in the latest dialog, which must be showing, and clicks the
        // first match.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private Bitmap result() {
        return mActivity.getResultImage().first;
    }

    private void drawWindow() {
        idle();
        View root = mActivity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the canvas at a point in collage pixels. */
    private void tap(float x, float y) {
        PointF at = toView(x, y);
        touch(EditorDriver.fingers(MotionEvent.ACTION_DOWN, at));
        touch(EditorDriver.fingers(MotionEvent.ACTION_UP, at));
    }

    private void drag(float x0, float y0, float x1, float y1) {
        PointF from = toView(x0, y0), to = toView(x1, y1);
        touch(EditorDriver.fingers(MotionEvent.ACTION_DOWN, from));
        touch(EditorDriver.fingers(MotionEvent.ACTION_MOVE, to));
        touch(EditorDriver.fingers(MotionEvent.ACTION_UP, to));
    }

    /** The first finger stays at p0 while the second follows path. */
    private void twoFingers(PointF p0, PointF... path) {
        // Pointer index 1 shifted into the action makes ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // apply to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(EditorDriver.fingers(MotionEvent.ACTION_DOWN, p0));
        touch(EditorDriver.fingers(MotionEvent.ACTION_POINTER_DOWN | second, p0, path[0]));
        for (int i = 1; i < path.length; i++) {
            touch(EditorDriver.fingers(MotionEvent.ACTION_MOVE, p0, path[i]));
        }
        // The second finger lifts before the first, so the gesture ends with an ordinary
        // ACTION_UP.
        touch(EditorDriver.fingers(MotionEvent.ACTION_POINTER_UP | second, p0, path[path.length - 1]));
        touch(EditorDriver.fingers(MotionEvent.ACTION_UP, p0));
    }

    private void touch(MotionEvent event) {
        mActivity.findViewById(R.id.image_mask).dispatchTouchEvent(event);
        idle();
    }

    private PointF toView(float x, float y) {
        SubsamplingScaleImageView preview = mActivity.findViewById(R.id.image_preview);
        // Maps collage pixels to view pixels through the preview's current scale and offset, so
        // touches land right whatever its zoom.
        return preview.sourceToViewCoord(x, y);
    }

    /** Taps an empty cell and answers the gallery request with the image. */
    private void fillCell(float x, float y, Bitmap image) throws Exception {
        tap(x, y);
        answerGallery(1889, image);
    }

    private void answerGallery(int requestCode, Bitmap image) throws Exception {
        ShadowActivity.IntentForResult request = mShadow.getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The gallery request wraps an ACTION_OPEN_DOCUMENT intent in EXTRA_INTENT; the answer is
        // a PNG file URI in the cache.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File file = File.createTempFile("pick", ".png", mApp.getCacheDir());
        try (FileOutputStream os = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        mShadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** A 400x300 image: one colour, or four quadrants. */
    private static Bitmap image(int... colors) {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(colors[0]);
        Paint paint = new Paint();
        for (int i = 1; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row, so colours 1, 2 and 3 fill top-right,
            // bottom-left and bottom-right over colour 0's top-left; a single colour skips the
            // loop.
            new Canvas(b).drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
        }
        return b;
    }

    private static void assertColor(int expected, Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // A summed channel difference below 60 allows for scaling and compression, and alpha is
        // ignored.
        int d = Math.abs(Color.red(p) - Color.red(expected)) + Math.abs(Color.green(p) - Color.green(expected))
                + Math.abs(Color.blue(p) - Color.blue(expected));
        assertTrue(String.format("pixel (%d,%d) is #%08X, expected #%08X", x, y, p, expected), d < 60);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
