/*
 * Robolectric test that resolves the launcher activity from the manifest and opens it with camera
 * and image permissions granted. It then checks the drawer and the three start buttons. The
 * buttons are drawn once onto an off-screen bitmap, then tapped at fractions of their height to
 * start the collage screen, a document picker and the camera.
 */
package com.belledex.yape;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belledex.yape.view.FancyButtons;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {
    @Test
    public void launcherFromManifestShowsThreeStartButtonsAndTheDrawer() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YapeApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartScreenActivity.class.getName(), launch.getComponent().getClassName());
        // Granting these before launch lets the gallery and camera taps below start their
        // activities without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        EditorDriver.freshFileProviderRoots();
        Activity activity = Robolectric.buildActivity(StartScreenActivity.class, launch).setup().get();

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(drawer);
        // The premium item is the first entry of the drawer menu.
        assertEquals(R.id.action_premium, nav.getMenu().getItem(0).getItemId());

        FancyButtons buttons = activity.findViewById(R.id.buttons);
        assertEquals(3, buttons.buttonsNumber());
        buttons.draw(new Canvas(Bitmap.createBitmap(buttons.getWidth(), buttons.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowActivity shadow = shadowOf(activity);

        // With x fixed at the centre, heights of 0.12, 0.5 and 0.88 land on the top, middle and
        // bottom buttons. Their order here is collage, document picker, camera.
        tap(buttons, 0.12f);
        assertEquals(CollageActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(buttons, 0.5f);
        Intent chooser = shadow.getNextStartedActivity();
        // The picker intent arrives wrapped, and its EXTRA_INTENT must be ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(buttons, 0.88f);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadow.getNextStartedActivity().getAction());
    }

    /**
     * A DOWN then an UP at the same point make a tap. x is the horizontal centre and y the given
     * fraction of the height; for example, 0.5 of a 600-pixel view gives y 300.
     */
    private static void tap(FancyButtons buttons, float yFraction) {
        float x = buttons.getWidth() / 2f, y = buttons.getHeight() * yFraction;
        buttons.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        buttons.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
