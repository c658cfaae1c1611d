/*
 * Shows one news item as a popup with a title, a subtitle and an image loaded from a URL through
 * Fresco, all passed in as intent extras by startActivity. On creation it adds the item's id to a
 * string set in the default shared preferences under "showed_news_list", which records which news
 * has been shown. The back button, both popup buttons and system Back close it with a fade
 * transition.
 */
package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.HashSet;
import java.util.Set;

import tech.valnodor.huawei.application.BaseActivity;

/**
 * Displays news message.
 */
public class NewsActivity extends BaseActivity {

    /**
     * The image URL uses the literal key "image_gallery" in both startActivity and onCreate; the
     * two must stay identical.
     */
    private static final String EXTRA_NEWS_ID="extra_news_id";
    private static final String EXTRA_TITLETEXT = "extra_title";
    private static final String EXTRA_SUBTITLETEXT = "extra_subtitle";

    /**
     * Packs the four values into extras. imageURL must not be null, because onCreate parses it
     * unconditionally.
     */
    public static void startActivity(Activity activity, String newsId, String title,
                               String subTitle, String imageURL) {
        Intent intent = new Intent(activity, NewsActivity.class);
        intent.putExtra(EXTRA_NEWS_ID, newsId);
        intent.putExtra(EXTRA_TITLETEXT, title);
        intent.putExtra(EXTRA_SUBTITLETEXT, subTitle);
        intent.putExtra("image_gallery", imageURL);
        activity.startActivity(intent);
    }

    /**
     * NewsActivity_ViewBinding assigns these fields by looking up the ids given here.
     */
    @BindView(R.id.res_image)
    SimpleDraweeView resImage;
    @BindView(R.id.brush_popup_title)
    TextView title;
    @BindView(R.id.brush_popup_subtitle)
    TextView subtitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set ahead of super.onCreate; the bound fields are touched only after that call returns.
        layoutId = R.layout.activity_news_popup;
        super.onCreate(savedInstanceState);

        // Uri.parse rejects null, so a missing image extra makes onCreate fail here.
        final Uri uri = Uri.parse(getIntent().getStringExtra("image_gallery"));

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .build();

        GenericDraweeHierarchy hierarchy = resImage.getHierarchy();
        // CENTER_INSIDE fits the whole image inside the view without cropping and does not enlarge
        // smaller images.
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        hierarchy.setActualImageFocusPoint(new PointF(0.5f, 0.5f));

        // Tap-to-retry lets the user reload after a failed load, and passing the old controller
        // lets Fresco reuse it rather than start from scratch.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setTapToRetryEnabled(true)
                .setUri(uri)
                .setImageRequest(request)
                .setOldController(resImage.getController())
                .build();

        resImage.setController(controller);
        title.setText(getIntent().getStringExtra(EXTRA_TITLETEXT));
        subtitle.setText(getIntent().getStringExtra(EXTRA_SUBTITLETEXT));
        getSupportActionBar().hide();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Null means nothing has been recorded yet, so an empty set is started.
        Set<String> shownSet = sp.getStringSet("showed_news_list",null);
        // copy the stored set; the instance returned by getStringSet must not be modified
        shownSet = shownSet == null ? new HashSet<String>() : new HashSet<>(shownSet);
        // Adding an id that is already in the set leaves it unchanged, so reopening an item does
        // not grow the list.
        shownSet.add(getIntent().getStringExtra(EXTRA_NEWS_ID));
        // apply saves the set in the background without blocking onCreate.
        sp.edit().putStringSet("showed_news_list",shownSet).apply();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after finishing so the exit uses the fade instead of the default animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Both buttons only close the popup; the binding class sends clicks from either one here.
     */
    @OnClick({R.id.back_button_popup, R.id.brush_draw_button})
    public void onPopupCloseClick() {
        onBackPressed();
    }
}
