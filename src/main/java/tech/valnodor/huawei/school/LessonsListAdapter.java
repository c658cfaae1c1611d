/*
 * Maps adapter positions onto rows of a shared lesson Cursor, leaving gaps for an optional header
 * and for follow rows. getItemCount, getItemViewType and onBindViewHolder each repeat the same
 * position arithmetic, a follow row at every seventh position with six lessons between, so
 * changing the spacing means editing all three together. onCreateViewHolder picks a layout per
 * view type, and onBindViewHolder fills it by moving the cursor to the computed row. Lesson rows
 * hand their lesson id to MainActivity on tap, while follow rows record the click in default
 * SharedPreferences, reload the school screen and open the chosen app.
 */
package tech.valnodor.huawei.school;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.FacebookSdk;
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
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.view.ImageLoadProgressBar;

/**
 * Rows mix an optional title header, lessons from the cursor, and follow rows at every multiple of
 * 7 while followClicked < FOLLOW_BOTH_CLICKED. View types: 0 title, 1 lesson, 2 free lesson,
 * 3 follow.
 */
public class LessonsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * SharedPreferences key for the follow-click state that ViewHolderFollow writes to the default
     * preferences.
     */
    public static final String EXTRA_FOLLOW_CLICKED = "extra_follow_clicked_int";

    /**
     * Both getItemViewType and onBindViewHolder reposition this one cursor, so its current row is
     * whatever the last call moved it to.
     */
    Cursor lessonsCursor;
    /**
     * Stays at 200 until getItemViewType meets a cloud free lesson, then holds that row's adapter
     * position.
     */
    int freeLessonPosition = 200;
    int dbType;
    /**
     * Column indices resolved once in the constructor; which column names they point to depends on
     * dbType.
     */
    int idIndex, titleIndex, descrIndex, imageIndex, lockedIndex;
    int prevPos = 0;
    private int freeLessonId;
    /**
     * Lesson ids that get the lock overlay even when their locked column is 0; a non-empty list
     * also enables the local free-lesson view type.
     */
    ArrayList<Integer> bannerBlockedLessons;
    String title;
    /**
     * Follow rows appear only while this is below SchoolLessonsFragment.FOLLOW_BOTH_CLICKED, and
     * its value also decides which follow variant each row shows.
     */
    int followClicked;

    /**
     * Holder for both ordinary and free lesson rows; lessonId and opened are written by
     * onBindViewHolder and read back when the row is tapped.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        @BindView(R.id.lesson_image)
        SimpleDraweeView mImageView;

        @BindView(R.id.lesson_title)
        TextView titleView;

        @BindView(R.id.lesson_subtitle)
        TextView subtitleView;

        @BindView(R.id.lesson_block)
        View block;

        @BindView(R.id.green_circle)
        @Nullable
        View greenCircle;

        @BindView(R.id.lesson_free)
        @Nullable
        TextView freeTitle;

        private int lessonId;
        public int opened;

        public ViewHolder(ViewGroup v) {
            super(v);
            ButterKnife.bind(this, v);
            Context context = AlbumsHelper.getContextFromView(v);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = mImageView.getLayoutParams();
            // The image box is half the screen width tall, e.g. 540 px on a 1080 px wide screen,
            // where the progress drawable gets 1080/20 = 54.
            params.height = metrics.widthPixels / 2;
            ImageLoadProgressBar progressBarDrawable =
                    new ImageLoadProgressBar(
                            context.getResources().getColor(R.color.valnodor_blue),
                            metrics.widthPixels / 20);
            GenericDraweeHierarchy mHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setProgressBarImage(progressBarDrawable)
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build();
            mImageView.setHierarchy(mHierarchy);
            // Image, title and subtitle share one click handler, so tapping any of them opens the
            // lesson.
            mImageView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            subtitleView.setOnClickListener(this);
            mImageView.setLayoutParams(params);
            SharedPreferences privateSharedPref = FacebookSdk.getApplicationContext().getSharedPreferences(
                    "valnodorPrivatePrefs", 0);
            PopupManager popupManager = new PopupManager(context);
            // freeTitle is set only here at creation, not on bind, and only exists in layouts that
            // contain the lesson_free view.
            if(popupManager.getFreeLessonOnceTried()) {
                if(freeTitle != null) {
                    freeTitle.setText(R.string.new_free_lesson);
                }
            }
        }

        @Override
        public void onClick(View v) {
            Context context = AlbumsHelper.getContextFromView(v);
            // Navigation happens only when the row's context resolves to MainActivity; otherwise
            // the tap does nothing.
            if (context instanceof MainActivity) {
                ((MainActivity) context).addSchoolPage(lessonId, opened);
            }
        }
    }

    public LessonsListAdapter(Cursor cursor, int dbType, String title, int freeLessonId, ArrayList<Integer> bannerBlockedLessons, int followClicked) {
        lessonsCursor = cursor;
        this.dbType = dbType;
        this.freeLessonId = freeLessonId;
        this.bannerBlockedLessons = bannerBlockedLessons;
        this.followClicked = followClicked;
        this.title = title;
        // dbType 0 reads title and subtitle columns, any other value reads name and description;
        // _id, image_url and locked are shared. An absent column gives index -1.
        if (dbType == 0) {
            idIndex = cursor.getColumnIndex("_id");
            titleIndex = cursor.getColumnIndex("title");
            descrIndex = cursor.getColumnIndex("subtitle");
            imageIndex = cursor.getColumnIndex("image_url");
            lockedIndex = cursor.getColumnIndex("locked");
        } else {
            idIndex = cursor.getColumnIndex("_id");
            titleIndex = cursor.getColumnIndex("name");
            descrIndex = cursor.getColumnIndex("description");
            imageIndex = cursor.getColumnIndex("image_url");
            lockedIndex = cursor.getColumnIndex("locked");
        }

    }


    /**
     * Java integer division truncates (0-1)/6 to 0, so an empty cursor yields a count of 1: the
     * title row when a title is set, otherwise a single follow row.
     */
    @Override
    public int getItemCount() {
        // Count is the lessons, plus a title row, plus follow rows: one between each block of 6
        // lessons, plus one at position 0 when there is no title. Example: 14 lessons, a title and
        // followClicked 0 give 14+1+2 = 17.
        return lessonsCursor.getCount() + (needTitle() ? 1 : 0) + ((followClicked < SchoolLessonsFragment.FOLLOW_BOTH_CLICKED) ? (((lessonsCursor.getCount() - 1)/6) + (needTitle() ? 0 : 1)) : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int lessonId = 0;
        // Position to cursor row subtracts the title row and the follow rows at or before this
        // position. With a title, position 8 gives 8-1-1 = 6; without one, position 1 gives
        // 1-(0+1) = 0, the extra 1 counting the follow row at position 0.
        int cursorRow = position;
        cursorRow-= needTitle() ? 1 : 0;
        cursorRow-= (followClicked < SchoolLessonsFragment.FOLLOW_BOTH_CLICKED) ? ((position/7) + (needTitle() ? 0 : 1)) : 0;
        // Row -1 means position 0 is the title or the leading follow row, so the cursor is not
        // read.
        if(cursorRow != -1) {
            lessonsCursor.moveToPosition(cursorRow);
            // Guards positions that map past the last row; lessonId then stays 0.
            if(!lessonsCursor.isAfterLast()) {
                lessonId = lessonsCursor.getInt(idIndex);
            }
        }
        // Checks run in this order, so a title or follow position never becomes a lesson type even
        // when the row computed above holds the free lesson.
        if(position == 0 && needTitle()) return 0;// title
        else if(position%7 == 0 && followClicked < SchoolLessonsFragment.FOLLOW_BOTH_CLICKED) return 3;// follow
        else if(lessonId == 4 && dbType == 1 && bannerBlockedLessons.size() > 0 && freeLessonId != 0 && !Products.PRODUCTS.isUnlocked()) return 2;// локальная
        else if(lessonId == freeLessonId && dbType == 0 && !Products.PRODUCTS.isUnlocked()) {
            // Side effect of type lookup: the last cloud free row queried is remembered here, not
            // in onBindViewHolder.
            freeLessonPosition = position;
            return 2;// облачная
        }
        else {
            return 1;// обычная
        }
    }

    /**
     * An empty title string means no header row, which shifts every other position down by one.
     */
    boolean needTitle() {
        return !title.equals("");
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = AlbumsHelper.getContextFromView(holder.itemView);
        prevPos = position;
        if(holder instanceof ViewHolder) {
            ViewHolder lessonHolder = (ViewHolder) holder;
            // Same position-to-row mapping as getItemViewType; both must change together.
            int cursorRow = position;
            cursorRow-= needTitle() ? 1 : 0;
            cursorRow-= (followClicked < SchoolLessonsFragment.FOLLOW_BOTH_CLICKED) ? ((position/7) + (needTitle() ? 0 : 1)) : 0;
            // Negative rows are skipped, leaving the holder showing whatever it last bound.
            if (cursorRow >= 0) {
                lessonsCursor.moveToPosition(cursorRow);
                String title = lessonsCursor.getString(titleIndex);
                String trimedTitle;
                trimedTitle = title.trim();
                lessonHolder.titleView.setText(trimedTitle);
                lessonHolder.subtitleView.setText(lessonsCursor.getString(descrIndex).trim());
                lessonHolder.lessonId = lessonsCursor.getInt(idIndex);
                // opened is 1 for dbType 1 lists and for any titled list, else 0; the tap handler
                // passes it to addSchoolPage along with lessonId.
                lessonHolder.opened = (dbType == 1 || needTitle()) ? 1 : 0;
                boolean isPurchased = false;
                // Lesson or set purchases are checked only for dbType 0 rows, whose cursor has
                // product_id and set_product_id columns.
                if (dbType == 0) {
                    String productName = lessonsCursor.getString(lessonsCursor.getColumnIndex("product_id"));
                    String setItemProductId = lessonsCursor.getString(lessonsCursor.getColumnIndex("set_product_id"));
                    if (Products.PRODUCTS.isPurchased(productName) || Products.PRODUCTS.isPurchased(setItemProductId)) {
                        isPurchased = true;
                    }
                }
                int isLocked = lessonsCursor.getInt(lockedIndex);
                boolean notLocked = isLocked == 0;
                boolean unlockedAll = Products.PRODUCTS.isUnlocked();
                boolean isBlockByBanner = bannerBlockedLessons.contains(lessonHolder.lessonId);
                // The overlay hides when the lesson is unlocked in the database and not
                // banner-blocked, or when it or its set is purchased, or when everything is
                // unlocked. Example: locked 0 but banner-blocked, nothing bought, gives VISIBLE.
                lessonHolder.block.setVisibility((!isBlockByBanner && notLocked) || isPurchased || unlockedAll ? View.GONE : View.VISIBLE);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Uri uri = Uri.parse(lessonsCursor.getString(imageIndex));
                // The decode is capped at a square of the screen width, e.g. 1080x1080 on a 1080
                // px screen.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(metrics.widthPixels, metrics.widthPixels))
                        .build();
                // Passing the holder's old controller lets Fresco reuse it where possible when the
                // row is recycled; tap-to-retry pairs with the retry image set in the holder's
                // hierarchy.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setTapToRetryEnabled(true)
                        .setUri(uri)
                        .setImageRequest(request)
                        .setOldController(lessonHolder.mImageView.getController())
                        .build();
                lessonHolder.mImageView.setController(controller);
                // The pulse restarts on every bind, and only layouts containing green_circle get
                // it.
                if (lessonHolder.greenCircle != null) {
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(AnimationUtils.loadAnimation(context, R.anim.green_circle_anim));
                    lessonHolder.greenCircle.startAnimation(animationSet);
                }
            }
        }
        else if(holder instanceof ViewHolderTitle) {
            ViewHolderTitle lessonHolder = (ViewHolderTitle) holder;
            lessonHolder.titleView.setText(title);
        }
        else if(holder instanceof ViewHolderFollow) {
            // With no click yet the variant alternates by position parity: with a title, follow
            // rows at 7, 14, 21 get 1, 0, 1; without one, rows at 0, 7, 14 get 0, 1, 0. After one
            // click only the other variant is shown.
            int typeFollow = position%2;
            switch(followClicked) {
                case SchoolLessonsFragment.FOLLOW_NOT_CLICKED: typeFollow = position%2; break;
                case SchoolLessonsFragment.FOLLOW_INST_CLICKED: typeFollow = 1; break;
                case SchoolLessonsFragment.FOLLOW_TIK_CLICKED: typeFollow = 0; break;
                default: typeFollow = 0;
            }
            ViewHolderFollow lessonHolder = (ViewHolderFollow) holder;
            lessonHolder.type = typeFollow;
            // type 0 is the Instagram styling with a drawable background, type 1 the TikTok
            // styling on a black background; the click handler reads the same value.
            if(typeFollow == 0) {
                lessonHolder.title.setText(R.string.follow_instagram);
                lessonHolder.image.setImageResource(R.drawable.instagram_icon);
                lessonHolder.bg.setBackgroundResource(R.drawable.instagram_bg);
            }
            else {
                lessonHolder.title.setText(R.string.follow_tiktok);
                lessonHolder.image.setImageResource(R.drawable.tiktok_icon);
                lessonHolder.bg.setBackgroundColor(context.getResources().getColor(R.color.black));
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 both build ViewHolder, differing only in layout; any unknown type falls
        // into the ordinary lesson layout.
        switch (viewType) {
            case 0:
                ViewGroup titleView = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.school_lesson_item_title, parent, false);
                return new ViewHolderTitle(titleView);
            case 1:
            default:
                ViewGroup lessonView = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.school_lesson_item, parent, false);
                return new ViewHolder(lessonView);
            case 2:
                ViewGroup lessonFreeView = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.school_lesson_item_free, parent, false);
                return new ViewHolder(lessonFreeView);
            case 3:
                ViewGroup followView = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.school_lesson_item_follow, parent, false);
                return new ViewHolderFollow(followView);
        }
    }

    /**
     * Holder for the header row; onBindViewHolder puts the adapter's title string into it.
     */
    public static class ViewHolderTitle extends RecyclerView.ViewHolder {

        @BindView(R.id.lesson_title)
        TextView titleView;

        public ViewHolderTitle(ViewGroup v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Holder for follow rows; the whole row is clickable, and type is set on each bind before any
     * click reads it.
     */
    public static class ViewHolderFollow extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        @BindView(R.id.lesson_title)
        TextView title;

        @BindView(R.id.follow_bg)
        View bg;

        @BindView(R.id.follow_image)
        ImageView image;

        public int type;

        public ViewHolderFollow(ViewGroup v) {
            super(v);
            ButterKnife.bind(this, v);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The first click stores FOLLOW_INST_CLICKED (type 0) or FOLLOW_TIK_CLICKED (type 1),
            // so the other row shows next time. Any later click stores FOLLOW_BOTH_CLICKED, which
            // removes follow rows because the adapter requires followClicked < FOLLOW_BOTH_CLICKED.
            SharedPreferences privateSharedPref = PreferenceManager.getDefaultSharedPreferences(v.getContext());
            // With nothing stored yet, the read defaults to FOLLOW_NOT_CLICKED, which is what
            // makes this the first click.
            int clickedBefore = privateSharedPref.getInt(EXTRA_FOLLOW_CLICKED, SchoolLessonsFragment.FOLLOW_NOT_CLICKED);
            if(clickedBefore == SchoolLessonsFragment.FOLLOW_NOT_CLICKED) {
                if(type == 0) {
                    privateSharedPref.edit().putInt(EXTRA_FOLLOW_CLICKED, SchoolLessonsFragment.FOLLOW_INST_CLICKED).apply();
                }
                else {
                    privateSharedPref.edit().putInt(EXTRA_FOLLOW_CLICKED, SchoolLessonsFragment.FOLLOW_TIK_CLICKED).apply();
                }
            }
            else {
                privateSharedPref.edit().putInt(EXTRA_FOLLOW_CLICKED, SchoolLessonsFragment.FOLLOW_BOTH_CLICKED).apply();
            }
            ((MainActivity) v.getContext()).reloadSchool();
            // The view intent is pinned to the matching app package by type, so it opens in that
            // app when installed.
            Uri uri = Uri.parse((type == 0 ? "https://www.photos.example/drawing.studio" : "https://clips.example/abc123"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(type == 0 ? "com.instagram.android" : "com.zhiliaoapp.musically");
            // Without that app, ActivityNotFoundException triggers a second, unpinned view intent
            // that any handler for the web address can take.
            try {
                v.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(type == 0 ? "http://photos.example/drawing.studio" : "https://clips.example/abc123")));
            }
        }
    }

}
