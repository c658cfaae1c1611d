/*
 * Shows one gallery entry as either a video or an image, chosen from the file path passed in
 * through newInstance. A path ending in mov, mp4 or avi inflates the video layout and hands the
 * path to the player. Any other ending inflates the photo layout and loads the file through
 * Fresco, with a progress bar, a failure icon and tap-to-retry. The view fields are filled by the
 * ButterKnife bind call inside each branch.
 */
package tech.valnodor.huawei.pictureedit;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoCallback;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;
import tech.valnodor.huawei.view.ImageLoadProgressBar;

public class ViewPhotoPage extends BaseFragment {

    /**
     * Both views are nullable because each layout contains only one of them. After binding, the
     * other field stays null.
     */
    @BindView(R.id.photo_image)
    @Nullable
    SimpleDraweeView photoView;
    @BindView(R.id.player)
    @Nullable
    EasyVideoPlayer player;

    /**
     * The path goes into the fragment arguments rather than a field, so it is still available when
     * onCreateView runs after the fragment is recreated.
     */
    public static ViewPhotoPage newInstance(final String filepath) {
        final Bundle args = new Bundle();
        args.putString("filepath", filepath);
        final ViewPhotoPage page = new ViewPhotoPage();
        page.setArguments(args);
        return page;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View root = null;
        final String filePath = getArguments().getString("filepath");
        // With no path in the arguments, no layout is inflated and null is returned.
        if (filePath != null) {
            // The extension is the text after the last dot. For "/x/clip.mp4" it is "mp4". With no
            // dot, lastIndexOf gives -1, so the whole path is compared.
            final String extension = filePath.substring(
                    filePath.lastIndexOf(".") + 1, filePath.length());
            // The comparison is case-sensitive, so "clip.MP4" falls through to the image branch.
            if (extension.equals("mov") || extension.equals("mp4")
                    || extension.equals("avi")) {
                // Inflated without a parent; the fragment framework attaches the returned view
                // itself.
                root = inflater.inflate(R.layout.view_video_item, null);
                // Binding must follow inflation, because player is null until this call fills it.
                ButterKnife.bind(this, root);
                final Uri uriFile = Uri.parse(filePath);
                // Every callback is empty, so player events cause no action on this page.
                player.setCallback(new EasyVideoCallback() {
                    @Override
                    public void onStarted(EasyVideoPlayer easyVideoPlayer) {

                    }

                    @Override
                    public void onPaused(EasyVideoPlayer easyVideoPlayer) {

                    }

                    @Override
                    public void onPreparing(EasyVideoPlayer easyVideoPlayer) {

                    }

                    @Override
                    public void onPrepared(EasyVideoPlayer easyVideoPlayer) {

                    }

                    @Override
                    public void onBuffering(int i) {

                    }

                    @Override
                    public void onError(EasyVideoPlayer easyVideoPlayer, Exception e) {

                    }

                    @Override
                    public void onSubmit(EasyVideoPlayer easyVideoPlayer, Uri uri) {

                    }

                    @Override
                    public void onCompletion(EasyVideoPlayer easyVideoPlayer) {

                    }

                    @Override
                    public void onRetry(EasyVideoPlayer easyVideoPlayer, Uri uri) {

                    }
                });
                // The video source is Uri.parse of the raw path, while the image branch builds a
                // file URI from the same string.
                player.setSource(uriFile);
            } else {
                root = inflater.inflate(R.layout.view_photo_item, null);
                ButterKnife.bind(this, root);

                final ImageLoadProgressBar progressBar = new ImageLoadProgressBar(
                        getResources().getColor(R.color.valnodor_blue), 50);
                // The image is scaled to fit inside the view. The failure and retry icons are
                // centred without enlarging them.
                final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(
                        getResources())
                        .setProgressBarImage(progressBar)
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .setFailureImage(R.drawable.ic_action_broken_image,
                                ScalingUtils.ScaleType.CENTER_INSIDE)
                        .setRetryImage(R.drawable.ic_action_refresh,
                                ScalingUtils.ScaleType.CENTER_INSIDE)
                        .build();
                photoView.setHierarchy(hierarchy);

                final PipelineDraweeControllerBuilder controller = Fresco
                        .newDraweeControllerBuilder();
                // After a failed load, tapping the view restarts the request, with the retry icon
                // shown meanwhile.
                controller.setTapToRetryEnabled(true);
                controller.setUri(Uri.fromFile(new File(filePath)));
                photoView.setController(controller.build());
            }
        }
        // Null whenever filepath was absent.
        return root;
    }

}
