/*
 * Records drawing sessions to video in one of two modes, chosen by which constructor ran. In
 * render-thread mode the thread's RenderHandler is told to start or stop and the thread writes the
 * file. In camera mode a MediaRecorder is configured here and handed to the camera helper. Each
 * init installs a MessageInterface toggle that the video button, startRecord and stopRecord all go
 * through. While recording, a Runnable on the activity's main handler updates the timer text. On
 * stop, the tick count is saved in preferences under the video path, a thumbnail is animated, and
 * outside BrushActivity the file is stored with the ids from putIds.
 */
package tech.valnodor.huawei.draw.gpu.video;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.camera2.Camera2Helper;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.hints.HintMessage;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.MessageInterface;

public class RecordVideoHelper {

    /**
     * True while a recording runs. The toggle callbacks read it to pick start or stop, and the
     * tick runnable stops rescheduling itself once it is false.
     */
    public boolean mRecordingEnabled;
    /**
     * Used in camera mode only. prepareMediaRecorder creates it lazily and releaseMediaRecorder
     * sets it back to null, so null means no recorder is held.
     */
    public MediaRecorder mediaRecorder;
    private MessageInterface onVideoHintDone;
    /**
     * Base name with no folder or extension, set on each prepareMediaRecorder call. The stop and
     * release paths rebuild the .mov and thumbs/.png paths from it and the current photofolder
     * preference.
     */
    public String outputVideoFileName;
    /**
     * Number of runs of the tick runnable since the last start. It is reset to 0 on each start and
     * stored as the duration value on stop.
     */
    private int tick = 0;
    /**
     * Preferences key for render-thread mode: the full output path built in startVideoRecording.
     * It matches the key form used by the camera stop path.
     */
    private String durationKey;
    /**
     * Shows tick as minutes and seconds (tick/60, tick%60), so tick 75 shows "01:15". The first
     * post runs at once and shows 00:00, and each later run is posted 5000 ms after the one
     * before.
     */
    private Runnable timelapseTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecordingEnabled) {
                if (videoText != null) {
                    videoText.setText(String.format("%02d:%02d", tick / 60, tick % 60));
                }
                tick++;
                if (activity instanceof DrawBaseActivity)
                ((DrawBaseActivity)activity).mMainHandler.postDelayed(timelapseTickRunnable, 5000);
                if (activity instanceof DrawCrossesActivity)
                    ((DrawCrossesActivity)activity).mMainHandler.postDelayed(timelapseTickRunnable, 5000);
            }
        }
    };
    TextView videoText;
    @Nullable
    CheckableImageView videoButton;
    /**
     * When empty, videos go to the photofolder with timestamped names. Otherwise render-thread
     * mode writes part-numbered files into a cache subfolder named after this id.
     */
    String VideoId = "";
    BaseActivity activity;
    /**
     * Index into mimeTypes: 0 is H.264 and 1 is H.263. It is only ever advanced, so after one
     * fallback every later recording also uses H.263.
     */
    public int MIME_TYPE = 0;
    public final String[] mimeTypes = {
            "video/avc", // H.264 Advanced Video
            "video/3gpp" // H.263
    };
    /**
     * The ids stay -1 unless putIds is called, and they are passed as they are to putMedia.
     */
    int sketchId = -1;
    int lessonId = -1;
    int projectId = -1;

    /**
     * Render-thread mode. The view visibility is left as it is, and only the button's click
     * handler is wired.
     */
    public RecordVideoHelper(BaseActivity activity,
                             TextView videoText,
                             CheckableImageView videoButton,
                             final BaseRenderThread renderThread) {
        this.videoText = videoText;
        this.videoButton = videoButton;
        this.activity = activity;
        init(renderThread);
    }

    /**
     * Camera mode. videoText and videoButton are dereferenced here, so neither may be null. The
     * timer stays hidden until a start, and the button is hidden when BaseApplication.isHaloMini
     * is set.
     */
    public RecordVideoHelper(BaseActivity activity, TextView videoText, CheckableImageView videoButton, final Camera2Helper camera) {
        this.videoText = videoText;
        this.videoButton = videoButton;
        this.activity = activity;
        videoText.setVisibility(View.GONE);
        init(camera);
        videoButton.setVisibility(View.VISIBLE);
        if (BaseApplication.isHaloMini) {
            videoButton.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is set before preparing so the tick runnable keeps going. If the try block throws
     * while MIME_TYPE is 0, the recorder is released and this method runs once more with H.263. A
     * second failure shows an error, so the recursion is at most one level deep.
     */
    private void startSimpleVideoRecording(Camera2Helper camera) {
        mRecordingEnabled = true;
        if (prepareMediaRecorder(camera)) {
            try {
                if (videoButton != null) videoButton.setChecked(true);
                if (videoText != null) videoText.setVisibility(View.VISIBLE);
                if (activity instanceof DrawBaseActivity)
                ((DrawBaseActivity)activity).mMainHandler.post(timelapseTickRunnable);
                if (activity instanceof DrawCrossesActivity)
                    ((DrawCrossesActivity)activity).mMainHandler.post(timelapseTickRunnable);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String photofolder = prefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
                // The count is saved under the file's path when the recording stops.
                tick = 0;

            } catch (Exception e) {
                if (MIME_TYPE == 0) {
                    // retry once with the fallback mime type
                    MIME_TYPE = 1;
                    mRecordingEnabled = false;
                    releaseMediaRecorder(camera);
                    startSimpleVideoRecording(camera);
                } else {
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    mRecordingEnabled = false;
                    releaseMediaRecorder(camera);
                }
            }
        } else {
            // prepareMediaRecorder failed, so the flag is cleared and the next toggle tries to
            // start again.
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            mRecordingEnabled = false;
        }
    }

    /**
     * Called after the toggle has already set mRecordingEnabled to true. If the render thread has
     * no handler yet, the flag goes back to false and nothing is started.
     */
    private void startVideoRecording(BaseRenderThread renderThread) {
        RenderHandler rh = renderThread.getHandler();
        if (rh != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String photofolder;
            if (VideoId.equals("")) {
                photofolder = prefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
            } else {
                photofolder = FacebookSdk.getCacheDir().getPath() + "/" + VideoId + "/";
                File folder = new File(photofolder);
                if (!folder.exists()) {
                    folder.mkdir();
                }
            }
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String filename;
            // With no VideoId, the name is "valnodor_" plus a 14-digit yyyyMMddHHmmss stamp. With
            // a VideoId and currentVideoPart 2, the file is valnodor_part2.mov in the id's cache
            // folder.
            if (VideoId.equals("")) {
                filename = "valnodor_" + format.format(date);
            } else {
                // Precondition: a VideoId may only be set when the activity is a BrushActivity, or
                // this cast throws.
                filename = "valnodor_part" + ((BrushActivity)activity).currentVideoPart;
            }
            File outputFile = new File(photofolder + "/" + filename + ".mov");
            if (videoText != null) videoText.setVisibility(View.VISIBLE);
            // The output path is handed to the thread directly before the enable message is queued
            // on its handler.
            renderThread.setOutputFile(outputFile);
            // The count is saved under the new file's path when the recording stops.
            durationKey = photofolder + "/" + filename + ".mov";
            tick = 0;

            // Queues MSG_RECORDING_ENABLED. The render thread applies it when its own looper
            // handles the message, not during this call.
            rh.setRecordingEnabled(true);
            if (videoButton != null) videoButton.setChecked(mRecordingEnabled);
            if (activity instanceof DrawBaseActivity)
            ((DrawBaseActivity)activity).mMainHandler.post(timelapseTickRunnable);
            if (activity instanceof DrawCrossesActivity)
                ((DrawCrossesActivity)activity).mMainHandler.post(timelapseTickRunnable);
        } else {
            mRecordingEnabled = false;
        }
    }

    /**
     * Does nothing if no recorder is held, so a second stop is harmless.
     */
    private void stopSimpleVideoRecording(final Camera2Helper camera) {
        if (mediaRecorder != null) {
            mRecordingEnabled = false;
            // stop() finalizes the file before release; the thumbnail below reads that file
            // afterwards. It throws when no frame was recorded, and then the file is not valid.
            boolean stopped = true;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                stopped = false;
            }
            releaseMediaRecorder(camera);
            if (videoButton != null) {
                videoButton.setChecked(false);
            }
            if (videoText != null) videoText.setVisibility(View.GONE);
            if (activity instanceof DrawBaseActivity)
            ((DrawBaseActivity)activity).mMainHandler.removeCallbacks(timelapseTickRunnable);
            if (activity instanceof DrawCrossesActivity)
                ((DrawCrossesActivity)activity).mMainHandler.removeCallbacks(timelapseTickRunnable);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String photofolder = prefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
            // A failed stop means the file is not valid, so it is deleted and no duration,
            // thumbnail animation or database entry is made.
            if (!stopped) {
                new File(photofolder + "/" + outputVideoFileName + ".mov").delete();
                return;
            }
            // Stores the duration under the full .mov path, in the same key form as durationKey in
            // render-thread mode.
            prefs.edit().putInt(photofolder + "/" + outputVideoFileName + ".mov", tick).apply();
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(photofolder + "/" + outputVideoFileName + ".mov", MediaStore.Video.Thumbnails.MINI_KIND);
            if (activity instanceof DrawBaseActivity)
            ((DrawBaseActivity)activity).animateLastPhoto(bitmap);
            if (activity instanceof DrawCrossesActivity)
                ((DrawCrossesActivity)activity).animateLastPhoto(bitmap);
            ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(activity);
            // BrushActivity videos are not added to the media table.
            if (!(activity instanceof BrushActivity))
                mDbHelper.putMedia(new File(photofolder + "/" + outputVideoFileName + ".mov"), lessonId, sketchId, projectId, false);
        }
    }

    /**
     * Called after the toggle has set the flag to false. The disable message is queued first, then
     * the duration is saved under durationKey and a thumbnail is read from the thread's output
     * file.
     */
    private void stopVideoRecording(final BaseRenderThread renderThread) {
        RenderHandler rh = renderThread.getHandler();
        if (rh != null) {
            rh.setRecordingEnabled(false);
            if (videoText != null) videoText.setVisibility(View.GONE);
            if (activity instanceof DrawBaseActivity)
            ((DrawBaseActivity)activity).mMainHandler.removeCallbacks(timelapseTickRunnable);
            if (activity instanceof DrawCrossesActivity)
                ((DrawCrossesActivity)activity).mMainHandler.removeCallbacks(timelapseTickRunnable);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(durationKey, tick).apply();
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(renderThread.getOutputFile().getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (activity instanceof DrawBaseActivity)
            ((DrawBaseActivity)activity).animateLastPhoto(bitmap);
            if (activity instanceof DrawCrossesActivity)
                ((DrawCrossesActivity)activity).animateLastPhoto(bitmap);
            if (videoButton != null) {
                videoButton.setChecked(mRecordingEnabled);
            }
            ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(activity);
            if (activity != null && !(activity instanceof BrushActivity))
                mDbHelper.putMedia(new File(renderThread.getOutputFile().getPath()), lessonId, sketchId, projectId, false);
        } else {
            // The handler is null, so the flag is forced to false.
            mRecordingEnabled = false;
        }
    }

    /**
     * Stops any running recording through the same toggle before clearing activity, because the
     * stop paths use activity for preferences, UI and the database. The helper cannot be reused
     * afterwards.
     */
    public void destroy() {
        if (activity instanceof DrawBaseActivity)
        ((DrawBaseActivity)activity).mMainHandler.removeCallbacks(timelapseTickRunnable);
        if (activity instanceof DrawCrossesActivity)
            ((DrawCrossesActivity)activity).mMainHandler.removeCallbacks(timelapseTickRunnable);
        stopRecord();
        activity = null;
        timelapseTickRunnable = null;
    }

    /**
     * Camera-mode toggle: yes and no both start or stop, and dismiss changes nothing. The
     * analytics event is sent only on a start.
     */
    public void init(final Camera2Helper camera) {

        onVideoHintDone = new MessageInterface() {

            public void onYesClicked() {
                if (mRecordingEnabled) {
                    stopSimpleVideoRecording(camera);
                } else {
                    activity.sendDrawingEvent("ar_project_record_video");
                    startSimpleVideoRecording(camera);
                }
            }

            public void onNoClicked() {
                if (mRecordingEnabled) {
                    stopSimpleVideoRecording(camera);
                } else {
                    activity.sendDrawingEvent("ar_project_record_video");
                    startSimpleVideoRecording(camera);
                }
            }

            public void onDismiss() {}
        };

        if (videoButton != null) {
            // Each click shows hint 3, and recording toggles only when HintMessage calls back yes
            // or no.
            videoButton.setOnClickListener(view -> HintMessage.show(activity, 3, onVideoHintDone));
        }
    }

    /**
     * Setup runs in MediaRecorder's required order: source and output format first, then rates,
     * bitrate, orientation, output file and encoder. Capture at 5 fps played at up to 30 fps gives
     * time-lapse output, 30/5 = 6 times faster.
     */
    public boolean prepareMediaRecorder(Camera2Helper camera) {
        if (mediaRecorder == null) mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Only videoBitRate is read from this profile.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
        mediaRecorder.setCaptureRate(5);

        MediaCodecInfo codecInfo = VideoEncoderCore.selectCodec(mimeTypes[MIME_TYPE]);
        Log.d("CodecInfo", "trying to use " + mimeTypes[MIME_TYPE]);

        // fall back to the next mime type until an encoder is found
        while (codecInfo == null) {
            // With two mime types there is at most one fallback step before giving up.
            if (MIME_TYPE + 1 >= mimeTypes.length) {
                return false;
            }
            MIME_TYPE++;
            Log.d("CodecInfo", "fail! trying to use " + mimeTypes[MIME_TYPE]);
            codecInfo = VideoEncoderCore.selectCodec(mimeTypes[MIME_TYPE]);
        }

        // clamp keeps 30 fps inside the encoder's supported range. For example, a range of 1 to 24
        // gives 24.
        Range<Integer> intRange = codecInfo.getCapabilitiesForType(mimeTypes[MIME_TYPE]).getVideoCapabilities().getSupportedFrameRates();
        mediaRecorder.setVideoFrameRate(intRange.clamp(30));

        mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
        // Precondition: the activity is a DrawBaseActivity or a DrawCrossesActivity, since
        // anything else reaches the second cast.
        int rotation = (int) (activity instanceof DrawBaseActivity ? ((DrawBaseActivity)activity).screenRotation : ((DrawCrossesActivity)activity).screenRotation);
        mediaRecorder.setOrientationHint(rotation);
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        outputVideoFileName = "valnodor_" + format.format(date);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String photofolder = prefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

        mediaRecorder.setOutputFile(photofolder + "/" + outputVideoFileName + ".mov");
        // The encoder constant must match the mime type chosen above.
        mediaRecorder.setVideoEncoder(MIME_TYPE == 0 ? MediaRecorder.VideoEncoder.H264 : MediaRecorder.VideoEncoder.H263);
        try {
            // If the camera cannot take the recorder, it is released and false tells the caller to
            // show an error.
            camera.prepareToRecord(mediaRecorder, activity);
        } catch (Exception e) {
            releaseMediaRecorder(camera);
            return false;
        }
        return true;
    }

    public void releaseMediaRecorder(Camera2Helper camera) {
        releaseMediaRecorder(false, camera);
    }

    /**
     * Acts only when both the recorder and the camera are non-null. It nulls the recorder so the
     * next prepare creates a fresh one, stops the camera, and then writes a PNG thumbnail. The
     * thumbnail comes from the current outputVideoFileName, even when the stop failed.
     */
    public void releaseMediaRecorder(boolean isFullRecording, Camera2Helper camera) {
        if (mediaRecorder != null && camera != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.stopRecord(isFullRecording);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String photofolder = prefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
            File thumbs = new File(photofolder + "/thumbs/");
            if (!thumbs.exists()) {
                thumbs.mkdir();
            }
            FileOutputStream out = null;
            Bitmap bitmap = null;

            // save a thumbnail of the recorded video
            try {
                out = new FileOutputStream(photofolder + "/thumbs/" + outputVideoFileName + ".png");
                bitmap = ThumbnailUtils.createVideoThumbnail(photofolder + "/" + outputVideoFileName + ".mov", MediaStore.Video.Thumbnails.MINI_KIND);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) bitmap.recycle();
            }
        }
    }

    /**
     * Must be called before the stop for the ids to reach putMedia.
     */
    public void putIds(int lessonId, int sketchId, int projectId) {
        this.lessonId = lessonId;
        this.sketchId = sketchId;
        this.projectId = projectId;
    }

    public void setVideoId(String videoId) {
        this.VideoId = videoId;
    }

    /**
     * Goes through the yes path, which in both modes starts when not recording. In render-thread
     * mode that path sends no analytics event.
     */
    public void startRecord() {
        if (!mRecordingEnabled) {
            onVideoHintDone.onYesClicked();
        }
    }

    /**
     * In BrushActivity the part number is advanced before stopping, so the next render-thread
     * start writes the following part file.
     */
    public void stopRecord() {
        if (mRecordingEnabled) {
            if (activity instanceof BrushActivity) ((BrushActivity)activity).currentVideoPart++;
            onVideoHintDone.onYesClicked();
        }
    }

    /**
     * Render-thread toggle: all three callbacks flip the flag and then start or stop, so here
     * dismissing the hint also toggles. Only the no and dismiss paths send the analytics event on
     * start.
     */
    public void init(final BaseRenderThread renderThread) {

        onVideoHintDone = new MessageInterface() {

            public void onYesClicked() {
                Log.d("taggg", "clickToggleRecording");
                mRecordingEnabled = !mRecordingEnabled;
                if (mRecordingEnabled) {
                    startVideoRecording(renderThread);
                } else {
                    stopVideoRecording(renderThread);
                }
            }

            @Override
            public void onNoClicked() {
                mRecordingEnabled = !mRecordingEnabled;
                if (mRecordingEnabled) {
                    activity.sendDrawingEvent("ar_project_record_video");
                    startVideoRecording(renderThread);
                } else {
                    stopVideoRecording(renderThread);
                }
            }

            @Override
            public void onDismiss() {
                mRecordingEnabled = !mRecordingEnabled;
                if (mRecordingEnabled) {
                    activity.sendDrawingEvent("ar_project_record_video");
                    startVideoRecording(renderThread);
                } else {
                    stopVideoRecording(renderThread);
                }
            }
        };

        if (videoButton != null) {
            videoButton.setOnClickListener(view -> HintMessage.show(activity, 3, onVideoHintDone));
        }
    }
}
