/*
 * Tests face blurring and the makeup tool on a real face cut from an OpenCV sample image, using
 * OpenCV's Java bindings and a native test library. landmarks lays 68 synthetic points on a face
 * box. serveModel trains a landmark model on the photo at four scales through trainFacemarks, and
 * serve packs that model into a 7z under the temporary folder that the asset server exposes. After
 * confirming, each test checks that detail or redness changed inside the found face while sampled
 * pixels outside it kept their values.
 */
package com.belledex.yape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.SeekBar;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.AssetServer;

import static com.belledex.yape.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Face blurring and face retouch (makeup) with its landmark model download. */
@RunWith(RobolectricTestRunner.class)
public class FaceToolsTest {
    static {
        // Loaded once when the class initializes, because trainFacemarks resolves against this
        // library.
        System.loadLibrary("test-natives");
    }

    /** Trains a FacemarkLBF model (test-natives) from images with their 68 landmarks and face boxes (x, y, w, h). */
    static native void trainFacemarks(long[] images, long[] marks, int[] boxes, String modelPath);

    /**
     * The served archive carries this base name with .7z and the unpacked model with .dat.
     */
    static final String MODEL = "shape_predictor_68_face_landmarks";
    /** Where the Haar cascade finds the face in facePhoto(). */
    static final Rect FACE = new Rect(134, 128, 251, 245);

    /**
     * Its root also serves as the asset server's root in the makeup tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Messi's face from opencv-doc's messi5.jpg, cut out and enlarged to 330x330. */
    static Bitmap facePhoto() {
        Bitmap messi = BitmapFactory.decodeFile("/usr/share/doc/opencv-doc/examples/data/messi5.jpg");
        // Crops 110×110 from (180, 50) and scales it 3× to 330×330; FACE is given in these scaled
        // coordinates.
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(messi, 180, 50, 110, 110), 330, 330, true);
    }

    /** 68 landmarks (iBUG order) laid out on the face box: jaw, brows, nose, eyes, mouth. */
    static Mat landmarks(Rect b) {
        // Each of the 68 rows holds an x and a y in pixels.
        Mat m = new Mat(68, 2, CvType.CV_32F);
        // A one-element array serves as a counter the lambda can change, so each add fills the
        // next row.
        int[] i = {0};
        java.util.function.BiConsumer<Double, Double> add = (u, v) -> {
            // u and v are fractions of the box; on FACE (117×117) the first jaw point, u 0.04 and
            // v 0.30, lands at (138.68, 163.1).
            m.put(i[0]++, 0, b.left + u * b.width(), b.top + v * b.height());
        };
        // The jaw, points 0..16, runs from the left side (u 0.04) through the chin (v 0.92 at k =
        // 8) to the right side (u 0.96).
        for (int k = 0; k < 17; k++)
            add.accept(0.5 - 0.46 * Math.cos(Math.PI * k / 16), 0.30 + 0.62 * Math.sin(Math.PI * k / 16));
        // Two brows of five points, the left starting at u 0.12 and the right at 0.56, each arched
        // up by at most 0.04.
        for (int s = 0; s < 2; s++)
            for (int k = 0; k < 5; k++)
                add.accept(0.12 + s * 0.44 + 0.08 * k, 0.25 - 0.04 * Math.sin(Math.PI * k / 4));
        // The nose bridge, points 27..30, runs down from v 0.33 to about 0.55.
        for (int k = 0; k < 4; k++)
            add.accept(0.5, 0.33 + 0.073 * k);
        // The nostril row, points 31..35, has its middle point a little lower, at 0.64.
        for (int k = 0; k < 5; k++)
            add.accept(0.40 + 0.05 * k, k == 2 ? 0.64 : 0.62);
        // Six points per eye round centres at u 0.30 and 0.70, starting at each eye's outer left
        // point.
        for (int s = 0; s < 2; s++)
            for (int k = 0; k < 6; k++)
                add.accept(0.30 + 0.4 * s + 0.08 * Math.cos(Math.PI - Math.PI / 3 * k), 0.36 - 0.03 * Math.sin(Math.PI - Math.PI / 3 * k));
        // The outer lip, points 48..59, starts at the left corner, so 51 is its top, 54 the right
        // corner and 57 its bottom.
        for (int k = 0; k < 12; k++)
            add.accept(0.5 + 0.18 * Math.cos(Math.PI - Math.PI / 6 * k), 0.78 - 0.07 * Math.sin(Math.PI - Math.PI / 6 * k));
        // The inner lip, points 60..67, makes the total 17 + 10 + 4 + 5 + 12 + 12 + 8 = 68.
        for (int k = 0; k < 8; k++)
            add.accept(0.5 + 0.12 * Math.cos(Math.PI - Math.PI / 4 * k), 0.78 - 0.03 * Math.sin(Math.PI - Math.PI / 4 * k));
        return m;
    }

    /** The 7z the model server holds: a model trained on the photo at four sizes, under the name the app expects. */
    void serveModel(Bitmap photo) throws Exception {
        Mat rgba = new Mat(), gray = new Mat();
        Utils.bitmapToMat(photo, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        long[] images = new long[4], marks = new long[4];
        int[] boxes = new int[16];
        // The Mats are held here so their native addresses stay valid until training returns:
        // images in slots 0..3, landmarks in 4..7.
        Mat[] keep = new Mat[8];
        for (int i = 0; i < 4; i++) {
            // The scales are 0.8, 0.9, 1.0 and 1.1.
            double s = 0.8 + 0.1 * i;
            Imgproc.resize(gray, keep[i] = new Mat(), new org.opencv.core.Size(), s, s, Imgproc.INTER_AREA);
            // Scales each edge of FACE; at s = 0.8 the box becomes left 107, top 102, right 200
            // and bottom 196.
            Rect box = new Rect((int) (FACE.left * s), (int) (FACE.top * s), (int) (FACE.right * s), (int) (FACE.bottom * s));
            images[i] = keep[i].getNativeObjAddr();
            marks[i] = (keep[4 + i] = landmarks(box)).getNativeObjAddr();
            // Boxes go to trainFacemarks as x, y, width and height, four ints per image at offset
            // 4 · i.
            System.arraycopy(new int[]{box.left, box.top, box.width(), box.height()}, 0, boxes, 4 * i, 4);
        }
        File model = new File(mFolder.newFolder(), MODEL + ".dat");
        trainFacemarks(images, marks, boxes, model.getPath());
        serve(model);
    }

    /** model (named as the app expects it) packed in the 7z that the model server holds. */
    void serve(File model) throws Exception {
        // The path below the root mirrors the host and folder that the app downloads the model
        // from.
        File served = new File(mFolder.getRoot(), "models.example/files/" + MODEL + ".7z");
        served.getParentFile().mkdirs();
        try (SevenZOutputFile out = new SevenZOutputFile(served)) {
            // The entry takes the model's file name, so unpacking yields a file with that name.
            out.putArchiveEntry(out.createArchiveEntry(model, model.getName()));
            out.write(Files.readAllBytes(model.toPath()));
            out.closeArchiveEntry();
        }
    }

    /** Taps the wheel of panel at fraction at of its length. */
    static void wheelTo(View panel, float at) {
        SeekBar bar = panel.findViewById(R.id.wheel_value);
        // Taps at height/2 and at the given fraction of the bar's width; the tests use 0.99 to
        // reach nearly full strength.
        tap(bar, bar.getWidth() * at, bar.getHeight() / 2f);
    }

    /** Mean difference of horizontal neighbours' green in r: the detail there. */
    static double detail(Bitmap b, Rect r) {
        double sum = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right - 1; x++)
                sum += Math.abs(Color.green(b.getPixel(x + 1, y)) - Color.green(b.getPixel(x, y)));
        // Divides by the number of neighbour pairs, height × (width − 1).
        return sum / (r.height() * (r.width() - 1));
    }

    /** Mean red minus green in r. */
    static double redness(Bitmap b, Rect r) {
        double sum = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++)
                sum += Color.red(b.getPixel(x, y)) - Color.green(b.getPixel(x, y));
        return sum / (r.height() * r.width());
    }

    /** Pixels outside r (every 5th) are those of before. */
    static void assertSameOutside(Bitmap before, Bitmap after, Rect r) {
        // Samples every 5th column and row and compares whole ARGB values, skipping points inside
        // r.
        for (int y = 0; y < before.getHeight(); y += 5)
            for (int x = 0; x < before.getWidth(); x += 5)
                if (!r.contains(x, y))
                    assertEquals(x + "," + y, before.getPixel(x, y), after.getPixel(x, y));
    }

    static Rect found(MainActivity a) {
        assertEquals(1, a.mFaces.rows());
        // The face's four columns are read as left, top, right and bottom.
        double[] f = {a.mFaces.get(0, 0)[0], a.mFaces.get(0, 1)[0], a.mFaces.get(0, 2)[0], a.mFaces.get(0, 3)[0]};
        return new Rect((int) f[0], (int) f[1], (int) f[2], (int) f[3]);
    }

    @Test
    public void faceBlurringBlursTheFoundFaceAndLeavesTheRest() {
        Bitmap photo = facePhoto();
        MainActivity a = open(photo, "face.png");
        chooseTool(a, R.string.face_blurring);
        View panel = a.mFaceBlurToolsView;
        // The wheel shows only after detection has finished, so found() reads a filled mFaces.
        idleUntil(() -> panel.findViewById(R.id.wheel).isShown());
        Rect face = found(a);
        // Detection need not match FACE exactly, so only its centre and a width above 80 are
        // checked.
        assertTrue(face.contains(FACE.centerX(), FACE.centerY()) && face.width() > 80);

        click(panel.findViewById(R.id.mode_blur));
        wheelTo(panel, 0.99f);
        confirm(a);
        // Confirming leaves the tool, returning the mode to None.
        assertEquals(MainActivity.Mode.None, a.mMode);
        Bitmap out = image(a);
        // Blurring at nearly full strength must cut neighbour differences inside the face below a
        // third.
        assertTrue(detail(out, face) < detail(photo, face) / 3);
        assertSameOutside(photo, out, face);
    }

    @Test
    public void makeupDownloadsTheLandmarkModelFindsTheLandmarksAndTintsTheLips() throws Exception {
        Bitmap photo = facePhoto();
        MainActivity a = open(photo, "face.png");
        serveModel(photo);
        chooseTool(a, R.string.tool_makeup);
        View panel = a.mRetouchToolsView;
        // Until a model is present, the download button shows and the lip tint option stays
        // hidden.
        idleUntil(() -> panel.findViewById(R.id.download_extra).isShown());
        assertFalse(panel.findViewById(R.id.tint_lips).isShown());
        try (AssetServer server = AssetServer.start(mFolder.getRoot())) {
            click(panel.findViewById(R.id.download_extra));
            // Waits both for the download to end and for the landmarks to be found from the new
            // model.
            idleUntil(() -> a.mDownloadProgress == null && a.mFacemarks != null);
        }
        assertFalse(panel.findViewById(R.id.download_extra).isShown());
        assertTrue(new File(a.getApplicationInfo().dataDir, MODEL + ".dat").exists());
        assertFalse(new File(a.getApplicationInfo().dataDir, MODEL + ".7z").exists());
        // 68 landmarks, the mouth's (48-67) in the lower part of the face
        assertEquals(68, a.mFacemarks.rows());
        Rect face = found(a);
        // The mouth box comes from the left corner (48), top (51), right corner (54) and bottom
        // (57) landmarks.
        Rect mouth = new Rect((int) a.mFacemarks.get(48, 0)[0], (int) a.mFacemarks.get(51, 1)[0],
                (int) a.mFacemarks.get(54, 0)[0], (int) a.mFacemarks.get(57, 1)[0]);
        assertTrue(mouth.toString(), mouth.top > face.top + face.height() / 2 && face.contains(mouth));

        click(panel.findViewById(R.id.tint_lips));
        wheelTo(panel, 0.99f);
        confirm(a);
        Bitmap out = image(a);
        // Tinting must raise the mean red minus green inside the mouth by more than 20.
        assertTrue(redness(out, mouth) > redness(photo, mouth) + 20);
        assertSameOutside(photo, out, face);
    }

    @Test
    public void withoutAWorkingModelOnlySmoothingIsOfferedAndFailuresSaySo() throws Exception {
        Bitmap photo = facePhoto();
        MainActivity a = open(photo, "face.png");
        chooseTool(a, R.string.tool_makeup);
        View panel = a.mRetouchToolsView;
        idleUntil(() -> panel.findViewById(R.id.download_extra).isShown());
        // Without a model the tool list stays hidden; the wheel alone is offered.
        assertFalse(panel.findViewById(R.id.tools_view).isShown());
        try (AssetServer server = AssetServer.start(mFolder.getRoot())) {
            click(panel.findViewById(R.id.download_extra));   // the server has no model yet
            idleUntil(() -> findText(a.getString(R.string.download_error)) != null);
            assertTrue(panel.findViewById(R.id.download_extra).isShown());

            File junk = new File(mFolder.newFolder(), MODEL + ".dat");   // a model OpenCV can't load
            Files.write(junk.toPath(), "not a model".getBytes());
            // Replaces the served archive, so the second download succeeds but yields a model that
            // fails to load.
            serve(junk);
            click(panel.findViewById(R.id.download_extra));
            idleUntil(() -> findText(a.getString(R.string.keypoints_error)) != null && a.mDownloadProgress == null);
        }
        // A model that fails to load leaves mFacemarks null and the download button offered again.
        assertNull(a.mFacemarks);
        assertTrue(panel.findViewById(R.id.download_extra).isShown());
        assertFalse(panel.findViewById(R.id.tools_view).isShown());

        // the wheel smooths the face without landmarks
        Rect face = found(a);
        wheelTo(panel, 0.99f);
        confirm(a);
        Bitmap out = image(a);
        assertTrue(detail(out, face) < detail(photo, face) * 0.8);
        // A margin of a sixth of the face on each side allows the smoothing to reach past the
        // detected box; only pixels beyond it must stay unchanged.
        Rect around = new Rect(face.left - face.width() / 6, face.top - face.height() / 6,
                face.right + face.width() / 6, face.bottom + face.height() / 6);
        assertSameOutside(photo, out, around);
    }

    @Test
    public void aPhotoWithoutAFaceSaysSoAndLeavesTheTool() {
        // A flat single colour gives the detector no face to find.
        Bitmap plain = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(90, 140, 200));
        MainActivity a = open(plain, "sky.png");
        chooseTool(a, R.string.face_blurring);
        idleUntil(() -> findText(a.getString(R.string.face_not_found)) != null);
        assertNull(a.mFaces);
        // Dismissing the message leaves the tool, returning the mode to None.
        clickText("OK");
        assertEquals(MainActivity.Mode.None, a.mMode);
    }
}
