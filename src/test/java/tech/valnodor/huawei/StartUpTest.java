package tech.valnodor.huawei;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartUpTest extends AppTest {

    @Test
    public void launcherReachesMainScreen() {
        AppHost.Screens screens = new AppHost.Screens(ZeroActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> screens.top().findViewById(R.id.zero_lefthand).getVisibility() == android.view.View.VISIBLE);
        screens.top().findViewById(R.id.right_handed_button).performClick();
        screens.top().findViewById(R.id.zero_let_s_go).performClick();
        waitFor(() -> { screens.step(); return screens.top() instanceof MainActivity; });
        System.out.println("TOP " + screens.top());
    }
}
