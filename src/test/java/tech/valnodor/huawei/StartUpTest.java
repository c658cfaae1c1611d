package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import tech.valnodor.huawei.application.CheckSslActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartUpTest extends AppTest {

    @Test
    public void launcherReachesMainScreen() {
        ZeroActivity zero = start(ZeroActivity.class, new Intent());
        final Activity[] next = new Activity[1];
        waitFor(() -> (next[0] = AppHost.follow(zero)) != null || zero.findViewById(R.id.zero_lefthand).getVisibility() == android.view.View.VISIBLE);
        System.out.println("NEXT " + next[0]);
    }
}
