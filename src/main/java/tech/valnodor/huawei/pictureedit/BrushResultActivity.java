/*
 * Shows the result of a brush edit, either a still PNG or a time-lapse video with a PNG thumbnail,
 * and lets the user share or delete it. onCreate picks the mode from the path passed in the
 * extra_filepath extra and wires the preview views for that mode. It then restyles the shared
 * popup layout by hiding the title and the later button and centring the share button. In video
 * mode the switch chooses between player and thumbnail and also decides which file onShareClick
 * sends.
 */
package tech.valnodor.huawei.pictureedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import java.io.File;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoCallback;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;

public class BrushResultActivity extends BaseActivity {

    /**
     * Always set: the picture itself in image mode, the thumbnail under thumbs in video mode;
     * videoResultFile stays null in image mode.
     */
    private File imageResultFile;
    private File videoResultFile;

    @BindView(R.id.popup_switch)
    SwitchCompat popupTimelapseSwitch;
    @BindView(R.id.popup_switch_text)
    View popupSwitchText;
    @BindView(R.id.res_player)
    EasyVideoPlayer resPlayer;
    @BindView(R.id.res_image)
    ImageView resImage;
    @BindView(R.id.delete_project)
    View deleteProject;

    @BindView(R.id.brush_popup_title)
    View title;
    @BindView(R.id.brush_later)
    View laterButton;
    @BindView(R.id.brush_share)
    View shareButton;

    /**
     * Created with the activity on the main thread, so the posted restarts run there.
     */
    private Handler mainHandler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the bound view fields are used right after it, so the
        // base call must inflate this layout.
        layoutId = R.layout.i_brush_result_popup;
        super.onCreate(savedInstanceState);

        String filePath = getIntent().getStringExtra("extra_filepath");
        // Any path containing png is treated as a still image; for example a.png shows the
        // picture, while a.mov plays the video and shows thumbs/a.png.
        if (filePath.contains("png")) {
            imageResultFile = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/" +
                    filePath);

            resPlayer.setVisibility(View.INVISIBLE);
            popupTimelapseSwitch.setChecked(false);
            popupTimelapseSwitch.setVisibility(View.GONE);
            popupSwitchText.setVisibility(View.GONE);
            resImage.setVisibility(View.VISIBLE);
        } else {
            videoResultFile = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER  + "/" +
                    filePath);
            imageResultFile = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER  + "/thumbs/" +
                    filePath.replace("mov", "png").replace("avi", "png"));
            resPlayer.setSource(Uri.fromFile(videoResultFile));

            resPlayer.setVisibility(View.VISIBLE);
            resImage.setVisibility(View.INVISIBLE);

            // The listener is attached before setChecked(true) below, so turning the switch on
            // also goes through it and leaves the player showing.
            popupTimelapseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        resPlayer.setVisibility(View.VISIBLE);
                        resImage.setVisibility(View.INVISIBLE);
                    } else {
                        resPlayer.setVisibility(View.INVISIBLE);
                        resImage.setVisibility(View.VISIBLE);
                    }
                }
            });

            popupTimelapseSwitch.setChecked(true);
            resPlayer.setAutoPlay(true);
            resPlayer.setCallback(new EasyVideoCallback() {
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

                }

                @Override
                public void onCompletion(EasyVideoPlayer player) {
                    // Each completed run is restarted one second later, which loops the time-lapse
                    // with a short pause.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resPlayer.start();
                        }
                    }, 1000);
                }

                @Override
                public void onRetry(EasyVideoPlayer player, Uri source) {

                }

                @Override
                public void onSubmit(EasyVideoPlayer player, Uri source) {

                }
            });
            resPlayer.disableControls();
        }

        // In video mode this decodes the thumbnail, which is what shows when the switch is turned
        // off.
        Bitmap resBitmap = BitmapFactory.decodeFile(imageResultFile.getPath());
        resImage.setImageBitmap(resBitmap);

        getSupportActionBar().hide();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        deleteProject.setVisibility(View.VISIBLE);
        deleteProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageResultFile.delete();
                if(videoResultFile != null && videoResultFile.exists())videoResultFile.delete();
                // the media row goes too, so the gallery no longer lists it
                try {
                    // A database failure is only printed; the files are already deleted and the
                    // screen still closes.
                    new ValnoDorDatabaseHelper(BrushResultActivity.this).markMediaToRemove(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        title.setVisibility(View.INVISIBLE);
        laterButton.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams shareParams = (ConstraintLayout.LayoutParams) shareButton.getLayoutParams();
        // With the later button gone, the share button is stretched between guideline25 and
        // guideline75 with no side margins.
        shareParams.startToStart = R.id.guideline25;
        shareParams.endToEnd = R.id.guideline75;
        shareParams.leftMargin = 0;
        shareParams.rightMargin = 0;
        shareButton.setLayoutParams(shareParams);
    }

    @OnClick(R.id.back_button_popup)
    public void onPopupCloseClick() {
        onBackPressed();
    }

    @OnClick(R.id.brush_share)
    public void onShareClick() {
        // In image mode the switch is unchecked and hidden, so the picture is shared there; in
        // video mode whichever view is showing is shared.
        if(popupTimelapseSwitch.isChecked()){
            ViewPhotoActivity.shareFile(this,videoResultFile);
        }else{
            ViewPhotoActivity.shareFile(this,imageResultFile);
        }
    }
}
