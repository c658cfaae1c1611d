package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.error.CameraErrorCallback;
import io.fotoapparat.hardware.provider.CameraProvider;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.parameter.update.UpdateRequest;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

/**
 * Stand-in for Fotoapparat 1.x, a camera library. There is no camera device here: the stand-in
 * camera has a single mode of every setting, shows no preview, and a photo it takes is made
 * from the picture file that the Java system property "fotoapparat.picture" names (a plain grey
 * frame when none is named); see PhotoResult.
 */
public class Fotoapparat {
    private final Logger logger;

    private Fotoapparat(Builder builder) {
        this.logger = builder.logger;
        log("camera " + builder.lensPosition + ", flash " + builder.flash);
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void start() {
        log("start");
    }

    public void stop() {
        log("stop");
    }

    public PhotoResult takePicture() {
        log("take picture");
        return new PhotoResult();
    }

    public void updateParameters(UpdateRequest request) {
        log("flash " + request.flash);
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * The settings that the stand-in camera cannot vary are taken and left unused.
     */
    public static class Builder {
        private Logger logger;
        private SelectorFunction lensPosition;
        private SelectorFunction flash;

        public Builder cameraProvider(CameraProvider provider) {
            return this;
        }

        public Builder into(CameraView view) {
            return this;
        }

        public Builder previewScaleType(ScaleType scaleType) {
            return this;
        }

        public Builder previewSize(SelectorFunction selector) {
            return this;
        }

        public Builder photoSize(SelectorFunction selector) {
            return this;
        }

        public Builder lensPosition(SelectorFunction selector) {
            this.lensPosition = selector;
            return this;
        }

        public Builder focusMode(SelectorFunction selector) {
            return this;
        }

        public Builder flash(SelectorFunction selector) {
            this.flash = selector;
            return this;
        }

        public Builder previewFpsRange(SelectorFunction selector) {
            return this;
        }

        public Builder sensorSensitivity(SelectorFunction selector) {
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /** The stand-in camera never fails, so the callback is never called. */
        public Builder cameraErrorCallback(CameraErrorCallback callback) {
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
