/*
 * Robolectric tests of the geometry tools, each opening a small synthetic image, choosing a tool,
 * working its buttons, seek bar or dragging on the image in source-pixel coordinates, then
 * confirming and checking the result's size and pixels. Horizon and perspective run after
 * openWithPremium sets a confirmed test purchase before the editor opens, and the @After method
 * clears it so no later test inherits premium. darkAt finds a drawn black line by averaging dark
 * pixel positions, which lets tests measure how a tool moved or tilted it.
 */
package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.view.StartPointSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import static com.belledex.yape.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The geometry tools: rotate, crop, circle crop, horizon, perspective, mirror, resize, measure. */
@RunWith(RobolectricTestRunner.class)
public class GeometryToolsTest {

    @After
    public void noPurchase() {
        // Clears any purchase openWithPremium set, so each test starts without premium.
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    /** 200×100: left half red, right half blue, a green square near the top-left corner. */
    private static Bitmap halves() {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        c.drawColor(Color.RED);
        p.setColor(Color.BLUE);
        c.drawRect(100, 0, 200, 100, p);
        p.setColor(Color.GREEN);
        // The green mark covers x and y from 10 to 20, wholly inside the red half.
        c.drawRect(10, 10, 20, 20, p);
        return b;
    }

    /** 200×100 white with a black line of width 3 from (x0, y0) to (x1, y1). */
    private static Bitmap line(float x0, float y0, float x1, float y1) {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint();
        p.setStrokeWidth(3);
        // The paint's default colour is black, so the line is the only dark thing on white.
        new Canvas(b).drawLine(x0, y0, x1, y1, p);
        return b;
    }

    /** The mean x (or y, for a row) of the dark pixels of row/column i. */
    private static float darkAt(Bitmap b, int i, boolean row) {
        float sum = 0;
        int n = 0;
        // A row is scanned along x and a column along y; red below 100 separates the line from
        // white, and anti-aliased edge pixels dark enough also count.
        for (int j = 0; j < (row ? b.getWidth() : b.getHeight()); j++) {
            int c = row ? b.getPixel(j, i) : b.getPixel(i, j);
            if (Color.red(c) < 100) {
                sum += j;
                n++;
            }
        }
        assertTrue("no dark pixel", n > 0);
        return sum / n;
    }

    private static MainActivity openWithPremium(Bitmap image) {
        // The purchase must exist before the editor opens.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        return open(image, "photo.png");
    }

    @Test
    public void rotateClockwiseSwapsWidthAndHeight() {
        MainActivity a = open(halves(), "photo.png");
        chooseTool(a, R.string.tool_rotate);
        click(a.mRotateView.findViewById(R.id.rotate_cw));
        confirm(a);
        Bitmap r = image(a);
        assertEquals(100, r.getWidth());
        assertEquals(200, r.getHeight());
        // Clockwise maps (x, y) to (99 − y, x): source x = 40 is red and lands at y = 40, and the
        // mark's x from 10 to 20 becomes y from 10 to 20 at x from 80 to 90.
        assertEquals(Color.RED, r.getPixel(50, 40));      // the left half is now on top
        assertEquals(Color.BLUE, r.getPixel(50, 160));
        assertEquals(Color.GREEN, r.getPixel(85, 15));    // the top-left mark went to the top-right
    }

    @Test
    public void eachRatioButtonFramesTheRatioOnItsLabel() {
        MainActivity a = open(halves(), "photo.png");
        chooseTool(a, R.string.tool_crop);
        for (String label : new String[]{"4:3", "3:4", "16:9", "9:16", "7:5"}) {
            clickText(label);
            Bitmap crop = a.mCropView.getCroppedBitmap();    // what confirm takes
            String[] xy = label.split(":");
            float want = Float.parseFloat(xy[0]) / Float.parseFloat(xy[1]);
            // Pixel sizes are whole numbers, so the ratio is checked within 0.03.
            assertEquals(label, want, (float) crop.getWidth() / crop.getHeight(), 0.03f);
        }
    }

    @Test
    public void circleCropOfAJpegGivesATransparentPng() {
        MainActivity a = open(halves(), "photo.jpg");
        chooseTool(a, R.string.tool_circle_crop);
        confirm(a);
        Bitmap r = image(a);
        // The circle takes the shorter side, so a 200 × 100 photo gives 100 × 100.
        assertEquals(100, r.getWidth());
        assertEquals(100, r.getHeight());
        assertEquals(0, Color.alpha(r.getPixel(2, 2)));
        assertEquals(255, Color.alpha(r.getPixel(50, 50)));
        assertEquals(4, a.mWorking.channels());
        // The working image gains an alpha channel and the result name changes to .png, since a
        // JPEG can't hold transparency.
        assertTrue(a.getResultImage().second.endsWith(".png"));
    }

    @Test
    public void cropAfterCircleCropIsRectangularAgain() {
        MainActivity a = open(halves(), "photo.png");
        chooseTool(a, R.string.tool_crop);
        cancel(a);
        chooseTool(a, R.string.tool_circle_crop);
        cancel(a);
        chooseTool(a, R.string.tool_crop);
        confirm(a);
        // The default crop frame here gives 180 × 90, and an opaque corner shows no circular mask
        // is left from the cancelled circle crop.
        assertEquals(180, image(a).getWidth());
        assertEquals(90, image(a).getHeight());
        assertEquals(255, Color.alpha(image(a).getPixel(0, 0)));
    }

    @Test
    public void horizonLevelsTheDrawnLine() {
        MainActivity a = openWithPremium(line(20, 70, 180, 30));
        chooseTool(a, R.string.tool_horizon);
        // The line rises 40 pixels over 160; dragging along it marks it as the horizon before
        // aligning.
        dragOnImage(a, 20, 70, 180, 30);
        click(a.findViewById(R.id.align_horizon));
        confirm(a);
        Bitmap r = image(a);
        // Levelling rotates the image and trims the tilted edges, so the result is narrower than
        // 200.
        assertTrue(r.getWidth() < 200);
        float left = darkAt(r, r.getWidth() / 4, false), right = darkAt(r, r.getWidth() * 3 / 4, false);
        // Once levelled, the line's height at a quarter and at three quarters of the width agrees
        // within 1.5 pixels.
        assertEquals(left, right, 1.5f);
    }

    @Test
    public void horizonTapAfterALineOffersNoAlign() {
        MainActivity a = openWithPremium(line(20, 70, 180, 30));
        chooseTool(a, R.string.tool_horizon);
        dragOnImage(a, 20, 70, 180, 30);
        // Source pixel (100, 90) lies well away from the drawn line.
        PointF p = viewPoint(a, 100, 90);
        tap(a.mImageView, p.x, p.y);
        assertFalse(a.findViewById(R.id.align_horizon).isEnabled());
    }

    @Test
    public void perspectiveVerticalTiltSpreadsTheTop() {
        MainActivity a = openWithPremium(line(50, 0, 50, 100));
        chooseTool(a, R.string.tool_perspective);
        StartPointSeekBar bar = a.findViewById(R.id.persp_seek_bar);
        // Drags the bar from its middle to 80% of its width in 8 steps, tilting vertically.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.8f, bar.getHeight() / 2f, 8);
        confirm(a);
        Bitmap r = image(a);
        assertEquals(200, r.getWidth());
        float top = darkAt(r, 2, true), bottom = darkAt(r, 97, true);
        // The bottom row keeps the line where it was drawn, at x = 50.
        assertEquals(50, bottom, 2);
        assertTrue("top " + top, top < 42);    // the line now leans: its top moved away from the centre
    }

    @Test
    public void mirrorReflectsTheLeftHalf() {
        MainActivity a = open(halves(), "photo.png");
        chooseTool(a, R.string.tool_mirror);
        RecyclerView list = a.findViewById(R.id.effects_view);
        // Entry 1 of the effects list mirrors the left half onto the right.
        click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image));
        confirm(a);
        Bitmap r = image(a);
        assertEquals(200, r.getWidth());
        assertEquals(Color.GREEN, r.getPixel(15, 15));
        // The mark at x = 15 reflects to 199 − 15 = 184.
        assertEquals(Color.GREEN, r.getPixel(184, 15));
        assertEquals(Color.RED, r.getPixel(150, 60));
    }

    @Test
    public void mirrorQuartersFillAPhotoOfOddSize() {
        Bitmap b = Bitmap.createBitmap(203, 103, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Canvas c = new Canvas(b);
        // The clip limits the blue fill to x from 102 on, leaving a red left part one column wider
        // than half.
        c.clipRect(102, 0, 203, 103);
        c.drawColor(Color.BLUE);
        MainActivity a = open(b, "photo.png");
        chooseTool(a, R.string.tool_mirror);
        RecyclerView list = a.findViewById(R.id.effects_view);
        // Entry 7 has no holder until the list scrolls to it and lays it out.
        list.scrollToPosition(7);
        idle();
        click(list.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.image));
        confirm(a);
        Bitmap r = image(a);
        assertEquals(Color.BLUE, r.getPixel(80, 25));   // the top-left quarter is the whole photo, halved
        assertEquals(Color.RED, r.getPixel(180, 25));   // and the top-right one its mirror
    }

    @Test
    public void resizeGivesTheAskedSize() {
        MainActivity a = open(halves(), "photo.png");
        resizeTo(a, 120, 80);
        assertEquals(120, image(a).getWidth());
        assertEquals(80, image(a).getHeight());
        // The working image's columns change too, not only the shown bitmap.
        assertEquals(120, a.mWorking.cols());
    }

    @Test
    public void measureShowsTheLengthOfADrawnLineAndChangesNothing() {
        MainActivity a = open(halves(), "photo.png");
        Bitmap before = image(a);
        chooseTool(a, R.string.tool_measure);
        click(a.findViewById(R.id.length));
        dragOnImage(a, 20, 50, 180, 50);
        // The length is parsed from the description text; a horizontal drag from x = 20 to 180
        // should measure about 160 px.
        Matcher m = Pattern.compile("Length: ([0-9.]+) px").matcher(a.mExtraDesc.getText());
        assertTrue(a.mExtraDesc.getText().toString(), m.find());
        assertEquals(160, Float.parseFloat(m.group(1)), 2);
        assertFalse(a.mConfirm.isShown());
        cancel(a);
        // After cancel the editor shows the very same Bitmap object, so measuring replaced
        // nothing.
        assertSame(before, image(a));
    }
}
