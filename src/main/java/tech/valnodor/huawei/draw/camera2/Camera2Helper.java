/*
 * Wraps one Camera2 device, chosen by id, for preview into a SurfaceTexture and for recording
 * through a MediaRecorder. The caller sets the texture and then calls openCamera. The device
 * callback stores the opened CameraDevice and at once builds a preview session, sized to the
 * supported output whose area is nearest 1280x720. prepareToRecord switches to a record session
 * that feeds both the recorder and the texture, and stopRecord tears it down and can restore
 * preview. The device, texture and preview size are state shared by these methods, and closeCamera
 * is the one place that releases the device.
 */
package tech.valnodor.huawei.draw.camera2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Arrays;

import tech.valnodor.huawei.application.BaseActivity;

public class Camera2Helper {
    private static final String LOG_TAG = "camera222";
    /**
     * Surface size stored by setSurfaceSize and passed to cacPreviewSize when preview starts;
     * cacPreviewSize only logs these values.
     */
    int w, h;

    private CameraManager mCameraManager = null;
    private String mCameraID = null;
    private SurfaceTexture mTexture = null;
    private CameraDevice mCameraDevice = null;
    /**
     * Preview session; the recording session is held separately in mCaptureSession.
     */
    private CameraCaptureSession mSession;
    /**
     * On disconnect or error the device is closed and cleared.
     */
    private CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // The device is stored first so closeCamera, which acts only on a non-null
            // mCameraDevice, closes this instance even if onOpened never ran.
            mCameraDevice = camera;
            closeCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.i(LOG_TAG, "Camera 0: error! camera id:" + camera.getId() + " error:" + error);
            mCameraDevice = camera;
            closeCamera();
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            Log.i(LOG_TAG, "Open camera  with id:" + mCameraDevice.getId());
            // Preview starts as soon as the device opens, so setTexture must already have been
            // called.
            createCameraPreviewSession();
        }
    };
    public boolean cameraConfigured = false;

    /**
     * Starts at -1x-1 so the first successful cacPreviewSize always sees a change and returns
     * true.
     */
    private Size mPreviewSize = new Size(-1, -1);
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mCaptureRequest;
    CameraCaptureSession mCaptureSession;

    public Camera2Helper(@NonNull CameraManager cameraManager, @NonNull String cameraId){
        mCameraManager = cameraManager;
        mCameraID = cameraId;
    }

    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        return new Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
    }

    private static Size chooseVideoSize(Size[] choices) {
        // Prefer 1920x1080.
        for (Size size : choices) {
            if (1920 == size.getWidth() && 1080 == size.getHeight()) {
                return size;
            }
        }
        // Otherwise take a 4:3 size no wider than 1080.
        for (Size size : choices) {
            // Integer math: 960x720 passes (720*4/3 = 960, width at most 1080), while 1440x1080
            // fails on width.
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
                return size;
            }
        }
        Log.e("Caemra2Helper", "Couldn't find any suitable video size");
        // If nothing matches, the last listed size is used; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return choices[choices.length - 1];
    }

    /**
     * Called from onOpened and from stopRecord; needs both an open device and a set texture.
     */
    private void createCameraPreviewSession() {
        cacPreviewSize(w, h);

        // The texture buffer takes the chosen preview size so the camera streams a size it
        // supports for SurfaceTexture.
        mTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        final Surface surface = new Surface(mTexture);
        try {
            final CaptureRequest.Builder  requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            int maxFps = 0;
            Range<Integer>[] availableFPSranges =
                    mCameraManager.getCameraCharacteristics(mCameraID)
                            .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Range<Integer> maxRangeFPS = null;
            // Keeps the range with the highest lower bound, and the strict comparison keeps the
            // first of equal ones. For [15,30], [30,30] and [24,30] this yields [30,30], a fixed
            // rate.
            for(int i = 0; i < availableFPSranges.length; i++){
                if(availableFPSranges[i].getLower() > maxFps) {
                    maxFps = availableFPSranges[i].getLower();
                    maxRangeFPS = availableFPSranges[i];
                }
            }
            // If no range has a positive lower bound, nothing is set and the template default
            // applies.
            if(maxRangeFPS != null)
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, maxRangeFPS);
            mCameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            cameraConfigured = true;
                        }
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            cameraConfigured = true;
                            mSession = session;
                            try {
                                // Session creation is asynchronous, so the captured builder is
                                // built only here, once the session exists; the repeating request
                                // keeps frames flowing into the texture until the session is
                                // closed or replaced.
                                mSession.setRepeatingRequest(requestBuilder.build(), null,null);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
            }, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "error! " + e.getMessage());
        }
    }

    // Picks the output size whose area is closest to 1280x720.
    boolean cacPreviewSize(int width, int height){
        Log.i(LOG_TAG, "cacPreviewSize: " + width + "x" + height);
        if(mCameraID == null) {
            Log.e(LOG_TAG, "Camera isn't initialized!");
            return false;
        }
        try{
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraID);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            int bestW = 0, bestH = 0;
            int minDelta = Integer.MAX_VALUE, cDelta;
            // Distance is by area from 921600 (1280*720). With 1920x1080 (delta 1152000) and
            // 1280x960 (delta 307200) listed, 1280x960 wins; an exact 1280x720 gives delta 0, and
            // no later size can replace it.
            for(Size option : map.getOutputSizes(SurfaceTexture.class)){
                int cWidth = option.getWidth(), cHeight = option.getHeight();
                if(minDelta > (cDelta = Math.abs(cWidth*cHeight - 1280*720))) {
                    bestW = cWidth;
                    bestH = cHeight;
                    minDelta = cDelta;
                }
            }
            Log.i(LOG_TAG, "best size: " + bestW + "x" + bestH);
            // Zero means no output size was listed for SurfaceTexture.
            if(bestW == 0 || bestH == 0){
                return false;
            }
            else {
                // Returns true only when the chosen size differs from the stored one; exceptions
                // also yield false and leave mPreviewSize untouched.
                if(mPreviewSize.getWidth() != bestW || mPreviewSize.getHeight() != bestH) {
                    mPreviewSize = new Size(bestW, bestH);
                    return true;
                }
                else{
                    return false;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "cacPreviewSize - Camera Access Exception");
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "cacPreviewSize - Illegal Argument Exception");
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "cacPreviewSize - Security Exception");
        }
        return false;

    }

    public void closeCamera(){
        if(mCameraDevice != null){
            Log.i(LOG_TAG, "disconnect camera with id:" + mCameraDevice.getId());
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * Returns the stored size even when recalculation fails, which can still be the initial -1x-1.
     */
    public Size getBestPreviewSize(int width, int height){
        cacPreviewSize(width, height);
        return mPreviewSize;
    }

    public boolean isOpen(){
        return mCameraDevice != null;
    }

    @SuppressLint("MissingPermission")
    public void openCamera(){
        try {
            Integer support_info =
                    mCameraManager.getCameraCharacteristics("0")
                            .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // The result arrives through mCameraCallback. The permission lint is suppressed, so
            // CAMERA permission must already be granted, or the call throws SecurityException.
            mCameraManager.openCamera(mCameraID, mCameraCallback, null);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Needs an open device and a set texture, and context must be a BaseActivity for the UI-thread
     * start.
     */
    public void prepareToRecord(MediaRecorder mediaRecorder, Context context){
        Size mVideoSize = null;
        try {
            mVideoSize = chooseVideoSize(mCameraManager.
                    getCameraCharacteristics(mCameraID)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(MediaRecorder.class));
            // MediaRecorder needs the size set before prepare, and getSurface below is valid only
            // after prepare.
            mediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            mediaRecorder.prepare();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SurfaceTexture surfaceTexture;
        Surface surfaceTarget;
        Surface recorderSurface;
        try {
            recorderSurface = mediaRecorder.getSurface();
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(recorderSurface);
            surfaceTexture = mTexture;
            // The preview texture is resized to the video size so both targets get frames of one
            // size.
            surfaceTexture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            surfaceTarget = new Surface(surfaceTexture);
            builder.addTarget(surfaceTarget);
            this.mCaptureRequest = builder.build();
            mCameraDevice.createCaptureSession(Arrays.asList(recorderSurface, surfaceTarget),
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;

                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mediaRecorder.start();
                        }
                    });
                    try {
                        mCaptureSession.setRepeatingRequest(mCaptureRequest,
                                new CameraCaptureSession.CaptureCallback() {
                                    @Override
                                    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                                   @NonNull CaptureRequest request,
                                                                   @NonNull TotalCaptureResult result) {
                                        super.onCaptureCompleted(session, request, result);
                                    }

                                    @Override
                                    public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                                                 @NonNull CaptureRequest request,
                                                                 long timestamp, long frameNumber) {
                                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                                    }
                                }, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;
                    Log.d("MPEG4Writer", "failed");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the size and recomputes the preview size now, so a later preview session reuses the
     * result.
     */
    public void setSurfaceSize(int w, int h){
        this.w = w;
        this.h = h;
        cacPreviewSize(w, h);
    }

    public void setTexture(SurfaceTexture texture){
        mTexture = texture;
    }

    public void startRecord(MediaRecorder mMediaRecorder){
    }

    /**
     * Stops and closes only the recording session; passing false then rebuilds preview, which
     * replaces mSession.
     */
    public void stopRecord(boolean create){
        try {
            if(mCaptureSession != null) {
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if(!create)
                createCameraPreviewSession();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * port is an ImageFormat constant; getOutputSizes returns null for an unsupported format,
     * which is logged and ends the call.
     */
    public void viewFormatSize(int port){
        try {
            Log.i(LOG_TAG, "cameraID: " + mCameraID);
            CameraCharacteristics characteristics =
                    mCameraManager.getCameraCharacteristics(mCameraID);
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size jpegSizes[] = map.getOutputSizes(port);
            if(jpegSizes == null) {
                Log.e(LOG_TAG, "camera with id: " + mCameraID + " don`t support JPEG");
                return ;
            }
            for(Size size : jpegSizes){
                Log.i(LOG_TAG, "w:" + size.getWidth() + " h:" + size.getHeight());
            }
        } catch (CameraAccessException e) {
            Log.e("camera2", e.getMessage());
            e.printStackTrace();
        }
    }

}
