package tech.valnodor.huawei.draw.gpu.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import tech.valnodor.huawei.view.L;

/**
 * H.264 encoder fed through an input Surface, written to an MP4 file with MediaMuxer. The render
 * thread draws into getInputSurface() and calls drainEncoder after each recorded frame.
 */
public class VideoEncoderCore {

    private static final String TAG = "VideoEncoderCore";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Playback rate of the recorded frames; with one frame taken every 200 ms this plays five
     * seconds of drawing in one second.
     */
    public static final int FRAME_RATE = 25;
    private static final int IFRAME_INTERVAL = 1;

    private final Surface mInputSurface;
    private final MediaMuxer mMuxer;
    private final MediaCodec mEncoder;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex = -1;
    private boolean mMuxerStarted = false;

    public VideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        // The muxer comes first, so that a file it cannot write leaves no running encoder. Its
        // track is added once the encoder reports its output format.
        mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec encoder = null;
        Surface surface = null;
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = encoder.createInputSurface();
            encoder.start();
        } catch (IOException | RuntimeException e) {
            if (surface != null) surface.release();
            if (encoder != null) encoder.release();
            mMuxer.release();
            throw e;
        }
        mEncoder = encoder;
        mInputSurface = surface;
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    public void release() {
        mEncoder.stop();
        mEncoder.release();
        if (mMuxerStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
    }

    /**
     * Moves all encoded data that is ready into the muxer. With endOfStream set, the end of the
     * stream is signalled first and the loop runs until the encoder has emitted it, or has given
     * nothing for a second.
     */
    public void drainEncoder(boolean endOfStream) {
        final int timeoutUs = 10000;
        int idle = 0;
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            int status = mEncoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idle > 100) break;
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (status >= 0) {
                ByteBuffer encodedData = mEncoder.getOutputBuffer(status);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config is already part of the output format given to the muxer.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && encodedData != null && mMuxerStarted) {
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(status, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) L.w(TAG, "unexpected end of stream");
                    break;
                }
            }
        }
    }

    /**
     * The first encoder that supports mimeType, or null when there is none.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
