/*
 * Opens each blur and artistic tool from the start screen on a small picture drawn here, moves its
 * controls as a user would, and checks pixels of the confirmed image or of the on-screen preview.
 * picture and halves build inputs with known edges and, optionally, lone white specks. find walks
 * the view tree depth-first to reach a tool's panel by class, and pick taps a preview in a panel's
 * list and waits for confirm. red and bright turn a bitmap into channel values and counts that the
 * assertions compare with thresholds.
 */
package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.tools.BlurTool;
import com.belledex.yape.tools.KuwaharaTool;
import com.belledex.yape.tools.OilPaintingTool;
import com.belledex.yape.tools.SketchbookTool;
import com.belledex.yape.view.FrostGlassToolsView;
import com.belledex.yape.view.SnowEffectToolsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belledex.yape.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The blur and artistic tools, each opened from the start screen on a picture drawn here. */
@RunWith(RobolectricTestRunner.class)
public class BlurArtToolsTest {
    /**
     * Every picture here is 200x150, and the pixel positions in the tests are chosen against these
     * sizes.
     */
    private static final int W = 200, H = 150;

    /** W×H of colour bg with a fg rectangle (l, t, r, b); with specks: single white pixels every 10 px left of x 60. */
    private static Bitmap picture(int bg, int fg, int l, int t, int r, int b, boolean specks) {
        Bitmap p = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        p.eraseColor(bg);
        Paint paint = new Paint();
        paint.setColor(fg);
        new Canvas(p).drawRect(l, t, r, b, paint);
        // The flag sits in the loop condition, so with specks false nothing runs. With true, white
        // pixels go at x 5, 15, ... 55 and y 5, 15, ... 145: 6 by 15, 90 specks.
        for (int y = 5; specks && y < H; y += 10)
            for (int x = 5; x < 60; x += 10)
                p.setPixel(x, y, Color.WHITE);
        return p;
    }

    /** Black left half, white right half. */
    private static Bitmap halves() {
        return picture(Color.BLACK, Color.WHITE, W / 2, 0, W, H, false);
    }

    private static MainActivity openTool(Bitmap picture, int tool) {
        MainActivity a = open(picture, "picture.png");
        chooseTool(a, tool);
        return a;
    }

    private static int red(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y));
    }

    /** The pixels of b whose green is above threshold. */
    private static int bright(Bitmap b, int threshold) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                n += Color.green(b.getPixel(x, y)) > threshold ? 1 : 0;
        return n;
    }

    /** The view of class type under root. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Checks root before its children, then the children in index order, and returns the first
        // match in that order, or null when there is none.
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static <T extends View> T panel(MainActivity a, Class<T> type) {
        return find(a.getWindow().getDecorView(), type);
    }

    /** Taps preview pos of the panel's list and waits until the result shows. */
    private static void pick(MainActivity a, View panel, int pos) {
        RecyclerView list = panel.findViewById(R.id.effects_view);
        // The row at pos must already be bound for its view holder to be found and tapped.
        click(list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.image));
        idleUntil(() -> a.mConfirm.getVisibility() == View.VISIBLE);
    }

    @Test
    public void blurSoftensEdgesButNotWhereTheEraserPainted() {
        MainActivity a = openTool(halves(), R.string.tool_blur);
        BlurTool tool = panel(a, BlurTool.class);
        // With the eraser chosen, the drag along row 20 marks that row as excluded from the blur.
        // After confirm the edge at row 20 stays pure black and white, while the middle row is
        // blurred.
        click(tool.findViewById(R.id.eraser));
        dragOnImage(a, 0, 20, W - 1, 20);
        ((SeekBar) tool.findViewById(R.id.blur_level)).setProgress(15);
        confirm(a);
        Bitmap out = image(a);
        // Samples both sides of the edge at x 98 and x 101. A blur lifts the black side above 20
        // and pulls the white side below 235, each staying on its own side of 128.
        int left = red(out, W / 2 - 2, H / 2), right = red(out, W / 2 + 1, H / 2);
        assertTrue("edge blurred: " + left + " " + right, left > 20 && left < 128 && right > 128 && right < 235);
        assertEquals(0, red(out, 10, H / 2));
        assertEquals("painted row stays sharp", 0, red(out, W / 2 - 2, 20));
        assertEquals(255, red(out, W / 2 + 1, 20));
    }

    @Test
    public void motionBlurStreaksAlongItsDirection() {
        MainActivity a = openTool(picture(Color.BLACK, Color.WHITE, 80, 55, 120, 95, false), R.string.tool_motion_blur);
        confirm(a);   // direction 180°, strength 6 capped at the slider's maximum, 150 / 30
        Bitmap out = image(a);
        // The white square spans x 80..119. A horizontal streak lights the columns just outside it
        // at 79 and 120 and dims its border column at 80, while rows 54 and 95, just above and
        // below, stay black.
        assertTrue(red(out, 79, 75) > 60 && red(out, 120, 75) > 60 && red(out, 80, 75) < 255);
        assertEquals("nothing above or below", 0, red(out, 100, 54));
        assertEquals(0, red(out, 100, 95));
        chooseTool(a, R.string.tool_motion_blur);   // again: the slider, still at 5, blurs again
        click(a.findViewById(R.id.change_dir));
        drag(a.findViewById(R.id.rotation_wheel), 0, 10, 1350, 10, 30);   // 15 px a degree: 180° → 90°
        assertEquals("90°", ((TextView) a.findViewById(R.id.rotation_angle)).getText().toString());
        // With the direction turned to vertical, rows 54 and 95 now take light, the opposite of
        // the first pass.
        confirm(a);
        assertTrue("now above and below too", red(image(a), 100, 54) > 60 && red(image(a), 100, 95) > 60);
    }

    @Test
    public void mosaicGivesBlocksOfTheirMeanColour() {
        Bitmap p = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Red is x, green 255 - x and blue y, so a block's mean is known. The 10x10 block at x
        // 40..49, y 20..29 averages red 44.5, green 210.5, blue 24.5, checked within 0.6 for
        // rounding.
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                p.setPixel(x, y, Color.rgb(x, 255 - x, y));
        MainActivity a = openTool(p, R.string.tool_mosaic);
        ((SeekBar) a.findViewById(R.id.wheel_value)).setProgress(10 - 1);   // values start at 1
        confirm(a);
        Bitmap out = image(a);
        for (int y = 20; y < 30; y++)
            for (int x = 40; x < 50; x++) {
                int c = out.getPixel(x, y);
                assertEquals(44.5, Color.red(c), 0.6);
                assertEquals(210.5, Color.green(c), 0.6);
                assertEquals(24.5, Color.blue(c), 0.6);
            }
        // x 50 starts the next block, whose red averages (50 + ... + 59) / 10 = 54.5, so blocks
        // are 10 px wide and aligned to 0.
        assertEquals(54.5, red(out, 50, 20), 0.6);
    }

    @Test
    public void frostedGlassScattersPixelsByTheDensity() {
        MainActivity a = openTool(halves(), R.string.tool_frost_glass);
        FrostGlassToolsView tools = panel(a, FrostGlassToolsView.class);
        ((SeekBar) tools.findViewById(R.id.snow_density)).setProgress(7);   // the maximum, 150 / 20
        confirm(a);
        Bitmap out = image(a);
        // Counts grey pixels in the 14 columns around the edge at x 100. More than H x 7 = 1050 of
        // the 2100 means over half were scattered, while columns 90 and 109 must stay pure.
        int mixed = 0;
        for (int y = 0; y < H; y++)
            for (int x = W / 2 - 7; x < W / 2 + 7; x++)
                mixed += red(out, x, y) > 0 && red(out, x, y) < 255 ? 1 : 0;
        assertTrue("scattered across the edge: " + mixed, mixed > H * 7);
        for (int y = 0; y < H; y++) {
            assertEquals(0, red(out, W / 2 - 10, y));
            assertEquals(255, red(out, W / 2 + 9, y));
        }
    }

    @Test
    public void frostedGlassStartsAtTheDensityItsBarShows() {
        MainActivity a = openTool(halves(), R.string.tool_frost_glass);
        SeekBar density = panel(a, FrostGlassToolsView.class).findViewById(R.id.snow_density);
        // The preview before any change must equal the one after the bar moves away and back. That
        // holds only if the first preview already used the density the bar shows.
        Bitmap atStart = screen(a.mImageView);
        int shown = density.getProgress();   // a quarter of the maximum, 7 / 4
        density.setProgress(shown + 1);
        density.setProgress(shown);
        assertTrue(atStart.sameAs(screen(a.mImageView)));
    }

    @Test
    public void fallingSnowAddsMoreFlakesAtHigherDensityAndTheEraserClearsThem() {
        MainActivity a = openTool(picture(Color.rgb(0, 0, 60), 0, 0, 0, 0, 0, false), R.string.snow_effect);
        // On a dark blue picture only flakes pass green 150, so the count measures flakes. At
        // density 60 there must be over three times as many as at the start.
        int at15 = bright(screen(a.mImageView), 150);
        ((SeekBar) panel(a, SnowEffectToolsView.class).findViewById(R.id.snow_density)).setProgress(60);
        int at60 = bright(screen(a.mImageView), 150);
        assertTrue(at15 + " flakes, then " + at60, at15 > 0 && at60 > 3 * at15);
        for (int y = 0; y < 30; y += 4)   // the eraser is the tool at the start
            dragOnImage(a, 0, y, W - 1, y);
        confirm(a);
        Bitmap out = image(a);
        // The erased lines run from y 0 to 28, 4 px apart, and this check covers only rows 0..19.
        // No pixel there may pass green 30, while rows from 40 down keep over 200 flakes and the
        // erased middle shows the plain background.
        assertEquals(0, bright(Bitmap.createBitmap(out, 0, 0, W, 20), 30));
        assertTrue(bright(Bitmap.createBitmap(out, 0, 40, W, H - 40), 150) > 200);
        assertEquals(Color.rgb(0, 0, 60), out.getPixel(W / 2, 10));
    }

    @Test
    public void embossPlainModeIsAGreyRelief() {
        // A white square from (60,40) to (140,110) on black. In plain mode flat areas become mid
        // grey 128, the left edge at x 60 turns light and the right edge at x 139 dark; equal red
        // and blue mean grey.
        MainActivity a = openTool(picture(Color.BLACK, Color.WHITE, 60, 40, 140, 110, false), R.string.tool_emboss);
        click(a.findViewById(R.id.mode));   // add → subtract
        click(a.findViewById(R.id.mode));   // → plain emboss
        confirm(a);   // level 3, towards the bottom right
        Bitmap out = image(a);
        assertEquals(Color.rgb(128, 128, 128), out.getPixel(10, 10));
        assertEquals(Color.rgb(128, 128, 128), out.getPixel(100, 75));
        int lit = out.getPixel(60, 75), shade = out.getPixel(139, 75);
        assertTrue(Color.red(lit) > 160 && Color.red(shade) < 96);
        assertEquals(Color.red(lit), Color.blue(lit));
    }

    @Test
    public void fisheyeBulgeEnlargesTheMiddleWithoutTheGuide() {
        MainActivity a = openTool(picture(Color.GRAY, Color.BLACK, 90, 65, 110, 85, false), R.string.tool_fisheye);
        View bar = a.findViewById(R.id.fisheye_seek_bar);
        // Dragging from the bar's middle to its right end strengthens the bulge, so the dark 20x20
        // square, 400 pixels, must grow past 800 dark pixels.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f, 10);
        confirm(a);
        Bitmap out = image(a);
        int dark = W * H - bright(out, 60);
        assertTrue("the 20×20 middle square grew: " + dark, dark > 2 * 400);
        // OR-ing in 0xff000000 ignores alpha, so only the colour is compared. The reopened tool's
        // preview must show bright pixels again on a picture that has none of its own.
        assertEquals("no guide circle", Color.GRAY, out.getPixel(W / 2 + 50, H / 2) | 0xff000000);
        chooseTool(a, R.string.tool_fisheye);
        assertTrue("the guide shows again", bright(screen(a.mImageView), 200) > 0);
    }

    @Test
    public void oilPaintingWipesOutSpecksAndKeepsShapes() {
        // With stroke width 4, no speck may remain in the left 80 columns (nothing above green
        // 30), while the white square and the black beside it keep their colours.
        MainActivity a = openTool(picture(Color.BLACK, Color.WHITE, 100, 40, 160, 100, true), R.string.tool_oil_paint);
        pick(a, panel(a, OilPaintingTool.class), 3);   // stroke width 4
        confirm(a);
        Bitmap out = image(a);
        assertEquals(0, bright(Bitmap.createBitmap(out, 0, 0, 80, H), 30));
        assertEquals(Color.WHITE, out.getPixel(130, 70));
        assertEquals(Color.BLACK, out.getPixel(180, 70));
    }

    @Test
    public void kuwaharaDimsSpecksAndKeepsEdgesSharp() {
        MainActivity a = openTool(picture(Color.BLACK, Color.WHITE, 100, 40, 160, 100, true), R.string.tool_kuwahara);
        // The square's left edge is at x 100: column 100 stays white and 99 black, so the filter
        // may not smear that edge even by one pixel.
        pick(a, panel(a, KuwaharaTool.class), 2);   // stroke width 2
        confirm(a);
        Bitmap out = image(a);
        assertEquals(0, bright(Bitmap.createBitmap(out, 0, 0, 80, H), 60));
        assertEquals(Color.WHITE, out.getPixel(100, 70));
        assertEquals(Color.BLACK, out.getPixel(99, 70));
    }

    @Test
    public void sketchbookPencilDrawsGreyLinesOnWhite() {
        MainActivity a = openTool(picture(Color.rgb(120, 20, 20), Color.YELLOW, 60, 40, 140, 110, false), R.string.tool_sketchbook);
        // Every sampled point must be grey, with red, green and blue equal. The flat regions go
        // nearly white, while the colour edge at x 59/60 becomes a dark line.
        pick(a, panel(a, SketchbookTool.class), 1);
        confirm(a);
        Bitmap out = image(a);
        for (int[] p : new int[][]{{10, 10}, {100, 75}, {59, 75}}) {
            int c = out.getPixel(p[0], p[1]);
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        }
        assertTrue(red(out, 10, 10) > 240 && red(out, 100, 75) > 240);
        assertTrue("a line along the edge", red(out, 59, 75) < 60);
        chooseTool(a, R.string.tool_sketchbook);
        ((SeekBar) a.findViewById(R.id.sketchbook_strength)).setProgress(20);
        // Only the strength was set, with the list back at its first entry, so confirm must stay
        // hidden.
        assertFalse("the list starts at the original again", a.mConfirm.isShown());
    }

    @Test
    public void instaFillPutsTheWholePictureOnABlurredCanvasOfTheChosenShape() {
        MainActivity a = openTool(halves(), R.string.tool_insta_fill);
        click(a.findViewById(R.id.aspect_16_9));
        confirm(a);
        Bitmap out = image(a);
        assertEquals(267, out.getWidth());   // 150 · 16 / 9
        assertEquals(H, out.getHeight());
        // The picture keeps its size and is centred: (267 - 200) / 2 = 33.5, and the edge of
        // halves falls between x 33 + 99 and 33 + 100, so the left offset is 33.
        assertEquals(Color.BLACK, out.getPixel(33 + W / 2 - 1, 75));
        assertEquals(Color.WHITE, out.getPixel(33 + W / 2, 75));
        assertTrue("dark fill on the left", red(out, 5, 75) < 60);
        assertTrue("light fill on the right", red(out, 261, 75) > 195);
    }

    @Test
    public void bigPicturesArePreviewedSmallButComeOutFullSize() {
        Bitmap p = Bitmap.createBitmap(1280, 760, Bitmap.Config.ARGB_8888);   // over 1280 x 720: worked on at 0.75
        p.eraseColor(Color.GRAY);
        // A default Paint draws black, so a 40x40 black square sits at the centre, and a
        // checkerboard fills the top-left 40x40 corner. The checkerboard must come back pixel for
        // pixel at full size, so the fisheye leaves it alone and the smaller preview loses nothing
        // there.
        new Canvas(p).drawRect(620, 360, 660, 400, new Paint());
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                p.setPixel(x, y, (x + y) % 2 == 0 ? Color.WHITE : Color.BLACK);
        MainActivity a = openTool(p, R.string.tool_fisheye);
        View bar = a.findViewById(R.id.fisheye_seek_bar);
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f, 10);
        confirm(a);
        Bitmap out = image(a);
        assertEquals(1280, out.getWidth());
        assertTrue("the middle square grew", 1280 * 760 - bright(out, 60) > 2 * 1600);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                assertEquals("sharp outside the lens", p.getPixel(x, y), out.getPixel(x, y));

        // With the square shape, 1280x760 becomes 1280x1280 and the picture sits (1280 - 760) / 2
        // = 260 px down, so the corner checkerboard moves exactly 260 rows.
        chooseTool(a, R.string.tool_insta_fill);   // square at the start
        confirm(a);
        out = image(a);
        assertEquals(1280, out.getWidth());
        assertEquals(1280, out.getHeight());
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                assertEquals(p.getPixel(x, y), out.getPixel(x, y + 260));
    }

    @Test
    public void confirmWaitsForAChangeAndCancelKeepsTheImage() {
        // Three tools are each left in a state that changes nothing; confirm must stay hidden each
        // time, and the cancels must leave the original bitmap equal pixel for pixel.
        Bitmap p = picture(Color.BLACK, Color.WHITE, 100, 40, 160, 100, true);
        MainActivity a = open(p, "picture.png");
        chooseTool(a, R.string.tool_blur);
        click(panel(a, BlurTool.class).findViewById(R.id.eraser));
        dragOnImage(a, 0, 20, W - 1, 20);
        assertFalse("blur strength 0", a.mConfirm.isShown());
        cancel(a);
        chooseTool(a, R.string.tool_emboss);
        ((SeekBar) a.findViewById(R.id.emboss_level)).setProgress(0);
        assertFalse("emboss power 0", a.mConfirm.isShown());
        cancel(a);
        chooseTool(a, R.string.tool_oil_paint);
        OilPaintingTool oil = panel(a, OilPaintingTool.class);
        pick(a, oil, 3);
        // Tapping position 0 after 3 goes back to the original preview, which must hide confirm
        // again.
        click(((RecyclerView) oil.findViewById(R.id.effects_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image));
        assertFalse("the original chosen again", a.mConfirm.isShown());
        cancel(a);
        assertTrue(p.sameAs(image(a)));
    }
}
