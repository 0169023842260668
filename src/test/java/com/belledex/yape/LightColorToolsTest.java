/*
 * Robolectric tests of the light and colour tools, each built from a flat or two-colour picture,
 * one tool chosen, its wheel, seek bars or buttons moved, then confirmed and a pixel compared with
 * a value worked out by hand. Controls are set through SeekBar.setProgress and followed by idle,
 * so the tool's listeners run before the next step, and tools that prepare on a worker thread are
 * waited on until the progress view hides. Premium features get a confirmed test purchase that the
 * @After method clears.
 */
package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import static com.belledex.yape.EditorDriver.cancel;
import static com.belledex.yape.EditorDriver.chooseTool;
import static com.belledex.yape.EditorDriver.click;
import static com.belledex.yape.EditorDriver.confirm;
import static com.belledex.yape.EditorDriver.dragOnImage;
import static com.belledex.yape.EditorDriver.idle;
import static com.belledex.yape.EditorDriver.idleUntil;
import static com.belledex.yape.EditorDriver.image;
import static com.belledex.yape.EditorDriver.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The light and colour tools, each from the start screen: open a photo, choose the tool, use it, confirm. */
@RunWith(RobolectricTestRunner.class)
public class LightColorToolsTest {

    @After
    public void noPurchase() {
        // Clears a purchase set by a premium test, so later tests start without one.
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    /** A 160x120 picture of one colour, with a second colour over the rect l, t, r, b (if given). */
    private static Bitmap picture(int color, int second, int l, int t, int r, int b) {
        Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(color);
        Paint p = new Paint();
        p.setColor(second);
        c.drawRect(l, t, r, b, p);
        return bmp;
    }

    private static Bitmap plain(int color) {
        // A rect of zero size draws nothing, so the picture is one colour.
        return picture(color, color, 0, 0, 0, 0);
    }

    /** The editor with the picture, showing the tool named toolName. */
    private static MainActivity tool(Bitmap picture, String file, int toolName) {
        MainActivity a = open(picture, file);
        chooseTool(a, toolName);
        return a;
    }

    /** Moves the tool wheel to value (its range starts at min). */
    private static void wheel(MainActivity a, int value, int min) {
        ((SeekBar) a.mWheel.findViewById(R.id.wheel_value)).setProgress(value - min);
        // The bar's progress is value − min; e.g. −60 on a wheel from −100 is progress 40. Idling
        // lets the change's listeners run before the test goes on.
        idle();
    }

    private static void bar(MainActivity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
        idle();
    }

    private static int[] rgb(MainActivity a, int x, int y) {
        int c = image(a).getPixel(x, y);
        return new int[]{Color.red(c), Color.green(c), Color.blue(c)};
    }

    private static void near(int[] expected, int[] actual) {
        for (int i = 0; i < 3; i++)
            assertEquals("channel " + i, expected[i], actual[i], 3);
    }

    private static int luma(int[] c) {
        // Integer Rec. 601 weights; e.g. white 230 gives 230 · 1000 / 1000 = 230.
        return (299 * c[0] + 587 * c[1] + 114 * c[2]) / 1000;
    }

    private static void waitProgress(MainActivity a) {
        idleUntil(() -> !a.mProgress.isShown());
    }

    @Test
    public void brightnessAddsTheWheelValueToTheColoursOnly() {
        MainActivity a = tool(plain(Color.rgb(100, 90, 80)), "b.png", R.string.tool_brightness);
        wheel(a, -60, -100);
        confirm(a);
        // −60 comes off each channel, 100, 90, 80 becoming 40, 30, 20, while alpha stays 255.
        near(new int[]{40, 30, 20}, rgb(a, 80, 60));
        assertEquals(255, Color.alpha(image(a).getPixel(80, 60)));
    }

    @Test
    public void contrastSpreadsDarkAndLight() {
        MainActivity a = tool(picture(Color.rgb(88, 88, 88), Color.rgb(168, 168, 168), 80, 0, 160, 120), "c.png",
                R.string.tool_contrast);
        wheel(a, 48, -100);
        confirm(a);
        near(new int[]{69, 69, 69}, rgb(a, 20, 60));     // (88 - 127.5) * 1.48 + 127.5
        // (168 − 127.5) · 1.48 + 127.5 = 187.4, so the light half moves as far up as the dark half
        // moves down.
        near(new int[]{187, 187, 187}, rgb(a, 140, 60));
    }

    @Test
    public void exposureScalesLightNotAnOffset() {
        MainActivity a = tool(picture(Color.BLACK, Color.rgb(100, 100, 100), 80, 0, 160, 120), "e.jpg",
                R.string.tool_exposure);
        assertFalse(a.mWheel.findViewById(R.id.eraser).isShown());   // part processing is premium
        wheel(a, 50, -100);   // +1 EV: linear light doubles
        confirm(a);
        near(new int[]{0, 0, 0}, rgb(a, 20, 60));
        // sRGB 100 is about 0.127 in linear light; doubled to 0.254 it encodes back to about 138,
        // while black doubled stays 0.
        near(new int[]{138, 138, 138}, rgb(a, 140, 60));
    }

    @Test
    public void saturationAtMinimumIsGrey() {
        MainActivity a = tool(plain(Color.rgb(200, 100, 50)), "s.png", R.string.tool_saturation);
        wheel(a, -128, -128);
        confirm(a);
        int[] c = rgb(a, 80, 60);
        near(new int[]{c[0], c[0], c[0]}, c);
        // The grey is the luma of the colour: 0.299 · 200 + 0.587 · 100 + 0.114 · 50 = 124.2.
        assertEquals(124, c[0], 3);
    }

    @Test
    public void hueTurnsRedToGreen() {
        MainActivity a = tool(plain(Color.rgb(200, 40, 40)), "h.png", R.string.tool_hue);
        wheel(a, 60, 0);      // 60 of 180 = 120 degrees
        confirm(a);
        near(new int[]{40, 200, 40}, rgb(a, 80, 60));
    }

    @Test
    public void temperatureWarmsAndCools() {
        MainActivity a = tool(plain(Color.rgb(128, 128, 128)), "t.jpg", R.string.tool_temperature);
        wheel(a, 100, -100);
        confirm(a);
        int[] c = rgb(a, 80, 60);
        // At the wheel's warm end a neutral grey gains red and loses blue.
        assertTrue("warm: red over blue " + c[0] + "/" + c[2], c[0] > 150 && c[2] < 105);
    }

    @Test
    public void sharpnessOvershootsAnEdge() {
        // 300x200 so the worker's Gaussian has a 3-pixel kernel
        Bitmap edge = Bitmap.createScaledBitmap(picture(Color.rgb(100, 100, 100), Color.rgb(160, 160, 160),
                80, 0, 160, 120), 300, 200, false);
        MainActivity a = tool(edge, "sh.png", R.string.tool_sharpness);
        waitProgress(a);
        wheel(a, 100, 0);
        confirm(a);
        // The scaled edge sits at x = 80 · 300 / 160 = 150, so 149 is its dark side and 150 its
        // light side; x = 40 is far enough away to stay unchanged.
        assertTrue(rgb(a, 149, 100)[0] < 85);   // dark side of the edge darker
        assertTrue(rgb(a, 150, 100)[0] > 175);  // light side lighter
        near(new int[]{100, 100, 100}, rgb(a, 40, 100));
    }

    @Test
    public void invertStartsAtTheFullNegative() {
        MainActivity a = tool(plain(Color.rgb(10, 100, 250)), "i.png", R.string.tool_invert);
        confirm(a);
        // Each channel becomes 255 minus itself.
        near(new int[]{245, 155, 5}, rgb(a, 80, 60));
    }

    @Test
    public void partProcessingWithPremiumKeepsTheBrushedArea() {
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        MainActivity a = tool(plain(Color.rgb(100, 100, 100)), "p.png", R.string.tool_exposure);
        click(a.mWheel.findViewById(R.id.eraser));
        // The brushed stroke covers the left part, where exposure must leave the grey as it was,
        // while the unbrushed right doubles linear light to about 138.
        dragOnImage(a, 10, 60, 70, 60);
        wheel(a, 50, -100);
        confirm(a);
        near(new int[]{100, 100, 100}, rgb(a, 40, 60));
        near(new int[]{138, 138, 138}, rgb(a, 140, 60));
    }

    @Test
    public void nightModeLiftsTheShadows() {
        MainActivity a = tool(picture(Color.rgb(20, 24, 28), Color.rgb(230, 230, 230), 0, 0, 40, 40), "n.jpg",
                R.string.tool_night_mode);
        waitProgress(a);
        // Full night level must lift the dark background above luma 80 while the bright square
        // keeps above 220.
        bar(a, R.id.night_m_level, 100);
        confirm(a);
        assertTrue(luma(rgb(a, 120, 90)) > 80);
        assertTrue(luma(rgb(a, 10, 10)) > 220);
    }

    @Test
    public void vignetteDarkensTheCorners() {
        MainActivity a = tool(plain(Color.rgb(200, 200, 200)), "v.png", R.string.tool_vignette);
        confirm(a);         // opens at power 75, from the corners
        near(new int[]{200, 200, 200}, rgb(a, 80, 60));
        assertTrue(rgb(a, 0, 0)[0] < 70);
        // The middle of the top edge is brighter than the corner, so darkening grows towards the
        // corners.
        assertTrue(rgb(a, 80, 0)[0] > rgb(a, 0, 0)[0]);
    }

    @Test
    public void whiteBalanceGrayWorldRemovesACastWithPremium() {
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        MainActivity a = tool(picture(Color.rgb(200, 150, 100), Color.rgb(100, 75, 50), 0, 0, 80, 120), "w.jpg",
                R.string.tool_white_balance);
        click(a.findViewById(R.id.grayworld));
        // Gray world with the level at 100 must turn the brownish right part into neutral grey.
        bar(a, R.id.wb_level, 100);
        confirm(a);
        int[] c = rgb(a, 120, 60);
        near(new int[]{200, 200, 200}, c);
    }

    @Test
    public void whiteBalanceConfirmWaitsWithoutPremium() {
        Bitmap cast = plain(Color.rgb(200, 150, 100));
        MainActivity a = tool(cast, "w.png", R.string.tool_white_balance);
        assertTrue(a.mConfirm.isShown());
        confirm(a);         // no rewarded ad can be had
        // Without premium the confirm changes nothing and the white balance panel stays open.
        assertEquals(cast.getPixel(5, 5), image(a).getPixel(5, 5));
        assertTrue(a.findViewById(R.id.wb_level).isShown());
    }

    @Test
    public void duotoneMapsDarkToBlackAndLightToTheTone() {
        MainActivity a = tool(picture(Color.BLACK, Color.WHITE, 80, 0, 160, 120), "d.png", R.string.tool_duotone);
        // Buttons b1, n2 and dark mode select the tone that white maps to, (30, 136, 229), with
        // black kept black.
        click(a.findViewById(R.id.b1));
        click(a.findViewById(R.id.n2));
        click(a.findViewById(R.id.dark_mode));
        confirm(a);
        near(new int[]{0, 0, 0}, rgb(a, 20, 60));
        near(new int[]{30, 136, 229}, rgb(a, 140, 60));
    }

    @Test
    public void duotoneOpenedAgainStillTonesThePhoto() {
        MainActivity a = tool(picture(Color.BLACK, Color.WHITE, 80, 0, 160, 120), "d.png", R.string.tool_duotone);
        cancel(a);
        chooseTool(a, R.string.tool_duotone);
        confirm(a);
        // Opened a second time with its defaults, the tool must still tone black away from black.
        assertNotEquals(Color.BLACK, image(a).getPixel(20, 60));
    }

    @Test
    public void colorSplashRepaintsTheMarkedObjectOnly() {
        Bitmap disc = plain(Color.rgb(60, 90, 160));
        Paint p = new Paint();
        p.setColor(Color.rgb(220, 30, 30));
        new Canvas(disc).drawCircle(80, 60, 30, p);
        MainActivity a = tool(disc, "cs.png", R.string.tool_color_splash);
        click(a.findViewById(R.id.brush));
        for (int y = 24; y <= 96; y += 4)     // a rough scribble over the disc and a bit beyond
            dragOnImage(a, 40, y, 120, y);
        // The repaint runs while the shadow view shows; the test waits until it hides.
        click(a.findViewById(R.id.run_repaint));
        idleUntil(() -> a.mShadow.getVisibility() != View.VISIBLE);
        confirm(a);
        near(new int[]{220, 30, 30}, rgb(a, 80, 60));
        // (80, 35) is 25 pixels from the disc's centre, inside its radius of 30.
        near(new int[]{220, 30, 30}, rgb(a, 80, 35));
        // (44, 30) is about 47 pixels from the centre, so it was scribbled over but lies outside
        // the disc, and it must come out grey like the far corner.
        int[] beyond = rgb(a, 44, 30), far = rgb(a, 5, 5);
        assertArrayEquals(new int[]{beyond[0], beyond[0]}, new int[]{beyond[1], beyond[2]});
        assertArrayEquals(new int[]{far[0], far[0]}, new int[]{far[1], far[2]});
    }
}
