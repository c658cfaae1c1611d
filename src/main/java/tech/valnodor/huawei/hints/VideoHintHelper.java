/*
 * Plays a bundled hint video in an EasyVideoPlayer with no user controls and reports back when it
 * finishes. The two short overloads pick one of two asset URIs and delegate to the three-argument
 * playVideo. That method installs a callback, sets the source and turns on auto fullscreen and
 * auto play. Only completion reaches the caller's videoInterface; errors are written to the log
 * and the other player events are ignored.
 */
package tech.valnodor.huawei.hints;

import android.net.Uri;
import android.util.Log;

import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoCallback;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;

public class VideoHintHelper {

    public static final String PREF_VIDEO_SHOW_COUNT = "video_show_count";
    public static final String PREF_VIDEO_SHOW_COUNT_WALL = "video_show_count_wall";

    public static final String EXTRA_FROM_USER = "video_from_user";

    public static void playVideo(EasyVideoPlayer videoPlayer, videoInterface callback) {
        playVideo(videoPlayer, callback, "asset://HintVideo.mp4");
    }

    public static void playVideoWall(EasyVideoPlayer videoPlayer, videoInterface callback) {
        playVideo(videoPlayer, callback, "asset://HintVideoWall.m4v");
    }

    public static void playVideo(final EasyVideoPlayer videoPlayer,
                                 final videoInterface callback, String uriString) {
        final Uri videoUri = Uri.parse(uriString);

        final String TAG = "EasyVideoPlayer";

        // A null player is tolerated: the call then does nothing and the callback is never
        // invoked.
        if (videoPlayer != null) {
            videoPlayer.setCallback(new EasyVideoCallback() {
                @Override
                public void onStarted(EasyVideoPlayer player) {

                }

                @Override
                public void onPaused(EasyVideoPlayer player) {

                }

                @Override
                public void onPreparing(EasyVideoPlayer player) {

                }

                @Override
                public void onPrepared(EasyVideoPlayer player) {

                }

                @Override
                public void onBuffering(int percent) {

                }

                @Override
                public void onError(EasyVideoPlayer player, Exception e) {
                    Log.d(TAG, e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onCompletion(EasyVideoPlayer player) {
                    // The callback is called without a null check, so a caller must pass a
                    // non-null one for any video that can reach its end.
                    callback.onComplete();
                }

                @Override
                public void onRetry(EasyVideoPlayer player, Uri source) {

                }

                @Override
                public void onSubmit(EasyVideoPlayer player, Uri source) {

                }
            });

            // Source and options are set after the callback is attached; controls are both
            // disabled and hidden so the hint plays without player controls on screen.
            videoPlayer.setSource(videoUri);
            videoPlayer.setAutoFullscreen(true);
            videoPlayer.setAutoPlay(true);
            videoPlayer.disableControls();
            videoPlayer.hideControls();
        }
    }

    /**
     * Single-method listener that playVideo calls when the player reports completion.
     */
    public interface videoInterface {
        void onComplete();
    }
}
