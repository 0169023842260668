/*
 * Drives the photo editor through its decoration tools (text, paint, stickers and watermark) and
 * checks the pixels each one leaves in the saved image. Each test opens a plain photo with the
 * shared editor driver, chooses a tool, acts on it with taps, drags and multi-finger gestures,
 * confirms, then measures the result with box, which finds the bounds of matching pixels. Sticker
 * tests first build a pack on disk, through a Sink that writes it either into a zip served by
 * AssetServer or straight into the app's files. The billing factory's test purchase switches
 * premium features on, and it is reset after every test.
 */
package com.belledex.yape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.belledex.yape.tools.PaintTool;
import com.belledex.yape.tools.StickersTool;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import standin.AssetServer;

import static com.belledex.yape.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text, paint, stickers (with the sticker store) and watermark. */
@RunWith(RobolectricTestRunner.class)
public class DecorationToolsTest {
    /**
     * Background for most tests; dark enough that white text, red paint and green stickers never
     * match a predicate by accident.
     */
    private static final int DARK = Color.rgb(10, 20, 30);
    /**
     * Loose colour bands rather than exact values, because antialiased text edges and the picked
     * hue may not be pure red or blue.
     */
    private static final IntPredicate RED = c -> Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    private static final IntPredicate BLUE = c -> Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
    /**
     * Exact match works here because sticker pixels are copied from a flat green PNG rather than
     * rendered as glyphs.
     */
    private static final IntPredicate GREEN = c -> c == Color.GREEN;

    /**
     * Its root is the directory AssetServer serves, so each test starts with an empty server
     * unless store() fills it.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * Clears any premium purchase a test set, so later tests in the same run start without
     * premium.
     */
    @After
    public void noPurchase() {
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    /**
     * 320×240 is the image size behind every coordinate asserted below, such as the centre (160,
     * 120).
     */
    private static Bitmap plain(int color) {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The bounds of the pixels that match (right and bottom exclusive), or an empty Rect. */
    private static Rect box(Bitmap b, IntPredicate match) {
        // Starts as an inverted rectangle so that the first match sets all four edges. For
        // example, a single matching pixel at (3, 4) gives Rect(3, 4, 4, 5).
        Rect r = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (match.test(b.getPixel(x, y)))
                    r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x + 1), Math.max(r.bottom, y + 1));
        // A left edge still at MAX_VALUE means nothing matched, so an empty Rect is returned
        // instead of the inverted one.
        return r.left == Integer.MAX_VALUE ? new Rect() : r;
    }

    /** In the colour picker shown, taps the hue at fraction hue of the field (full saturation) and OK. */
    private static void pickHue(float hue) {
        // Assumes the picker is the dialog currently on top, so call it only right after the click
        // that opens it.
        AlertDialog picker = (AlertDialog) dialog();
        View field = first(picker.getWindow().getDecorView(), "HueSaturationView");
        // Tapping at y 0 gives full saturation. A fraction of 0 taps the left end (red), and 2/3
        // taps one third from the right (blue).
        tap(field, hue * field.getWidth(), 0);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The shown view of class c in the editor (a tool's panel). */
    private static View tool(MainActivity a, Class<?> c) {
        // Matches on the simple class name, so the panel must be shown inside the activity's own
        // window rather than in a dialog.
        return first(a.getWindow().getDecorView(), c.getSimpleName());
    }

    /**
     * Depth-first search in child order. It returns the first view whose simple class name
     * matches, including v itself, or null if none does.
     */
    private static View first(View v, String className) {
        if (v.getClass().getSimpleName().equals(className))
            return v;
        // Leaf views end the loop at once because the instanceof check fails before any cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), className);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Quality 100 is ignored for PNG. The bytes are lossless, so the sticker's green survives
     * decoding unchanged.
     */
    private static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Lets pack() write the same entries either into a zip stream or to separate files.
     */
    private interface Sink {
        void put(String name, byte[] data) throws IOException;
    }

    /** The pack "cats" as the app reads it: description.xml, icon.png and one green w×h sticker. */
    private static void pack(int w, int h, Sink out) throws IOException {
        // Entry names start with the pack's folder, so a zip unpacked by the app and files written
        // directly end up in the same data/st/packs/cats layout.
        out.put("cats/description.xml", "<stickers><sticker id=\"cat1\" file=\"cat1.png\"/></stickers>".getBytes(StandardCharsets.UTF_8));
        out.put("cats/icon.png", png(16, 16, Color.RED));
        out.put("cats/cat1.png", png(w, h, Color.GREEN));
    }

    private static void write(File f, byte[] data) throws IOException {
        // Creates missing parent folders first, so deep paths under the files dir or the server
        // root can be written in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static byte[] packsXml(String name) {
        // The lowercased name is the pack id, matching the cats.zip and cats folder names, while
        // name_en is the caption the store shows.
        return ("<resources><pack name=\"" + name.toLowerCase() + "\" size=\"0.1\" name_en=\"" + name + "\"/></resources>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The sticker server's files: the list naming the pack "cats", its preview and its zip. */
    private File store() throws IOException {
        // The store's list, preview and zip all live under this folder of the served root.
        File st = new File(server.getRoot(), "assets.example/st");
        write(new File(st, "packs.xml"), packsXml("Cats"));
        write(new File(st, "preview/cats.png"), png(30, 20, Color.YELLOW));
        new File(st, "packs").mkdirs();
        // try-with-resources closes the zip, which writes its central directory. Without that the
        // archive could not be read when downloaded.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(st, "packs/cats.zip")))) {
            pack(10, 10, (name, data) -> {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
            });
        }
        return st;
    }

    /** Taps the store button and waits for the store to show. */
    private static Dialog openStore(MainActivity a) {
        click(tool(a, StickersTool.class).findViewById(R.id.store));
        // The store shows a dialog only once the list has been fetched. Waiting for close_store
        // tells it apart from the error alert that a failed fetch shows.
        idleUntil(() -> dialog() != null && dialog().findViewById(R.id.close_store) != null);
        return dialog();
    }

    /** Row i of the store's list. */
    private static View row(Dialog store, int i) {
        // getChildAt counts laid-out rows only, which is enough because the test store holds a
        // single pack.
        return ((RecyclerView) store.findViewById(R.id.stickers_packs_view)).getChildAt(i);
    }

    /** Opens the first downloaded pack from the tool's row and picks its first sticker. */
    private static void placeFirstSticker(MainActivity a) {
        RecyclerView packs = tool(a, StickersTool.class).findViewById(R.id.stickers_packs_view);
        click(packs.getChildAt(0).findViewById(R.id.image));
        // The sheet of stickers is taken to be the most recently added fragment, whose root view
        // is the sticker grid.
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        RecyclerView sheet = (RecyclerView) fragments.get(fragments.size() - 1).getView();
        click(sheet.getChildAt(0).findViewById(R.id.view));
    }

    @Test
    public void textIsTypedStyledResizedAndDrawnWhereItIsMoved() {
        // The other tests also open a photo this way; the .png name keeps the output lossless, so
        // exact colours can be compared.
        MainActivity a = open(plain(DARK), "photo.png");
        chooseTool(a, R.string.tool_text);
        // A new text layer is shown in white with a white frame, so its bounds locate where to
        // tap.
        Rect shown = box(screen(a.mImageView), c -> c == Color.WHITE);   // the text and its frame
        tap(a.mImageView, shown.exactCenterX(), shown.exactCenterY());
        // Moves the shadow clock 100 ms so that the second tap falls within the double-tap window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        tap(a.mImageView, shown.exactCenterX(), shown.exactCenterY());    // a double tap asks for the text
        ((EditText) first(dialog().getWindow().getDecorView(), "EditText")).setText("iii");
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        click(a.mTextToolsView.findViewById(R.id.pick_color));
        pickHue(0);                                                        // red text
        click(a.mTextToolsView.findViewById(R.id.pick_border_color));
        pickHue(2 / 3f);                                                   // blue frame
        // Width and height before the font and size change are kept as the baseline for the growth
        // checks.
        Rect before = box(screen(a.mImageView), RED);
        click(a.mTextToolsView.findViewById(R.id.font_gill_sans));        // a copy of DejaVu Sans Mono
        for (int i = 0; i < 8; i++)
            click(a.mTextToolsView.findViewById(R.id.inc_text_size));
        Rect text = box(screen(a.mImageView), RED);
        // Narrow i's in a proportional font become much wider in a monospaced one, and eight size
        // steps make them taller too.
        assertTrue(text.width() > before.width() * 2);                     // monospaced i's, bigger
        assertTrue(text.height() > before.height() * 1.2f);
        // Converts the on-screen centre to image coordinates, because dragOnImage and image() both
        // work in image pixels.
        PointF at = a.mImageView.viewToSourceCoord(new PointF(text.exactCenterX(), text.exactCenterY()));
        dragOnImage(a, at.x, at.y, at.x, at.y + 60);
        confirm(a);
        Rect drawn = box(image(a), RED);
        assertEquals(at.x, drawn.exactCenterX(), 1);                       // it went where the finger went
        assertEquals(at.y + 60, drawn.exactCenterY(), 1);
        // The blue frame is drawn around the text in the saved image, so its bounds must contain
        // the red text's bounds.
        assertTrue(box(image(a), BLUE).contains(drawn));
    }

    @Test
    public void textTurnedWithTwoFingersAndThenDraggedShowsWhatIsConfirmed() {
        MainActivity a = open(plain(DARK), "photo.png");
        chooseTool(a, R.string.tool_text);
        Rect wide = box(screen(a.mImageView), c -> c == Color.WHITE);   // the text and its frame
        // Turns two fingers 90 degrees about the text's centre. A wide text then becomes taller
        // than it is wide.
        turn(a.mImageView, new PointF(wide.exactCenterX(), wide.exactCenterY()), 60, 90);
        // A full second apart, the drag's first tap cannot pair with the turn's last touch as a
        // double tap, which would open the text dialog.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));             // not a double tap
        Rect turned = box(screen(a.mImageView), c -> c == Color.WHITE);
        PointF at = a.mImageView.viewToSourceCoord(new PointF(turned.exactCenterX(), turned.exactCenterY()));
        dragOnImage(a, at.x, at.y, at.x, at.y - 10);
        Rect shown = box(screen(a.mImageView), c -> c == Color.WHITE);
        // The rotation must survive the drag that follows. A drag that reset the angle would leave
        // the text wide.
        assertTrue(shown.height() > shown.width());                        // upright, turned once
        confirm(a);
        Rect drawn = box(image(a), c -> c == Color.WHITE);
        assertTrue(drawn.height() > drawn.width());
    }

    @Test
    public void paintDrawsAStrokeInThePickedColour() {
        MainActivity a = open(plain(DARK), "photo.png");
        chooseTool(a, R.string.tool_paint);
        click(a.findViewById(R.id.color_picker));
        pickHue(0);
        dragOnImage(a, 60, 120, 260, 120);
        confirm(a);
        // The stroke runs from x 60 to 260. With brush size 8 each end grows by 8, so the edges
        // sit near 52 and 268.
        Rect stroke = box(image(a), c -> c == Color.RED);   // the line, widened by the brush size (8)
        assertEquals(52, stroke.left, 3);
        assertEquals(268, stroke.right, 3);
        assertEquals(120, stroke.exactCenterY(), 1);
        // A point well above the stroke must keep the original colour.
        assertEquals(DARK, image(a).getPixel(160, 60));
    }

    @Test
    public void halfOpacityDabsBlendAndTheEraserBringsTheOriginalBack() {
        MainActivity a = open(plain(DARK), "photo.png");
        chooseTool(a, R.string.tool_paint);
        View panel = tool(a, PaintTool.class);
        ((SeekBar) panel.findViewById(R.id.opacity)).setProgress(50);
        // Each one-pixel drag stamps one dab. At progress 50 the alpha is 127, so white over red
        // 10 gives 10 + 245 × 127 / 255 = 132, and over blue 30 gives 142.
        for (int x : new int[]{100, 220}) {                 // one white stamp each, at 50 % (alpha 127)
            PointF p = viewPoint(a, x, 80);
            drag(a.mImageView, p.x, p.y, p.x + 1, p.y, 1);
        }
        click(panel.findViewById(R.id.eraser));
        // The eraser pass covers only the dab at x 220, so the dab at 100 is left to check the
        // blend.
        dragOnImage(a, 200, 80, 240, 80);
        confirm(a);
        int blend = image(a).getPixel(100, 80);
        assertEquals(10 + (255 - 10) * 127 / 255, Color.red(blend), 1);
        assertEquals(30 + (255 - 30) * 127 / 255, Color.blue(blend), 1);
        assertEquals(DARK, image(a).getPixel(220, 80));
    }

    /** In the watermark tool, picks a 40×20 blue picture from the gallery as the mark. */
    private static void chooseBlueMark(MainActivity a) {
        click(a.findViewById(R.id.choose_foreground));
        Bitmap mark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.BLUE);
        // Feeds the chosen picture back as the result of the gallery request the click started.
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_OK, new Intent().setData(document(mark, "mark.png")));
        // The confirm button appears once the mark has loaded, so the test waits for it before
        // dragging.
        idleUntil(() -> a.mConfirm.isShown());
    }

    @Test
    public void watermarkFromTheGalleryIsPlacedWithHalfOpacity() {
        // A JPEG name is used here; the exact colour checks below still pass on the grey photo.
        MainActivity a = open(plain(Color.rgb(200, 200, 200)), "photo.jpg");
        chooseTool(a, R.string.tool_watermark);
        chooseBlueMark(a);
        assertFalse(a.findViewById(R.id.wm_opacity).isShown());  // opacity is for premium users
        // Drags the mark from the image centre to (75, 45).
        dragOnImage(a, 160, 120, 75, 45);
        confirm(a);
        // Half opacity over grey 200: red 200 × 0.5 gives 100, and blue 200 × 0.5 + 255 × 0.5
        // rounds to 228.
        IntPredicate half = c -> Color.red(c) == 100 && Color.blue(c) == 228;
        // A 40×20 mark centred at (75, 45) spans x 55 to 95 and y 35 to 55.
        assertEquals(new Rect(55, 35, 95, 55), box(image(a), half));   // 40×20, centred where it was dragged
        assertEquals(200, Color.blue(image(a).getPixel(160, 120)));
    }

    @Test
    public void watermarkOnAPhotoMadeSmallAfterABigOneIsPlacedWhereItIsShown() {
        // 2000×1100 is larger than Full HD, which makes the tool edit a half-size copy.
        Bitmap big = Bitmap.createBitmap(2000, 1100, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.rgb(200, 200, 200));
        MainActivity a = open(big, "photo.jpg");
        chooseTool(a, R.string.tool_watermark);                  // above Full HD: edited at half size
        // Leaves the tool without confirming, so only the resize changes the photo.
        cancel(a);
        resizeTo(a, 320, 176);
        chooseTool(a, R.string.tool_watermark);
        chooseBlueMark(a);
        // The photo is now 320×176, so (160, 88) is its centre. The mark must land at the same
        // place as on a photo that was never large.
        dragOnImage(a, 160, 88, 75, 45);
        confirm(a);
        assertEquals(new Rect(55, 35, 95, 55), box(image(a), c -> Color.red(c) == 100 && Color.blue(c) == 228));
    }

    @Test
    public void gridStyleTilesTheWatermarkWithThePremiumOpacity() {
        // Premium is needed for the opacity slider to show and be set.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        MainActivity a = open(plain(Color.WHITE), "photo.jpg");
        chooseTool(a, R.string.tool_watermark);
        click(a.findViewById(R.id.choose_foreground));
        Bitmap mark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.BLUE);
        mark.setPixel(0, 0, Color.TRANSPARENT);                   // one clear pixel in each tile
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_OK, new Intent().setData(document(mark, "mark.png")));
        idleUntil(() -> a.mConfirm.isShown());
        ((SeekBar) a.findViewById(R.id.wm_opacity)).setProgress(100);
        click(a.findViewById(R.id.grid_style));
        confirm(a);
        Bitmap r = image(a);
        int clear = 0;
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                clear += r.getPixel(x, y) == Color.WHITE ? 1 : 0;
        // 320/40 = 8 columns by 240/20 = 12 rows gives 96 tiles, each with one clear pixel, so
        // exactly 96 white pixels.
        assertEquals(8 * 12, clear);                              // 40×20 tiles cover the whole 320×240 image
        // The tile centred at (160, 120) spans x 140 to 179 and y 110 to 129, so its clear corner
        // is (140, 110). This fixes the grid's alignment.
        assertEquals(Color.WHITE, r.getPixel(140, 110));          // one of them is centred at (160, 120)
        assertEquals(Color.BLUE, r.getPixel(5, 5));
    }

    @Test
    public void stickerFromAPackDownloadedInTheStoreIsPlacedAndMoved() throws Exception {
        store();
        MainActivity a = open(plain(DARK), "photo.png");
        chooseTool(a, R.string.tool_stickers);
        // The server lives only for the downloads, and the sticker is placed afterwards from the
        // local copy.
        try (AssetServer ignored = AssetServer.start(server.getRoot())) {
            Dialog store = openStore(a);
            assertEquals("Cats", ((TextView) row(store, 0).findViewById(R.id.caption)).getText().toString());
            click(row(store, 0).findViewById(R.id.download));
            // By default the app asks before downloading. The premium test below turns that off.
            clickText(a.getString(R.string.download));          // the question before downloading
            idleUntil(() -> findText(a.getString(R.string.extra_stickers_downloaded)) != null);
            clickText("OK");
            assertTrue(row(store, 0).findViewById(R.id.downloaded).isShown());
            click(store.findViewById(R.id.close_store));
        }
        placeFirstSticker(a);
        dragOnImage(a, 160, 120, 200, 100);
        confirm(a);
        // the 10×10 sticker is scaled to half the shorter side (120 px) and centred where it was dragged
        Rect sticker = box(image(a), GREEN);
        // The sticker is scaled to half the 240-pixel shorter side, so a 10×10 picture becomes
        // 120×120.
        assertEquals(120, sticker.width());
        assertEquals(120, sticker.height());
        assertEquals(200, sticker.exactCenterX(), 1);
        assertEquals(100, sticker.exactCenterY(), 1);
    }

    /** Two fingers r view pixels either side of c, turned together by degrees (clockwise on screen). */
    private static void turn(View v, PointF c, float r, float degrees) {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(v, MotionEvent.ACTION_DOWN, c, r, 0, 1);
        fingers(v, MotionEvent.ACTION_POINTER_DOWN | second, c, r, 0, 2);
        // Six moves of degrees/6 each; a 90-degree turn moves in 15-degree steps, so no single
        // step jumps too far.
        for (int i = 1; i <= 6; i++)
            fingers(v, MotionEvent.ACTION_MOVE, c, r, degrees * i / 6, 2);
        fingers(v, MotionEvent.ACTION_POINTER_UP | second, c, r, degrees, 2);
        fingers(v, MotionEvent.ACTION_UP, c, r, degrees, 1);
        idle();
    }

    private static void fingers(View v, int action, PointF c, float r, float degrees, int n) {
        PointF[] points = new PointF[n];
        for (int i = 0; i < n; i++) {
            // Finger i sits at degrees + 180 × i, so two fingers are always opposite each other
            // across c. Because screen y points down, growing angles turn clockwise.
            double angle = Math.toRadians(degrees + 180 * i);
            points[i] = new PointF(c.x + r * (float) Math.cos(angle), c.y + r * (float) Math.sin(angle));
        }
        MotionEvent e = EditorDriver.fingers(action, points);
        v.dispatchTouchEvent(e);
        // The event is recycled after dispatch because the view does not keep it.
        e.recycle();
    }

    @Test
    public void twoFingersTurnASticker() throws Exception {
        MainActivity a = open(plain(DARK), "photo.png");
        // a wide sticker, already downloaded
        pack(20, 10, (name, data) -> write(new File(a.getFilesDir(), "data/st/packs/" + name), data));
        chooseTool(a, R.string.tool_stickers);
        placeFirstSticker(a);
        turn(a.mImageView, viewPoint(a, 160, 120), 60, 90);
        confirm(a);
        // The 20×10 sticker was 240×120. After a quarter turn it must be about 120 wide, and it is
        // taller than 150 even though part is cut off at the bottom.
        Rect sticker = box(image(a), GREEN);                  // 240×120 before, now upright (partly below the edge)
        assertEquals(120, sticker.width(), 2);
        assertTrue(sticker.height() > 150);
    }

    @Test
    public void theEditorRecreatedWithAStickerSheetOpenShowsThePhotoAgain() throws Exception {
        MainActivity a = open(plain(DARK), "photo.png");
        pack(10, 10, (name, data) -> write(new File(a.getFilesDir(), "data/st/packs/" + name), data));
        chooseTool(a, R.string.tool_stickers);
        RecyclerView packs = tool(a, StickersTool.class).findViewById(R.id.stickers_packs_view);
        click(packs.getChildAt(0).findViewById(R.id.image));
        // The old activity is destroyed, so the new one is taken from the resumed activities.
        a.recreate();                                          // as when the screen turns
        idle();
        MainActivity again = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(r -> r instanceof MainActivity).findFirst().get();
        // Passes once the recreated editor shows the photo again, with the sticker sheet that was
        // open during recreation.
        idleUntil(() -> shows(again));
    }

    @Test
    public void theStoreFetchesAListOlderThanTwelveHoursAgainAndKeepsAFreshOne() throws Exception {
        File st = store();
        MainActivity a = open(plain(DARK), "photo.png");
        // A local list naming Dogs is written before the store first opens.
        write(new File(a.getFilesDir(), "data/st/packs.xml"), packsXml("Dogs"));   // fetched long ago
        chooseTool(a, R.string.tool_stickers);
        try (AssetServer ignored = AssetServer.start(server.getRoot())) {
            Dialog store = openStore(a);
            // Cats, not Dogs, means the served list replaced the local one.
            assertEquals("Cats", ((TextView) row(store, 0).findViewById(R.id.caption)).getText().toString());
            click(store.findViewById(R.id.close_store));
            // The server's list changes to Birds. Seeing Cats again means the freshly fetched copy
            // was reused and not fetched again.
            write(new File(st, "packs.xml"), packsXml("Birds"));
            store = openStore(a);
            assertEquals("Cats", ((TextView) row(store, 0).findViewById(R.id.caption)).getText().toString());
        }
    }

    @Test
    public void withPremiumAPackDownloadsWithoutAskingIfToldSoAndCanBeRemoved() throws Exception {
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        store();
        MainActivity a = open(plain(DARK), "photo.png");
        // commit() stores the preference at once, before the tool reads it.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("AskBeforeDownloading", false).commit();
        chooseTool(a, R.string.tool_stickers);
        try (AssetServer ignored = AssetServer.start(server.getRoot())) {
            Dialog store = openStore(a);
            // With premium and asking turned off, one click downloads with no question first.
            click(row(store, 0).findViewById(R.id.download));
            idleUntil(() -> findText(a.getString(R.string.extra_stickers_downloaded)) != null);
            clickText("OK");
            click(row(store, 0).findViewById(R.id.remove));
            // Removing deletes the pack's folder and brings the download button back.
            assertFalse(new File(a.getFilesDir(), "data/st/packs/cats").exists());
            assertTrue(row(store, 0).findViewById(R.id.download).isShown());
        }
    }

    @Test
    public void aListThatCannotBeFetchedIsReportedAndTheMenuExplainsStickers() throws Exception {
        MainActivity a = open(plain(DARK), "photo.png");
        chooseTool(a, R.string.tool_stickers);
        // The server root is empty here, so fetching the list fails.
        try (AssetServer ignored = AssetServer.start(server.getRoot())) {       // it serves nothing
            click(tool(a, StickersTool.class).findViewById(R.id.store));
            idleUntil(() -> findText(a.getString(R.string.cannot_download_stickers_list)) != null);
        }
        clickText("OK");
        click(a.mMenu);
        clickText(a.getString(R.string.action_about_stickers));
        String about = ((TextView) first(dialog().getWindow().getDecorView(), "TextView")).getText().toString();
        // The text must be rendered from its markup, so no raw <p> tag may appear.
        assertTrue(about.startsWith("Stickers") && about.contains("Sticker store.") && !about.contains("<p>"));
    }
}
