/*
 * Shows a popup that offers the next free lesson, and returns that lesson's id to the caller when
 * the user chooses to draw. onCreate exits at once if Products reports the content as unlocked.
 * Otherwise it loads an animated star from a raw resource and reads the lesson's image URL and id
 * from the cursor that PopupManager returns. The draw button sets RESULT_OK with the id under
 * "extra_school_lesson_id". Both close buttons go through onBackPressed, which finishes with a
 * fade. When no lesson is found, or the content is unlocked, the activity finishes without calling
 * setResult, so the caller gets RESULT_CANCELED.
 */
package tech.valnodor.huawei.pictureedit;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.purchase.Products;

public class GamePopupActivity extends BaseActivity {
    /**
     * The caller can match the returned result against this code in its onActivityResult.
     */
    public static final int REQUEST_CODE = 2001;

    /**
     * Set in onCreate from the lesson's "_id" column. It is only sent back by onDrawClick, and the
     * popup stays open only when a lesson was found.
     */
    private int bannerLessonId;

    @BindView(R.id.res_image)
    SimpleDraweeView resImage;

    @BindView(R.id.star)
    SimpleDraweeView starView;

    /**
     * Started for a result so that the extra set in onDrawClick reaches the launching activity.
     */
    public static void start(MainActivity activity) {
        Intent intent = new Intent(activity, GamePopupActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so that the fade applies to this activity closing.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate. The @BindView fields are used right after that call, so
        // the layout and bindings must be in place once it returns.
        layoutId = R.layout.activity_game_popup;
        super.onCreate(savedInstanceState);

        if (Products.PRODUCTS.isUnlocked()) {
            finish();
            return;
        }

        String starImageRequest = "res://" + getPackageName() + "/" + R.raw.star;
        starView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(starImageRequest)
                .setAutoPlayAnimations(true)
                .setOldController(starView.getController())
                .build());
        getSupportActionBar().hide();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        PopupManager popupManager = new PopupManager(getApplicationContext());
        // Columns are read straight away, without moving the cursor, so a non-null cursor is
        // expected to be positioned on a row already.
        Cursor lesson = popupManager.getNextFreeLesson();
        if (lesson != null) {
            Uri imageUri = Uri.parse(lesson.getString(lesson.getColumnIndex("image_url")));
            bannerLessonId = lesson.getInt(lesson.getColumnIndex("_id"));
            // Closed once both values are copied out. The parsed Uri and the int no longer depend
            // on the cursor.
            lesson.close();
            resImage.setController(Fresco.newDraweeControllerBuilder()
                    .setTapToRetryEnabled(true)
                    .setUri(imageUri)
                    .setOldController(resImage.getController())
                    .build());
            // The failure and retry images pair with tap-to-retry above: a failed load shows the
            // broken-image icon, and tapping retries the request.
            resImage.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build());
        } else {
            // With no free lesson there is nothing to show, so the popup closes without a result.
            finish();
        }
    }

    @OnClick(R.id.brush_draw_button)
    public void onDrawClick() {
        Intent result = new Intent();
        result.putExtra("extra_school_lesson_id", bannerLessonId);
        setResult(RESULT_OK, result);
        finish();
    }

    @OnClick({R.id.back_button_popup, R.id.brush_later})
    public void onPopupCloseClick() {
        // Reuses the back path so that closing from either button gets the same fade and no
        // result.
        onBackPressed();
    }
}
