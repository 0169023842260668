/*
 * Robolectric tests of the filter families, driven through the editor's own screens: open a photo,
 * choose a filter tool, click a list entry found by its caption, set the strength bar, then
 * confirm or cancel and read pixels of the result or of the on-screen preview. Expected colours
 * are read from the look-up table drawables themselves by cell and mixed by blend the way the
 * strength bar mixes, so the tests check the mapping and not fixed numbers. The quads photo holds
 * four grid colours, one per quadrant, and centre reads each quadrant's middle, so one image
 * checks four mappings.
 */
package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.belledex.yape.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The filter families: photo, insta, movie, black and white and Christmas filters. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    /** Colours on the look-up tables' grid (multiples of 17), one a quadrant of a 200×120 photo. */
    private static final int[] QUADS = {Color.rgb(255, 0, 0), Color.rgb(0, 0, 255), Color.rgb(170, 85, 34), Color.rgb(51, 204, 119)};

    /**
     * Quadrant i takes column i % 2 and row i / 2, so i = 3 fills (100, 60) to (200, 120), the
     * bottom-right quarter.
     */
    private static Bitmap quads() {
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        for (int i = 0; i < 4; i++) {
            p.setColor(QUADS[i]);
            new Canvas(b).drawRect(i % 2 * 100, i / 2 * 60, i % 2 * 100 + 100, i / 2 * 60 + 60, p);
        }
        return b;
    }

    private static Bitmap plain(int color) {
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static RecyclerView list(MainActivity a) {
        return a.mFiltersView.findViewById(R.id.recycler_view);
    }

    /** The list entry at pos, scrolled into view. */
    private static View entry(MainActivity a, int pos) {
        // A holder exists only for positions the list has laid out; otherwise scroll there and
        // idle so the layout pass runs, then look again.
        RecyclerView.ViewHolder h = list(a).findViewHolderForAdapterPosition(pos);
        if (h == null) {
            list(a).scrollToPosition(pos);
            idle();
            h = list(a).findViewHolderForAdapterPosition(pos);
        }
        return h.itemView;
    }

    private static String caption(View entry) {
        return ((TextView) entry.findViewById(R.id.caption)).getText().toString();
    }

    /** The list entry captioned name, scrolled into view. */
    private static View item(MainActivity a, String name) {
        // Walks every adapter position and compares captions, scrolling each entry into view on
        // the way, so a name late in a long list is still found; the AssertionError names the
        // missing filter.
        for (int pos = 0; pos < list(a).getAdapter().getItemCount(); pos++) {
            if (name.equals(caption(entry(a, pos))))
                return entry(a, pos);
        }
        throw new AssertionError("no filter " + name);
    }

    private static Bitmap thumbnail(View item) {
        // Reads the entry's image view as a BitmapDrawable, so its bitmap is the thumbnail pixels
        // the list shows.
        return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private static void choose(MainActivity a, String name) {
        // Clicks the entry's image, not its caption.
        click(item(a, name).findViewById(R.id.image));
    }

    /** Taps the strength bar at fraction at of its width; returns the strength it shows. */
    private static int strength(MainActivity a, float at) {
        SeekBar bar = a.mFiltersView.findViewById(R.id.filters_alpha);
        // Scaling by width − 1 puts at = 1 on the bar's last pixel and at = 0 on its first; the
        // tap is in the bar's vertical middle.
        tap(bar, (bar.getWidth() - 1) * at, bar.getHeight() / 2f);
        return bar.getProgress();
    }

    /** What the preview shows at source pixel (x, y). */
    private static int preview(MainActivity a, float x, float y) {
        // Maps the source pixel to view coordinates, then reads the rendered image view there, so
        // zoom and fitting of the photo don't matter.
        PointF p = viewPoint(a, x, y);
        return screen(a.mImageView).getPixel((int) p.x, (int) p.y);
    }

    /** The look-up table's cell for colour c (its channels on the table's grid). */
    private static int cell(int lutId, int c) {
        Bitmap lut = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), lutId);
        // The table holds 16 blocks of 16 × 16 side by side, one per blue level; e.g. (170, 85,
        // 34) gives x = 34 / 17 · 16 + 170 / 17 = 32 + 10 = 42 and y = 85 / 17 = 5. Integer
        // division puts an off-grid channel in the cell below it.
        return lut.getPixel(Color.blue(c) / 17 * 16 + Color.red(c) / 17, Color.green(c) / 17);
    }

    /** src·(1 − k) + filtered·k, per channel, as the strength bar blends. */
    private static int blend(int src, int filtered, float k) {
        // Example: red 255 filtered to 100 at k = 0.85 gives 255 · 0.15 + 100 · 0.85 = 123.25,
        // rounded to 123.
        return Color.rgb(Math.round(Color.red(src) * (1 - k) + Color.red(filtered) * k),
                Math.round(Color.green(src) * (1 - k) + Color.green(filtered) * k),
                Math.round(Color.blue(src) * (1 - k) + Color.blue(filtered) * k));
    }

    private static void assertColor(String what, int want, int got, int tolerance) {
        // Shifts 0, 8 and 16 pick blue, green and red in turn; alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(what + ": " + Integer.toHexString(want) + " vs " + Integer.toHexString(got),
                    (want >> shift) & 0xff, (got >> shift) & 0xff, tolerance);
    }

    private static int centre(Bitmap b, int quadrant) {
        // Quadrant q's centre is at a quarter or three quarters of each side; for 200 × 120, q = 1
        // reads (150, 30).
        return b.getPixel(b.getWidth() * (quadrant % 2 * 2 + 1) / 4, b.getHeight() * (quadrant / 2 * 2 + 1) / 4);
    }

    @Test
    public void photoVignetteDarkensTowardsTheCorners() {
        MainActivity a = open(plain(Color.rgb(160, 160, 160)), "photo.png");
        chooseTool(a, R.string.tool_photo_filters);
        choose(a, "Vignette");
        // A tap at the far right must give the bar's full strength of 100.
        assertEquals(100, strength(a, 1f));
        confirm(a);
        Bitmap r = image(a);
        assertColor("centre", Color.rgb(160, 160, 160), r.getPixel(100, 60), 2);
        // Both opposite corners end nearly black while the centre keeps its grey, and the middle
        // of the left edge falls in between.
        assertTrue(Color.red(r.getPixel(0, 0)) < 20 && Color.red(r.getPixel(199, 119)) < 20);
        int side = Color.red(r.getPixel(0, 60));
        assertTrue("side " + side, side > 40 && side < 140);
    }

    @Test
    public void blackAndWhiteGrayscaleWeighsTheChannelsByBrightness() {
        MainActivity a = open(quads(), "photo.png");
        chooseTool(a, R.string.tool_decolorize_filters);
        choose(a, "Grayscale");
        strength(a, 1f);
        confirm(a);
        // Worked from the weights: 0.299 · 255 = 76.2 gives 76 for red, and 0.299 · 170 + 0.587 ·
        // 85 + 0.114 · 34 = 104.6 gives 105.
        int[] grey = {76, 29, 105, 149};    // 0.299 R + 0.587 G + 0.114 B
        for (int q = 0; q < 4; q++)
            assertColor("quadrant " + q, Color.rgb(grey[q], grey[q], grey[q]), centre(image(a), q), 1);
    }

    @Test
    public void instaLookUpTableMapsEachColourAtTheStartingStrength() {
        // No strength is set here, so the result is each cell blended with the source at 0.85.
        MainActivity a = open(quads(), "photo.png");
        chooseTool(a, R.string.tool_insta_filters);
        choose(a, "Aden");
        confirm(a);    // the strength bar starts at 85
        for (int q = 0; q < 4; q++)
            assertColor("quadrant " + q, blend(QUADS[q], cell(R.drawable.aden, QUADS[q]), 0.85f), centre(image(a), q), 1);
    }

    @Test
    public void movieHighQualityToggleInterpolatesBetweenTableCells() {
        int src = Color.rgb(136, 8, 68);    // green between the grid's 0 and 17
        MainActivity a = open(plain(src), "photo.png");
        chooseTool(a, R.string.tool_movie_filters);
        // Full strength is set before any filter is chosen, so the preview shows the table cell
        // itself, with nothing of the source mixed in.
        strength(a, 1f);
        choose(a, "Cinematic");
        int low = cell(R.drawable.cinematic, Color.rgb(136, 0, 68)), high = cell(R.drawable.cinematic, Color.rgb(136, 17, 68));
        // Without the toggle, green 8 falls in the green-0 cell, since 8 / 17 is 0.
        assertColor("nearest cell", low, preview(a, 100, 60), 1);

        click(a.mFiltersView.findViewById(R.id.high_quality));
        // The toggle is stored in the preferences, not only shown on screen.
        assertTrue(EditorTest.prefs().getBoolean("HighFiltersQuality", false));
        // Green 8 lies 8/17 of the way from grid level 0 to 17, so the smooth colour is that share
        // of the way from the low cell to the high one.
        int smooth = blend(low, high, 8 / 17f);
        idleUntil(() -> preview(a, 100, 60) != low);    // the filter runs again on a worker thread
        confirm(a);
        assertColor("interpolated", smooth, image(a).getPixel(100, 60), 1);
    }

    @Test
    public void highQualityFilterCancelledWhileItRunsLeavesThePhoto() {
        Bitmap big = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);   // its Mats are unmapped once freed
        big.eraseColor(Color.rgb(136, 8, 68));
        MainActivity a = open(big, "photo.png");
        chooseTool(a, R.string.tool_decolorize_filters);
        click(a.mFiltersView.findViewById(R.id.high_quality));
        // performClick runs the click listener and returns at once, so the cancel below arrives
        // while the worker is still filtering.
        item(a, "Grayscale").findViewById(R.id.image).performClick();   // starts a worker thread
        cancel(a);                                                        // while it filters
        idleUntil(() -> !a.mProgress.isShown());                          // it has finished
        // The cancelled filter must leave this pixel exactly as it was loaded.
        assertEquals(big.getPixel(1500, 1000), image(a).getPixel(1500, 1000));
    }

    @Test
    public void christmasThumbnailIsTheFilteredPhotoAndCancelKeepsThePhoto() {
        MainActivity a = open(quads(), "photo.png");
        chooseTool(a, R.string.tool_christmas_filters);
        // At full strength each thumbnail quadrant must equal its table cell, while the preview
        // below is blended at the starting strength of 0.85.
        Bitmap thumb = thumbnail(item(a, "Santa #1"));
        assertEquals(256, thumb.getHeight());    // the photo, its shorter side 256
        for (int q = 0; q < 4; q++)
            assertColor("quadrant " + q, cell(R.drawable.santa_01_s, QUADS[q]), centre(thumb, q), 1);
        choose(a, "Santa #1");
        // Source pixel (50, 30) is the centre of the top-left quadrant.
        assertColor("preview", blend(QUADS[0], cell(R.drawable.santa_01_s, QUADS[0]), 0.85f), preview(a, 50, 30), 1);
        cancel(a);
        for (int q = 0; q < 4; q++)
            assertEquals(QUADS[q], centre(image(a), q));
    }

    @Test
    public void strengthBarBlendsAndConfirmNeedsAFilterAndSomeStrength() {
        int src = Color.rgb(170, 85, 34);
        MainActivity a = open(plain(src), "photo.png");
        chooseTool(a, R.string.tool_photo_filters);
        // Choosing the unfiltered entry hides confirm, since there is nothing to apply.
        choose(a, a.getString(R.string.original_image));
        assertEquals(View.GONE, a.mConfirm.getVisibility());
        choose(a, "Cold");
        assertEquals(View.VISIBLE, a.mConfirm.getVisibility());
        int cold = cell(R.drawable.cold, src);
        // Whatever progress the middle tap lands on is used for the expected blend, so the test
        // doesn't rest on it being exactly 50.
        int half = strength(a, 0.5f);
        assertColor("blend at " + half, blend(src, cold, half / 100f), preview(a, 100, 60), 1);
        // At strength 0 the preview must match the source exactly and confirm hides again.
        assertEquals(0, strength(a, 0f));
        assertEquals(src, preview(a, 100, 60));
        assertEquals(View.GONE, a.mConfirm.getVisibility());
    }

    @Test
    public void everyFilterOfEveryFamilyLooksDifferent() {
        MainActivity a = open(quads(), "photo.png");
        int[] tools = {R.string.tool_photo_filters, R.string.tool_insta_filters, R.string.tool_movie_filters,
                R.string.tool_decolorize_filters, R.string.tool_christmas_filters};
        for (int tool : tools) {
            chooseTool(a, tool);
            List<int[]> looks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int pos = 0; pos < list(a).getAdapter().getItemCount(); pos++) {
                View v = entry(a, pos);
                Bitmap t = thumbnail(v);
                int[] look = new int[4];
                for (int q = 0; q < 4; q++)
                    look[q] = centre(t, q);
                // Position 0 of each family shows the photo unfiltered.
                if (pos == 0)
                    for (int q = 0; q < 4; q++)
                        assertColor("original", QUADS[q], look[q], 1);
                // Each thumbnail is compared with every earlier one in its family, so any two
                // filters that look alike fail with both names.
                for (int i = 0; i < looks.size(); i++)
                    assertTrue(caption(v) + " looks like " + names.get(i), differ(looks.get(i), look));
                looks.add(look);
                names.add(caption(v));
            }
            // Cancelling leaves the tool so the next family can be chosen from the tool list.
            cancel(a);
        }
    }

    /** Some channel of some quadrant differs by 6 or more. */
    private static boolean differ(int[] x, int[] y) {
        // Stops at the first channel of any quadrant that differs by 6 or more; 100 against 106
        // counts, 100 against 105 does not.
        for (int q = 0; q < x.length; q++)
            for (int shift = 0; shift <= 16; shift += 8)
                if (Math.abs(((x[q] >> shift) & 0xff) - ((y[q] >> shift) & 0xff)) >= 6)
                    return true;
        return false;
    }
}
