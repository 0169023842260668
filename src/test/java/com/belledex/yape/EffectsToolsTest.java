/*
 * Drives the editor's effects, frames, smart effects and double exposure tools end to end under
 * Robolectric, through the static EditorDriver helpers. Each test opens a synthetic solid-colour
 * photo and picks a tool. It then either downloads an item set, which pack() builds as a zip in a
 * temporary folder and a local asset server serves, or uses a bundled item. pickItem chooses the
 * item by its caption, the edit is confirmed or cancelled, and assertColor checks the resulting
 * pixels against colours that mix() predicts. Some tests set a premium test purchase on the shared
 * billing factory, and noPurchase resets it after every test.
 */
package com.belledex.yape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import standin.AssetServer;

import static com.belledex.yape.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Effects, frames, smart effects and double exposure. */
@RunWith(RobolectricTestRunner.class)
public class EffectsToolsTest {
    /**
     * Each test that serves sets makes its own subfolder of this folder and uses it as the asset
     * server's root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void noPurchase() {
        // The test purchase is held in static state of the billing factory, so it is reset here to
        // keep a premium purchase from reaching later tests.
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    /** w×h of one colour; with clearRight the right half is transparent. */
    private static Bitmap solid(int w, int h, int color, boolean clearRight) {
        // ARGB_8888 keeps an alpha channel, so the cleared half stays transparent when the bitmap
        // is compressed to PNG.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The loop starts at w / 2 only with clearRight, and otherwise at w, so it runs zero
        // times; for w = 40 it clears columns 20..39.
        for (int x = clearRight ? w / 2 : w; x < w; x++)
            for (int y = 0; y < h; y++)
                b.setPixel(x, y, Color.TRANSPARENT);
        return b;
    }

    /** The set's zip as the server has it: set/description.xml naming one <tag> item, and its PNG. */
    private static void pack(File root, String url, String set, String tag, String id, Bitmap png) throws Exception {
        // url becomes a relative path under root, so the download address's host and folders turn
        // into directories the server can map.
        File zip = new File(root, url);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder inside the zip is named by set, not by url, which lets
            // failedDownloadsWarnAndAddNothing ship a zip whose folder does not match the set's
            // name.
            z.putNextEntry(new ZipEntry(set + "/"));
            z.putNextEntry(new ZipEntry(set + "/description.xml"));
            z.write(("<resources>\n  <" + tag + " id=\"" + id + "\" file=\"a.png\"/>\n</resources>").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry(set + "/a.png"));
            // With a null png the item's file holds plain text, so decoding it as an image fails;
            // effectWhoseImageCannotBeReadLeavesThePhotoAsItIs uses this.
            if (png != null)
                png.compress(Bitmap.CompressFormat.PNG, 100, z);
            else
                z.write("not an image".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** In the tool's store, downloads the set of button downloadId, answering the question with "download". */
    private static void download(MainActivity a, int downloadId) {
        click(a.findViewById(R.id.effects_store));
        // dialog() picks up the store dialog that the click just opened; its buttons are looked up
        // on it, not on the activity.
        Dialog store = dialog();
        click(store.findViewById(downloadId));
        clickText(a.getString(R.string.download));
        // The activity clears mDownloadProgress once the download ends, whether it worked or
        // failed, so callers keep the server running until this returns.
        idleUntil(() -> a.mDownloadProgress == null);
        click(store.findViewById(R.id.close_store));
    }

    /** Taps the item captioned caption in the tool's list. */
    private static void pickItem(RecyclerView list, String caption) {
        // Each position is scrolled into view and laid out by idle() before its holder is asked
        // for, because RecyclerView binds holders only for rows it has laid out.
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            idle();
            View item = list.findViewHolderForAdapterPosition(pos).itemView;
            // contentEquals compares characters, because getText returns a CharSequence that need
            // not be a String.
            if (caption.contentEquals(((TextView) item.findViewById(R.id.caption)).getText())) {
                click(item.findViewById(R.id.image));
                return;
            }
        }
        fail("no item " + caption);
    }

    private static void assertColor(int want, int got) {
        // Checks blue (shift 0), green (8) and red (16) within 2 each and ignores alpha; for want
        // 0xFFFF0000 the red step compares 255 with bits 16..23 of got.
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(Integer.toHexString(got), (want >> shift) & 255, (got >> shift) & 255, 2);
    }

    /** want · k + under · (1 − k), per colour channel. */
    private static int mix(int want, int under, float k) {
        // Rounds each channel; blue over red at 0.85 gives red round(255 · 0.15) = 38, green 0 and
        // blue round(255 · 0.85) = 217.
        return Color.rgb(Math.round(Color.red(want) * k + Color.red(under) * (1 - k)),
                Math.round(Color.green(want) * k + Color.green(under) * (1 - k)),
                Math.round(Color.blue(want) * k + Color.blue(under) * (1 - k)));
    }

    @Test
    public void effectFromADownloadedSetCoversThePhotoAtItsStrength() throws Exception {
        File root = tmp.newFolder();
        // A 40×20 effect with a blue left half and a clear right half, laid on an 80×40 red photo;
        // scaled up twice to cover the photo, its clear half falls over columns 40..79.
        pack(root, "storage.example/effects-assets/ef/fire.zip", "fire", "effect", "Test flame",
                solid(40, 20, Color.BLUE, true));
        MainActivity a = open(solid(80, 40, Color.RED, false), "photo.png");
        chooseTool(a, R.string.tool_effects);
        try (AssetServer server = AssetServer.start(root)) {
            // The server is needed only while downloading, because the picked item is read from
            // the unpacked files afterwards.
            download(a, R.id.download1);
        }
        pickItem(a.findViewById(R.id.effects_view), "Test flame");
        confirm(a);
        Bitmap r = image(a);
        assertEquals(80, r.getWidth());
        assertColor(mix(Color.BLUE, Color.RED, 0.85f), r.getPixel(10, 20));  // the effect, scaled to cover, at 85 %
        assertColor(Color.RED, r.getPixel(70, 20));                          // its clear half leaves the photo
    }

    @Test
    public void effectWhoseImageCannotBeReadLeavesThePhotoAsItIs() throws Exception {
        File root = tmp.newFolder();
        pack(root, "storage.example/effects-assets/ef/fire.zip", "fire", "effect", "Broken", null);
        MainActivity a = open(solid(80, 40, Color.RED, false), "photo.png");
        chooseTool(a, R.string.tool_effects);
        try (AssetServer server = AssetServer.start(root)) {
            download(a, R.id.download1);
        }
        // The caption comes from the set's description.xml, so the item is listed even though its
        // image cannot be decoded.
        pickItem(a.findViewById(R.id.effects_view), "Broken");
        assertNotEquals(View.VISIBLE, a.mConfirm.getVisibility());    // nothing to apply, and no crash
    }

    /** In the frames tool, downloads a set whose one frame is 40×20, a green 2 px border round a clear middle, and picks it. */
    private void pickDownloadedFrame(MainActivity a) throws Exception {
        File root = tmp.newFolder();
        // The loops clear columns 2..37 and rows 2..17, leaving a 2 px green ring round a
        // transparent middle.
        Bitmap border = solid(40, 20, Color.GREEN, false);
        for (int x = 2; x < 38; x++)
            for (int y = 2; y < 18; y++)
                border.setPixel(x, y, Color.TRANSPARENT);
        pack(root, "storage.yandexcloud.net/yape-assets/fr/black.zip", "black", "frame", "Test border", border);
        chooseTool(a, R.string.tool_frames);
        try (AssetServer server = AssetServer.start(root)) {
            download(a, R.id.download1);
        }
        pickItem(a.findViewById(R.id.frames_view), "Test border");
    }

    @Test
    public void frameFromADownloadedSetBordersThePhoto() throws Exception {
        // The 80×40 photo is exactly twice the frame, so the 2 px ring becomes 4 px: (1, 1) and
        // (78, 38) lie in it, while (6, 6) lies just inside it.
        MainActivity a = open(solid(80, 40, Color.RED, false), "photo.png");
        pickDownloadedFrame(a);
        confirm(a);
        Bitmap r = image(a);
        assertEquals(80, r.getWidth());
        assertEquals(40, r.getHeight());
        assertColor(Color.GREEN, r.getPixel(1, 1));     // the border, scaled to the photo (4 px wide)
        assertColor(Color.GREEN, r.getPixel(78, 38));
        assertColor(Color.RED, r.getPixel(40, 20));     // the photo inside it
        assertColor(Color.RED, r.getPixel(6, 6));
    }

    @Test
    public void frameNarrowerThanThePhotoStartsCentredAndSlidesToTheFarEdge() throws Exception {
        Bitmap photo = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 40; y++)
                photo.setPixel(x, y, Color.rgb(2 * x, 0, 0));   // the red tells the column
        MainActivity a = open(photo, "photo.png");
        pickDownloadedFrame(a);                                 // 80×40 on the photo: 20 px to slide over
        PointF middle = viewPoint(a, 40, 20);
        // Before any drag the frame is centred, 10 px from either side, so frame pixel (40, 20)
        // shows photo column 50, red 100 within 3.
        assertEquals(2 * 50, Color.red(screen(a.mImageView).getPixel((int) middle.x, (int) middle.y)), 3);
        // The leftward drag is far longer than the 20 px of slack, so the frame stops at the far
        // edge and shows columns 20..99, which puts column 60 (red 120) under frame pixel 40.
        dragOnImage(a, 70, 20, 0, 20);                          // the photo follows the finger
        confirm(a);
        assertEquals(80, image(a).getWidth());
        assertEquals(2 * 60, Color.red(image(a).getPixel(40, 20)));   // columns 20..99
    }

    @Test
    public void smartEffectGoesWhereItIsDragged() {
        MainActivity a = open(solid(200, 100, Color.WHITE, false), "photo.png");
        chooseTool(a, R.string.tool_smart_effects);
        pickItem(a.findViewById(R.id.effects_view), a.getString(R.string.effect_fcircle));
        // The final check finds the shape gone from the centre, so this drag from (100, 50) to
        // (40, 50) carries it there.
        dragOnImage(a, 100, 50, 40, 50);
        confirm(a);
        Bitmap r = image(a);
        int fcircle = Color.rgb(216, 27, 96);   // the placeholder's shape
        // Smart effects blend at 85 % here, the same default strength the effects tool uses in
        // effectFromADownloadedSetCoversThePhotoAtItsStrength.
        assertColor(mix(fcircle, Color.WHITE, 0.85f), r.getPixel(40, 50));
        assertColor(Color.WHITE, r.getPixel(100, 50));
    }

    @Test
    public void smartEffectUnchosenAfterAnotherWasAppliedIsLeftOut() {
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);   // applying is premium
        MainActivity a = open(solid(200, 100, Color.WHITE, false), "photo.png");
        chooseTool(a, R.string.tool_smart_effects);
        pickItem(a.findViewById(R.id.effects_view), a.getString(R.string.effect_fcircle));
        // apply_effect bakes the circle into the working image before another effect is chosen.
        click(a.findViewById(R.id.apply_effect));
        pickItem(a.findViewById(R.id.effects_view), a.getString(R.string.effect_heart));
        // Choosing the original image item unselects the heart, so confirming keeps the applied
        // circle and leaves the heart out.
        pickItem(a.findViewById(R.id.effects_view), a.getString(R.string.original_image));
        confirm(a);
        // mWorking is indexed (row, column), so (50, 100) is x = 100, y = 50, the centre where the
        // undragged circle sits; channels 0..2 are read as red, green and blue.
        double[] kept = a.mWorking.get(50, 100);   // the image that later tools and the save start from
        assertColor(mix(Color.rgb(216, 27, 96), Color.WHITE, 0.85f), Color.rgb((int) kept[0], (int) kept[1], (int) kept[2]));
    }

    @Test
    public void secondPhotoIsBlendedMovedAndTurned() {
        MainActivity a = open(solid(200, 100, Color.RED, false), "photo.png");
        chooseTool(a, R.string.tool_double_exposure);
        click(a.findViewById(R.id.choose_foreground));
        // A permission request appears only on some setups; when one was made it is granted, so
        // the picker proceeds.
        if (shadowOf(a).getLastRequestedPermission() != null)
            answerPermissions(a, true);
        // Answers the picker's pending request with a document holding a 60×20 blue bar as the
        // second photo.
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_OK,
                new Intent().setData(document(solid(60, 20, Color.BLUE, false), "second.png")));
        // The confirm control shows once the second photo has loaded, so the gestures below act on
        // the second photo.
        idleUntil(() -> a.mConfirm.isShown());
        // Moves the bar's centre from (100, 50) to (60, 50); quarterTurn then turns it about that
        // point.
        dragOnImage(a, 100, 50, 60, 50);
        quarterTurn(a, 60, 50);
        confirm(a);
        Bitmap r = image(a);
        int blend = mix(Color.BLUE, Color.RED, 0.9f);   // at the opacity slider's 90
        assertColor(blend, r.getPixel(60, 50));
        // Turned upright, the 60×20 bar spans y 20..80 and x 50..70, so (60, 25) is covered while
        // (40, 50), 20 px to the left, is not.
        assertColor(blend, r.getPixel(60, 25));         // the 60×20 bar now stands upright at x = 60
        assertColor(Color.RED, r.getPixel(40, 50));
        assertColor(Color.RED, r.getPixel(100, 50));    // and left the middle
    }

    @Test
    public void strengthSliderSetsTheEffectsBlendAtZeroNothingToConfirmAndCancelKeepsThePhoto() {
        MainActivity a = open(solid(80, 40, Color.RED, false), "photo.png");
        chooseTool(a, R.string.tool_effects);
        pickItem(a.findViewById(R.id.effects_view), a.getString(R.string.effect_snow));
        SeekBar strength = a.findViewById(R.id.effects_alpha);
        // Progress 40 out of 100 makes the preview blend the effect at 0.4 before anything is
        // confirmed.
        strength.setProgress(40);
        idle();
        PointF centre = viewPoint(a, 40, 20);
        int snow = Color.rgb(253, 216, 53);   // the placeholder's shape
        assertColor(mix(snow, Color.RED, 0.4f), screen(a.mImageView).getPixel((int) centre.x, (int) centre.y));
        assertTrue(a.mConfirm.isShown());
        // At strength 0 nothing would change, so the confirm control hides.
        strength.setProgress(0);
        idle();
        assertFalse(a.mConfirm.isShown());
        // Cancelling drops the preview, so the stored image is still the red photo.
        cancel(a);
        assertColor(Color.RED, image(a).getPixel(40, 20));
    }

    @Test
    public void failedDownloadsWarnAndAddNothing() throws Exception {
        File root = tmp.newFolder();
        // Only lights.zip is served, and its folder is "elsewhere", so the first button finds no
        // zip and the second unpacks no "lights" folder.
        pack(root, "storage.example/effects-assets/ef/lights.zip", "elsewhere", "effect", "Lost", solid(4, 4, Color.BLUE, false));
        MainActivity a = open(solid(80, 40, Color.RED, false), "photo.png");
        chooseTool(a, R.string.tool_effects);
        RecyclerView list = a.findViewById(R.id.effects_view);
        try (AssetServer server = AssetServer.start(root)) {
            download(a, R.id.download1);    // the server has no fire.zip
            assertTrue(findText(a.getString(R.string.download_error)) != null);
            // The error dialog is dismissed so it does not stay over the store during the next
            // download.
            dialog().dismiss();
            download(a, R.id.download2);    // lights.zip unpacks no "lights" folder
            assertTrue(findText(a.getString(R.string.extra_not_downloaded)) != null);
        }
        // The bundled items number nine, so neither failed download added an item.
        assertEquals(9, list.getAdapter().getItemCount());   // the bundled ones only
    }

    @Test
    public void premiumStoreRemovesADownloadedSmartEffectsSet() throws Exception {
        File root = tmp.newFolder();
        pack(root, "assets.example/se/fire2.zip", "fire2", "effect", "Test fire", solid(20, 20, Color.BLUE, false));
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        MainActivity a = open(solid(200, 100, Color.WHITE, false), "photo.png");
        chooseTool(a, R.string.tool_smart_effects);
        RecyclerView list = a.findViewById(R.id.effects_view);
        try (AssetServer server = AssetServer.start(root)) {
            download(a, R.id.download1);
        }
        pickItem(list, "Test fire");
        // The picked set's blue item is drawn at the photo's centre at 85 % in the preview.
        assertColor(mix(Color.BLUE, Color.WHITE, 0.85f), screen(a.mImageView).getPixel(
                (int) viewPoint(a, 100, 50).x, (int) viewPoint(a, 100, 50).y));
        click(a.findViewById(R.id.effects_store));
        Dialog store = dialog();
        // With the premium purchase the downloaded set shows no downloaded marker; its remove
        // button is offered instead.
        assertFalse(store.findViewById(R.id.downloaded1).isShown());
        click(store.findViewById(R.id.remove1));
        assertTrue(store.findViewById(R.id.download1).isShown());
        // Removal takes the set's item out of the list, which then holds eight items, deletes its
        // unpacked folder and, per the next check, unselects it.
        assertEquals(8, list.getAdapter().getItemCount());
        assertFalse(new File(a.getFilesDir(), "data/se/fire2").exists());
        assertFalse(a.mConfirm.isShown());      // the removed effect left the photo
    }

    /** One finger held at source pixel (x, y) of the image, a second one turned a quarter round it. */
    static void quarterTurn(MainActivity a, float x, float y) {
        // The first finger stays at the view point of source pixel (x, y) and is the centre of the
        // turn.
        PointF c = viewPoint(a, x, y);
        // Every event shares one down time, so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        touch2(a.mImageView, t, MotionEvent.ACTION_DOWN, c, null);
        // Pointer index 1 is encoded in the action's index bits, so the POINTER_DOWN and
        // POINTER_UP actions refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch2(a.mImageView, t, MotionEvent.ACTION_POINTER_DOWN | second, c, new PointF(c.x + 60, c.y));
        // Nine moves sweep the second finger 10° each, from π/18 to π/2, at radius 60 px; with y
        // pointing down this turns clockwise on screen and ends straight below the centre.
        for (int i = 1; i <= 9; i++) {
            double turn = Math.PI / 2 * i / 9;
            touch2(a.mImageView, t, MotionEvent.ACTION_MOVE, c,
                    new PointF(c.x + 60 * (float) Math.cos(turn), c.y + 60 * (float) Math.sin(turn)));
        }
        touch2(a.mImageView, t, MotionEvent.ACTION_POINTER_UP | second, c, new PointF(c.x, c.y + 60));
        touch2(a.mImageView, t, MotionEvent.ACTION_UP, c, null);
        idle();
    }

    private static void touch2(View v, long down, int action, PointF p0, PointF p1) {
        // A null p1 means a one-finger event, as at the gesture's first touch and its final lift.
        MotionEvent e = fingers(action, p1 == null ? new PointF[]{p0} : new PointF[]{p0, p1});
        v.dispatchTouchEvent(e);
        // Recycling returns the event to MotionEvent's pool once dispatch has finished with it.
        e.recycle();
    }
}
