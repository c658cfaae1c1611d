/*
 * Shows the steps of one lesson as rows of trimmed description text with a remotely loaded image.
 * Each holder configures its image view once when created. Each bind then fills in the step's
 * text, position and lesson id and starts a Fresco request. Tapping an image asks MainActivity to
 * create a lesson project for that lesson and step position.
 */
package tech.valnodor.huawei.school;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.server.response.schoolnet.Step;
import tech.valnodor.huawei.view.ImageLoadProgressBar;

public class SchoolStepsAdapter extends RecyclerView.Adapter<SchoolStepsAdapter.ViewHolder> {

    /**
     * Held by reference and read by index in onBindViewHolder, so getItemCount follows any change
     * to this list.
     */
    ArrayList<Step> steps;
    int lessonId = 0;

    /**
     * Row holder whose image click reports the lesson id and position that the last bind stored in
     * it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.main_image)
        SimpleDraweeView mImageView;

        @BindView(R.id.text)
        TextView titleView;

        /**
         * Set on every bind, because recycled holders move between positions.
         */
        public int position;
        public Step step;
        private int lessonId;

        public ViewHolder(ViewGroup root){
            super(root);
            ButterKnife.bind(this, root);

            Context context = AlbumsHelper.getContextFromView(root);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
            // The image height is three quarters of the screen width, for example 810 px on a 1080
            // px wide screen.
            layoutParams.height = metrics.widthPixels * 3 / 4;
            // The progress drawable size is one twentieth of the screen width, for example 54 px
            // for 1080.
            ImageLoadProgressBar progressDrawable = new ImageLoadProgressBar(context.getResources().getColor(R.color.valnodor_blue), metrics.widthPixels / 20);
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setProgressBarImage(progressDrawable)
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build();
            mImageView.setHierarchy(hierarchy);
            mImageView.setLayoutParams(layoutParams);

            mImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only a MainActivity context triggers project creation. Any other context ignores the
            // click.
            Context context = AlbumsHelper.getContextFromView(v);
            if(context instanceof MainActivity)
                ((MainActivity)context).createNewProjectLessonWithCheck(lessonId, position, false, false);
        }
    }


    /**
     * lessonId is copied into every holder on bind.
     */
    public SchoolStepsAdapter(ArrayList<Step> steps, int lessonId){
        this.steps = steps;
        this.lessonId = lessonId;
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Context context = AlbumsHelper.getContextFromView(holder.titleView);
        // The step's description text is trimmed before display.
        String text = steps.get(position).getDescription().getText();
        holder.titleView.setText(text.trim());
        holder.position = position;
        holder.lessonId = lessonId;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The decode is capped at a square of the screen width (1080x1080 on a 1080 px screen),
        // which keeps the bitmap no larger than needed.
        Uri uri = Uri.parse(steps.get(position).getImage().getImageUrl());
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(metrics.widthPixels, metrics.widthPixels))
                .build();
        // Passing the holder's current controller lets Fresco reuse it for a recycled row, and
        // tap-to-retry shows the retry image after a failed load.
        DraweeController draweeController =
                Fresco.newDraweeControllerBuilder()
                        .setTapToRetryEnabled(true)
                        .setUri(uri)
                        .setImageRequest(imageRequest)
                        .setOldController(holder.mImageView.getController())
                        .build();

        holder.mImageView.setController(draweeController);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SchoolStepsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

        // Inflating against the parent without attaching applies the row's layout params. The
        // RecyclerView attaches the row itself.
        ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.school_step_item, parent, false);
        return new SchoolStepsAdapter.ViewHolder(root);
    }
}
