// Stand-in for ML Kit subject segmentation (SubjectSegmenter): the model cannot run here. process
// computes the mask from the picture's own pixels (standin.ForegroundMask) and answers on the main
// looper. The foreground confidence mask holds one float per pixel, row by row, at the input's
// size: 1 for foreground, 0 for background. It is an OptionalModuleApi so that ModuleInstall can be
// asked about it (the Play services stand-in answers that it cannot).
package com.google.mlkit.vision.segmentation.subject;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import standin.ForegroundMask;

public class SubjectSegmenter implements OptionalModuleApi {
    private final SubjectSegmenterOptions mOptions;

    SubjectSegmenter(SubjectSegmenterOptions options) {
        mOptions = options;
    }

    public Task<SubjectSegmentationResult> process(InputImage image) {
        try {
            FloatBuffer confidence = null;
            if (mOptions.mForegroundConfidenceMask) {
                boolean[] foreground = ForegroundMask.compute(image.getBitmapInternal());
                confidence = ByteBuffer.allocateDirect(foreground.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                for (boolean fg : foreground) {
                    confidence.put(fg ? 1.0f : 0.0f);
                }
                confidence.rewind();
            }
            return Tasks.forResult(new SubjectSegmentationResult(confidence));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }
}
