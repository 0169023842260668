package com.belledex.yape;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.view.BottomSheetFragment;
import com.belledex.yape.view.FancyButtons;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, for the editor and tool tests: opens a picture from the start
 * screen's gallery button, chooses tools from the tools sheet, taps toolbar buttons, views and
 * texts, draws on the image. Every action idles the main looper afterwards.
 *
 * While the editor's busy dots run (opening an image, long tool jobs), idling goes on until a
 * worker thread hides them, so a worker that dies there leaves the test hanging.
 */
public final class EditorDriver {
    public static final String AUTHORITY = "com.belledex.yape.fileprovider";
    private static final String PERMISSIONS_QUESTION = "android.content.pm.action.REQUEST_PERMISSIONS";

    private EditorDriver() {
    }

    /**
     * Opens image (saved as fileName: .png keeps alpha, others are JPEG) through the start
     * screen's gallery button and the document picker's answer; returns the editor showing it.
     */
    public static MainActivity open(Bitmap image, String fileName) {
        pick(document(image, fileName));
        return launchEditor();
    }

    /** On a new start screen, taps the gallery button and answers the document picker with uri. */
    public static StartScreenActivity pick(Uri uri) {
        StartScreenActivity start = startScreen(new Intent(Intent.ACTION_MAIN));
        tapStartButton(start, 1);
        shadowOf(start).receiveResult(nextForResult(start), Activity.RESULT_OK, new Intent().setData(uri));
        return start;
    }

    /** Starts the launcher activity with intent, as Android does, and allows notifications if asked. */
    public static StartScreenActivity startScreen(Intent intent) {
        freshFileProviderRoots();
        intent.setClassName(RuntimeEnvironment.getApplication(), StartScreenActivity.class.getName());
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class, intent).setup().get();
        idle();
        if (shadowOf(start).getLastRequestedPermission() != null)
            answerPermissions(start, true);
        return start;
    }

    /**
     * Taps start-screen button index (0 collage, 1 gallery, 2 camera) and grants the permission
     * it asks for, if any.
     */
    public static void tapStartButton(StartScreenActivity start, int index) {
        FancyButtons buttons = start.findViewById(R.id.buttons);
        buttons.draw(new Canvas(Bitmap.createBitmap(buttons.getWidth(), buttons.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowActivity.PermissionsRequest before = shadowOf(start).getLastRequestedPermission();
        tap(buttons, buttons.getWidth() / 2f, buttons.getHeight() * (0.12f + 0.38f * index));
        if (shadowOf(start).getLastRequestedPermission() != before)
            answerPermissions(start, true);
    }

    /** The user answers the system's question for the permissions activity a asked for last. */
    public static void answerPermissions(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant)
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /** The next activity a started for a result (system permission questions left out). */
    public static Intent nextForResult(Activity a) {
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(a).getNextStartedActivityForResult();
        } while (r != null && PERMISSIONS_QUESTION.equals(r.intent.getAction()));
        return r == null ? null : r.intent;
    }

    /**
     * Waits until some activity has started an activity that which accepts (looked for inside
     * choosers too) and returns it; the ones started before it are passed over.
     */
    public static Intent started(Predicate<Intent> which) {
        Intent[] found = {null};
        idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                while (Intent.ACTION_CHOOSER.equals(i.getAction()) && !which.test(i))
                    i = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (which.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Creates the editor the app has asked for; it opens its image on a worker thread. */
    public static MainActivity editor() {
        Intent intent = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Creates the editor the app has asked for and waits until it shows its image (a question
     * for the working size is answered with the full size).
     */
    public static MainActivity launchEditor() {
        MainActivity a = editor();
        idleUntil(() -> {
            if (dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null)
                ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);   // working size: as it is
            return shows(a);
        });
        return a;
    }

    /** The editor's image view has been handed the committed image (its size, at least). */
    public static boolean shows(MainActivity a) {
        SubsamplingScaleImageView view = a.findViewById(R.id.image_preview);
        return a.mCanvas != null && a.mWorking != null && !a.mProgress.isShown()
                && view.getSWidth() == a.mCanvas.getWidth() && view.getSHeight() == a.mCanvas.getHeight();
    }

    /**
     * FileProvider keeps its roots in a static cache, but each test has new app folders: call
     * this in a test before the app first uses its FileProvider (startScreen and document do).
     */
    public static void freshFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A picked document: the picture written as fileName, served by the app's FileProvider. */
    public static Uri document(Bitmap image, String fileName) {
        freshFileProviderRoots();
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        file.getParentFile().mkdirs();
        boolean png = fileName.toLowerCase().endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return FileProvider.getUriForFile(app, AUTHORITY, file);
    }

    /** Taps the tools button and the tool named toolNameRes in the tools sheet. */
    public static void chooseTool(MainActivity a, int toolNameRes) {
        click(toolRow(a, toolNameRes));
    }

    /** Resizes the image to width × height through the resize tool's size dialog, and confirms. */
    public static void resizeTo(MainActivity a, int width, int height) {
        chooseTool(a, R.string.tool_resize);
        click(a.findViewById(R.id.resize));
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.enter_width)).setText(String.valueOf(width));
        ((EditText) d.findViewById(R.id.enter_height)).setText(String.valueOf(height));
        click(((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE));
        confirm(a);
    }

    /** Opens the tools sheet and returns the row of the tool named toolNameRes, scrolled into view. */
    public static View toolRow(MainActivity a, int toolNameRes) {
        // the editor ignores a second tap on the tools button within 50 ms of the last one
        long wait = 60 - Math.abs(System.currentTimeMillis() - a.mLastShowToolsSheet);
        try {
            Thread.sleep(Math.max(0, wait));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(a.findViewById(R.id.tools_menu));
        BottomSheetFragment sheet = (BottomSheetFragment) a.getSupportFragmentManager().findFragmentByTag(MainActivity.TOOLS_SHEET_TAG);
        RecyclerView list = (RecyclerView) sheet.getView();
        String name = a.getString(toolNameRes);
        String title = name.length() <= 24 ? name : name.substring(0, 22) + ".";
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
            if (holder == null) {
                list.scrollToPosition(pos);
                idle();
                holder = list.findViewHolderForAdapterPosition(pos);
            }
            TextView text = holder.itemView.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText()))
                return holder.itemView.findViewById(R.id.view);
        }
        throw new AssertionError("no tool " + name + " in the tools sheet");
    }

    /** Where source pixel (x, y) of the shown image is in the image view. */
    public static PointF viewPoint(MainActivity a, float x, float y) {
        screen(a.mImageView);   // a drawn view knows its scale
        PointF origin = a.mImageView.viewToSourceCoord(new PointF(0, 0));
        float scale = a.mImageView.getScale();
        return new PointF((x - origin.x) * scale, (y - origin.y) * scale);
    }

    /** A finger drawn over the shown image from source pixel (x0, y0) to (x1, y1). */
    public static void dragOnImage(MainActivity a, float x0, float y0, float x1, float y1) {
        PointF p0 = viewPoint(a, x0, y0), p1 = viewPoint(a, x1, y1);
        drag(a.mImageView, p0.x, p0.y, p1.x, p1.y, 8);
    }

    /** The toolbar's ok button. */
    public static void confirm(MainActivity a) {
        click(a.mConfirm);
    }

    /** The toolbar's cancel (home) button. */
    public static void cancel(MainActivity a) {
        click(a.mCancelAction);
    }

    /** The editor's committed image. */
    public static Bitmap image(MainActivity a) {
        return a.mCanvas;
    }

    /** What view shows on screen now (previews included). */
    public static Bitmap screen(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /**
     * A tap on a shown, enabled view. As on a screen, the tap goes to the nearest clickable view
     * that holds it, or to the list (menu, dialog list) it is an item of.
     */
    public static void click(View v) {
        assertTrue("not clickable now: " + v, v != null && v.isShown() && v.isEnabled());
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView))
            target = (View) target.getParent();
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int pos = list.getPositionForView(target);
            list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
        } else {
            target.performClick();
        }
        idle();
    }

    /** A tap at (x, y) in view's coordinates. */
    public static void tap(View view, float x, float y) {
        drag(view, x, y, x, y, 0);
    }

    /** A finger put down at (x0, y0), moved in steps to (x1, y1) and lifted. */
    public static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            touch(view, t, t + 16L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(view, t, t + 16L * (steps + 1), MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    /** A touch event with one finger at each of points (pointer ids 0, 1, …). */
    public static MotionEvent fingers(int action, PointF... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
            coords[i].pressure = coords[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The dialog shown last, or null when it is gone. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the shown view whose text is text, in the topmost window that has one. */
    public static void clickText(CharSequence text) {
        View v = findText(text);
        assertTrue("no view with text " + text, v != null);
        click(v);
    }

    /** The shown view whose text is text, in the topmost window that has one, or null. */
    public static View findText(CharSequence text) {
        List<View> roots = WindowInspector.getGlobalWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findText(roots.get(i), text.toString());
            if (v != null)
                return v;
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while worker threads run, until cond holds (20 s at most). */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
