/*
 * Runs a three-step launch tutorial. Each tap on the next button raises stage, and updateStage
 * swaps the title, subtitle, button label and looping video clip for that step. After the third
 * step it asks PopupManager for the next free lesson. If one exists, it returns the lesson id to
 * the caller with RESULT_OK before closing; otherwise it closes without setting a result. View
 * fields and click routing come from LaunchHintActivity_ViewBinding.
 */
package tech.valnodor.huawei.hints;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.pictureedit.GamePopupActivity;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;

public class LaunchHintActivity extends BaseActivity {

    /**
     * Request code GamePopupActivity.REQUEST_CODE. A RESULT_OK reply carries
     * "extra_school_lesson_id".
     */
    public static void start(MainActivity activity) {
        Intent intent = new Intent(activity, LaunchHintActivity.class);
        activity.startActivityForResult(intent, GamePopupActivity.REQUEST_CODE);
    }

    @BindView(R.id.res_player)
    EasyVideoPlayer resPlayer;
    @BindView(R.id.starthint_popup_title)
    TextView starthintPopupTitle;
    @BindView(R.id.starthint_popup_subtitle)
    TextView starthintPopupSubtitle;
    @BindView(R.id.starthint_popup_next_button)
    TextView starthintPopupNextButton;

    /**
     * Steps 0 to 2 are visible; 3 means the tutorial is finished.
     */
    int stage = 0;

    private void updateStage() {

        switch (stage) {
            case 0: {
                starthintPopupTitle.setText(R.string.launch_hint_title_0);
                starthintPopupSubtitle.setText(R.string.launch_hint_subtitle_0);
                starthintPopupNextButton.setText(R.string.school_next_step);
            }
            break;

            case 1: {

                starthintPopupTitle.setText(R.string.launch_hint_title_1);
                starthintPopupSubtitle.setText(R.string.launch_hint_subtitle_1);
                starthintPopupNextButton.setText(R.string.school_next_step);
            }
            break;

            case 2: {

                starthintPopupTitle.setText(R.string.launch_hint_title_2);
                starthintPopupSubtitle.setText(R.string.launch_hint_subtitle_2);
                starthintPopupNextButton.setText(R.string.launch_hint_draw_button);
            }
            break;
        }

        if (stage < 3) {
            VideoHintHelper.playVideo(resPlayer, new VideoHintHelper.videoInterface() {
                @Override
                public void onComplete() {

                }
            }, "asset://LaunchHint0" + stage + ".mp4");
            resPlayer.setLoop(true);
        } else {
            PopupManager popupManager = new PopupManager(getApplicationContext());
            int nextLessonId = popupManager.getNextFreeLessonId();

            // -1 means no free lesson. The activity then closes without setResult, so the caller
            // gets Android's default RESULT_CANCELED.
            if (nextLessonId == -1) {
                onBackPressed();
            } else {
                Intent resultData = new Intent();
                resultData.putExtra("extra_school_lesson_id", nextLessonId);
                // The result must be set before the activity closes, since it is delivered when
                // the activity finishes.
                setResult(RESULT_OK, resultData);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade is applied after every close, replacing the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.layoutId = R.layout.activity_starthint_popup;
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        stage = 0;
        updateStage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @OnClick({R.id.back_button_popup, R.id.starthint_popup_next_button})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back_button_popup: {
                onBackPressed();
            }
            break;
            case R.id.starthint_popup_next_button: {
                // Each tap moves forward one step. The third tap reaches stage 3 and ends the
                // tutorial.
                stage++;
                updateStage();
            }
            break;
        }
    }
}
