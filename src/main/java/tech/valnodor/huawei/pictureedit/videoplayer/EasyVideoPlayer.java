/*
 * Plays one source at a time through a MediaPlayer that setSource builds fresh and wires to this
 * view's listeners, then prepares asynchronously. onPrepared sets the prepared flag and starts
 * playback if autoPlay is on or start() came early. The TextureView's Surface arrives on its own
 * schedule and is attached to whichever player exists, so surface and source may come in either
 * order. Errors, detaching and each new source go through release(), which also clears the pending
 * start.
 */
package tech.valnodor.huawei.pictureedit.videoplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Video view over MediaPlayer, drawn into a TextureView that keeps the video's aspect ratio.
 * Sources are "asset://name" (an uncompressed asset), "file://path", a plain path, or any Uri
 * MediaPlayer opens itself. It shows no controls, so taps do nothing.
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final String ASSET_PREFIX = "asset://";

    private TextureView textureView;
    /**
     * Exists only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; setSource hands
     * it to each new player when present.
     */
    private Surface surface;
    private MediaPlayer player;
    private EasyVideoCallback callback;
    private Uri source;
    /**
     * True only from onPrepared until the next release(); start() and pause() check it, because
     * MediaPlayer must not be started or paused before it is prepared.
     */
    private boolean prepared;
    private boolean autoPlay;
    private boolean loop;
    /**
     * start() before the source is prepared plays it once it is.
     */
    private boolean startWhenPrepared;

    public EasyVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The player fills the space its layout gives it; there is no separate full-screen mode.
     */
    public void setAutoFullscreen(boolean autoFullscreen) {
    }

    /**
     * There are no controls to disable.
     */
    public void disableControls() {
    }

    /**
     * There are no controls to hide.
     */
    public void hideControls() {
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        // A player may not exist yet; setSource applies the stored flag to each player it creates.
        if (player != null)
            player.setLooping(loop);
    }

    /**
     * Drops the previous source and prepares the new one asynchronously.
     */
    public void setSource(Uri source) {
        this.source = source;
        // Resets prepared and startWhenPrepared, so a start() made for an earlier source does not
        // carry over. source is assigned first so error messages name the new one.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setLooping(loop);
        // Without a surface yet, onSurfaceTextureAvailable attaches it later.
        if (surface != null)
            player.setSurface(surface);
        try {
            String scheme = source.getScheme();
            // Checked before the scheme, which would otherwise send "asset" Uris to
            // setDataSource(context, uri). The descriptor points into the package file, hence the
            // offset and length.
            if (source.toString().startsWith(ASSET_PREFIX)) {
                AssetFileDescriptor afd = getContext().getAssets()
                        .openFd(source.toString().substring(ASSET_PREFIX.length()));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (scheme == null || scheme.equals("file")) {
                player.setDataSource(source.getPath());
            } else {
                player.setDataSource(getContext(), source);
            }
            if (callback != null)
                callback.onPreparing(this);
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or bad path leaves player null, so later start() and pause() calls
            // do nothing.
            release();
            reportError(e);
        }
    }

    public void start() {
        if (player == null)
            return;
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        player.start();
        if (callback != null)
            callback.onStarted(this);
    }

    public void pause() {
        // Also cancels a start() still waiting for preparation; onPaused fires only when playback
        // actually stops.
        startWhenPrepared = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            if (callback != null)
                callback.onPaused(this);
        }
    }

    private void release() {
        // Leaves the surface alone; its lifetime follows the TextureView.
        prepared = false;
        startWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Callers log the message, so an exception without one is wrapped.
     */
    private void reportError(Exception e) {
        if (callback != null)
            callback.onError(this, e.getMessage() != null ? e
                    : new Exception("Cannot play " + source, e));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (callback != null)
            callback.onPrepared(this);
        if (autoPlay || startWhenPrepared) {
            // Cleared before start(), which now sees prepared true, plays and fires onStarted.
            startWhenPrepared = false;
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (callback != null)
            callback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        reportError(new Exception("MediaPlayer error " + what + " (" + extra + ") for " + source));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null)
            callback.onBuffering(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
        // A zero video size means no video size is known yet; a zero view size means no layout
        // yet. Either would give a zero or infinite scale.
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0)
            return;
        // Fits the whole video inside the view: a 1080x1920 view and 1280x720 video give
        // min(0.84375, 2.67) = 0.84375, so 1080x608; the CENTER gravity from init centers it.
        float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        LayoutParams params = (LayoutParams) textureView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        textureView.setLayoutParams(params);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (player != null)
            player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player stops drawing into the surface before it is released; returning true lets the
        // TextureView release its SurfaceTexture.
        if (player != null)
            player.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the player; after reattaching, setSource must be called again.
        release();
        super.onDetachedFromWindow();
    }
}
