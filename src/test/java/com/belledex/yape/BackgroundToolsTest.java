/*
 * Drives the editor through objects removal, background removal, replacement and blur, and
 * seamless cloning on small pictures drawn here, then samples pixels of the confirmed image.
 * Helpers build plain bitmaps and paint rectangles or a red disc into them. Other helpers open the
 * editor as a premium user, answer the gallery request a tool starts, and paint with the repaint
 * brushes. The test purchase is static state of the billing client factory, so noPurchase clears
 * it after every test; otherwise later tests would run as premium.
 */
package com.belledex.yape;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

import static com.belledex.yape.EditorDriver.*;
import static com.belledex.yape.EditorOpenTest.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background removal, replacement and blur, objects removal and seamless cloning, from the tools sheet. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundToolsTest {
    /**
     * Three clearly different colours, so each sampled pixel tells which region of the picture it
     * came from.
     */
    static final int SKY = Color.rgb(90, 160, 200), GRASS = Color.rgb(60, 160, 60), RED = Color.rgb(200, 40, 40);

    @After
    public void noPurchase() {
        RuStoreBillingClientFactory.setTestPurchase(null, null);
    }

    static Bitmap plain(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * fill draws into b itself and returns it, so calls nest, as in fill(fill(plain(...), ...),
     * ...), to stack rectangles on one bitmap.
     */
    static Bitmap fill(Bitmap b, int l, int t, int r, int bottom, int color) {
        Paint p = new Paint();
        p.setColor(color);
        new Canvas(b).drawRect(l, t, r, bottom, p);
        return b;
    }

    /** A red disc of radius 30 at (80, 60) on a 160x120 picture of background. */
    static Bitmap disc(Bitmap background) {
        Paint p = new Paint();
        p.setColor(RED);
        new Canvas(background).drawCircle(80, 60, 30, p);
        return background;
    }

    /** The editor of a premium user (the purchase is there before the start screen checks it). */
    static MainActivity premiumEditor(Bitmap photo) {
        // Order matters: the purchase is registered before open brings up the start screen,
        // because the check happens then.
        RuStoreBillingClientFactory.setTestPurchase("premium", PurchaseState.CONFIRMED);
        return open(photo, "photo.png");
    }

    /** The user picks picture in the gallery the editor has opened for its tool. */
    static void pickInGallery(MainActivity a, Bitmap picture) {
        // Answers the intent the editor started for a result with RESULT_OK and a document URI
        // made from picture, as a user's pick would; idle lets the editor take it in.
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_OK, new Intent().setData(document(picture, "second.png")));
        idle();
    }

    /** Paints with the objects-removal brush tool (target_brush or source_brush) along a line of the picture. */
    static void brush(MainActivity a, int tool, float x0, float y0, float x1, float y1) {
        click(a.mEraserToolsView.findViewById(tool));
        dragOnImage(a, x0, y0, x1, y1);
    }

    @Test
    public void objectsRemovalFillsAPaintedSquareWithTheBackground() {
        // A 12x12 dark square at (94,69)-(106,81) on sky. The brush line from x 88 to 112 at y 75
        // crosses all of it, and the checked block 90..109 by 66..84 covers the square plus a few
        // pixels around it.
        MainActivity a = open(fill(plain(200, 150, SKY), 94, 69, 106, 81, Color.rgb(20, 20, 20)), "square.png");
        chooseTool(a, R.string.tool_objects_removal);
        brush(a, R.id.target_brush, 88, 75, 112, 75);
        click(a.mEraserToolsView.findViewById(R.id.run_repaint));
        // The confirm button shows once the repaint has a result, so the test waits for it before
        // confirming.
        idleUntil(() -> a.mConfirm.isShown());
        confirm(a);
        for (int y = 66; y < 85; y++)
            for (int x = 90; x < 110; x++)
                assertEquals(x + "," + y, SKY, image(a).getPixel(x, y));
    }

    @Test
    public void objectsRemovalTakesTheFillFromTheMarkedSourceArea() {
        // Sky on the left, grass from x 100, and a black 12x12 square at (60,69) inside the sky
        // half. Marking the source in the grass must make the fill grass even though sky surrounds
        // the square.
        Bitmap photo = fill(fill(plain(200, 150, SKY), 100, 0, 200, 150, GRASS), 60, 69, 72, 81, Color.BLACK);
        MainActivity a = open(photo, "halves.png");
        chooseTool(a, R.string.tool_objects_removal);
        brush(a, R.id.source_brush, 140, 40, 180, 40);
        brush(a, R.id.target_brush, 54, 75, 78, 75);
        click(a.mEraserToolsView.findViewById(R.id.run_repaint));
        idleUntil(() -> a.mConfirm.isShown());
        confirm(a);
        assertEquals(GRASS, image(a).getPixel(66, 75));      // not the sky around it
        assertEquals(SKY, image(a).getPixel(30, 75));
    }

    @Test
    public void bgRemoveClearsTheBackgroundButWhatTheBrushKeeps() {
        // A red disc of radius 30 at (80,60) on grass, so the disc is the subject and the grass is
        // what should be cleared.
        MainActivity a = premiumEditor(disc(plain(160, 120, GRASS)));
        View row = toolRow(a, R.string.tool_bg_remove);
        assertTrue(row.findViewById(R.id.premium_logo).isShown());
        click(row);
        idleUntil(() -> a.mConfirm.isShown());               // the subject found, the mask shown for editing
        click(a.findViewById(R.id.brush));
        // The brush line along y 12 from x 10 to 40 marks background to keep, and (25,12) lies on
        // it. (150,110) is far from both, and (80,100) is 40 px below the centre, outside the
        // radius-30 disc, so both must end fully transparent.
        dragOnImage(a, 10, 12, 40, 12);
        confirm(a);
        assertEquals(MainActivity.Mode.None, a.mMode);
        Bitmap out = image(a);
        assertEquals(RED, out.getPixel(80, 60));
        assertEquals(GRASS, out.getPixel(25, 12));           // kept by the brush
        assertEquals(0, Color.alpha(out.getPixel(150, 110)));
        assertEquals(0, Color.alpha(out.getPixel(80, 100)));
    }

    @Test
    public void bgReplacePutsTheSubjectOnAPickedPictureWhereItIsDragged() {
        MainActivity a = premiumEditor(disc(plain(160, 120, GRASS)));
        chooseTool(a, R.string.tool_bg_replace);
        View choose = a.findViewById(R.id.choose_foreground);
        idleUntil(() -> choose.isShown() && choose.isEnabled());
        click(choose);
        pickInGallery(a, fill(plain(160, 120, SKY), 0, 100, 160, 120, Color.YELLOW));
        idleUntil(() -> a.mConfirm.isShown());
        // Drags the subject 30 px right, so the disc centre ends at (110,60) and (125,60) is
        // inside it. (60,60), 20 px left of the old centre, is now 50 px from the disc, outside
        // radius 30, so the picked sky shows there.
        dragOnImage(a, 80, 60, 110, 60);
        confirm(a);
        Bitmap out = image(a);
        assertEquals(SKY, out.getPixel(60, 60));             // where the subject was
        assertEquals(RED, out.getPixel(125, 60));
        assertEquals(SKY, out.getPixel(5, 5));
        assertEquals(Color.YELLOW, out.getPixel(5, 110));
    }

    @Test
    public void bgBlurBlursOnlyBehindTheSubjectAndItsConfirmWaitsForPremium() {
        Bitmap photo = plain(160, 120, GRASS);
        // Darker 8 px stripes every 16 px; x 32..39 is one, and (36,10) is its middle. A blur
        // mixes its green of 120 with the grass green of 160 beside it, which lands between 125
        // and 155.
        for (int x = 0; x < 160; x += 16)
            fill(photo, x, 0, x + 8, 120, Color.rgb(30, 120, 30));
        MainActivity a = open(disc(photo), "photo.png");
        Bitmap before = image(a);
        chooseTool(a, R.string.tool_bg_blur);
        SeekBar bar = a.findViewById(R.id.bg_blur_level);
        idleUntil(() -> bar.isShown() && bar.isEnabled());
        // A tap at the middle of the bar sets about half its range. The preview is read from the
        // screen, because nothing is applied to the image before confirm.
        tap(bar, bar.getWidth() * 0.5f, bar.getHeight() / 2f);
        assertTrue(bar.getProgress() > 0);
        Bitmap shown = screen(a.mImageView);
        PointF stripe = viewPoint(a, 36, 10), subject = viewPoint(a, 80, 60);
        int g = Color.green(shown.getPixel((int) stripe.x, (int) stripe.y));
        assertTrue("stripe middle " + g, g > 125 && g < 155);   // mixed with the lighter stripes beside it
        assertEquals(RED, shown.getPixel((int) subject.x, (int) subject.y));

        confirm(a);                                            // no premium: waits for a rewarded ad that never comes
        assertEquals(MainActivity.Mode.BlurBackground, a.mMode);
        // assertSame checks the editor still holds the very same bitmap object, so nothing was
        // applied.
        assertSame(before, image(a));
    }

    @Test
    public void seamlessCloningBlendsAPickedPictureTurnedWhereItIsPlaced() {
        MainActivity a = open(plain(200, 150, SKY), "photo.png");
        chooseTool(a, R.string.tool_seamless_cloning);
        click(a.findViewById(R.id.choose_foreground));
        pickInGallery(a, fill(plain(60, 60, Color.WHITE), 10, 25, 50, 35, Color.BLACK));   // a black bar on white
        idleUntil(() -> a.findViewById(R.id.run_clone).isShown());
        // Turns the placed picture a quarter around (100,75), so the 40x10 horizontal bar stands
        // upright. (100,90), 15 px below the centre, is on the bar, while (115,75), 15 px to the
        // right, lies outside its 10 px width.
        EffectsToolsTest.quarterTurn(a, 100, 75);
        // The mask editor is opened and accepted without change, so the clone uses the mask as it
        // first came.
        click(a.findViewById(R.id.edit_mask));                 // the mask looked at, and kept as it is
        click(a.findViewById(R.id.accept_mask));
        click(a.findViewById(R.id.run_clone));
        idleUntil(() -> a.mConfirm.isShown());
        confirm(a);
        Bitmap out = image(a);
        assertEquals(Color.BLACK, out.getPixel(100, 75));
        assertEquals(Color.BLACK, out.getPixel(100, 90));     // the bar stands upright
        assertNear(SKY, out.getPixel(115, 75));               // the white around it takes the sky's colour
        assertEquals(SKY, out.getPixel(5, 5));
    }
}
