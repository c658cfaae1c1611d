package tech.valnodor.huawei.application;

import android.app.Activity;
import android.os.Bundle;

/**
 * No-UI trampoline that MainActivity starts when back leaves it. The splash below it never
 * finishes itself, so this closes every activity of the task, itself included.
 */
public class PreventMemoryLeakActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAffinity();
    }
}
