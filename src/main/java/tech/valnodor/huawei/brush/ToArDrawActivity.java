package tech.valnodor.huawei.brush;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;

/**
 * Opens the drawing screen after a 500 ms delay, forwarding every extra it received.
 */
public class ToArDrawActivity extends Activity {

    Handler mainHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getExtras();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ToArDrawActivity.this);
                // Without a stored "is_crosses" value, the default drawing activity is chosen.
                Class drawActivityClass = sharedPreferences.getBoolean("is_crosses", false) ? DrawCrossesActivity.class : DrawBaseActivity.class;
                Intent intent = new Intent(ToArDrawActivity.this, drawActivityClass);
                intent.putExtras(getIntent());
                // The activity is started for a result with request code 0; this screen, which has
                // no content, then goes, so closing the drawing screen returns to the brush screen.
                startActivityForResult(intent, 0);
                finish();
            }
        }, 500);
    }
}
