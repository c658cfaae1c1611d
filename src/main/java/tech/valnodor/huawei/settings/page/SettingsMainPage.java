/*
 * Builds the main settings page. It toggles a stored drawing-mode flag, asks the host activity to
 * push sub-pages, opens the app's store listing, composes contact and bug-report mails, opens
 * social profiles and starts a subscription manager link. ButterKnife attaches the click handlers
 * to the ids listed in each @OnClick, and those marked @Optional allow layouts that lack the view.
 * Flags are read in onCreateView and written in onModeClick through the default SharedPreferences.
 * The bug report shares mainHandler and the child process between two delayed runnables that must
 * run in order.
 */
package tech.valnodor.huawei.settings.page;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.settings.SettingsPagerAdapter;

public class SettingsMainPage extends SettingsBasePage {

    @BindView(R.id.settings_cancel_subscription_button)
    View unsubscribeButton;

    @BindView(R.id.settings_mode_container)
    View modeContainer;

    @BindView(R.id.settings_mode_default_checkbox)
    View modeCheckbox;

    /**
     * Bound to the looper of the thread that builds the fragment; both bug-report steps run on it
     * in the order posted.
     */
    Handler mainHandler = new Handler();
    /**
     * The running logcat process, shared by the two bug-report runnables: the first starts it and
     * the second stops it.
     */
    private Process child;

    /**
     * Queries the activities that handle a store details link for packageName and launches the
     * first one whose package starts with marketType, returning whether one was launched; false
     * means nothing was started.
     */
    public static boolean isMarketFound(BaseActivity baseActivity, String packageName, String marketType) {
        boolean found = false;
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = baseActivity.getPackageManager();
        List<ResolveInfo> otherApps = pm.queryIntentActivities(goToMarket, 0);
        for (ResolveInfo otherApp: otherApps) {
            // A prefix match, so marketType can name a whole family of store packages rather than
            // one exact package.
            if (otherApp.activityInfo.applicationInfo.packageName.startsWith(marketType)) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // Flags and the component are set only on a match, and the loop breaks right
                // after, so each call starts at most one activity.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToMarket.setComponent(componentName);
                baseActivity.startActivity(goToMarket);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Sends a rating event, then picks a store by the build-variant flags on BaseActivity; a
     * missing handler ends in a short Toast rather than a crash.
     */
    public static void openMarket(BaseActivity baseActivity) {
        baseActivity.sendEvent("settings_rate_us");
        String packageName = baseActivity.getPackageName();
        if (BaseActivity.isSamsungVersion) {
            try {
                baseActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://apps.samsung.com/appquery/appDetail.as?appId=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(baseActivity, "Error: cant find market app", Toast.LENGTH_SHORT).show();
            }
        } else {

            try {
                boolean foundMarket = false;
                // Each flagged variant tries its own store package family; the remaining builds
                // try one family and then a second before giving up.
                if (BaseActivity.isPlayVersion) {
                    foundMarket = isMarketFound(baseActivity, packageName, "com.android.vending");
                } else if (BaseActivity.isAmazonVersion) {
                    foundMarket = isMarketFound(baseActivity, packageName, "com.amazon");
                } else {
                    foundMarket = isMarketFound(baseActivity, packageName, "com.huawei.appmarket");
                    if (!foundMarket) {
                        foundMarket = isMarketFound(baseActivity, packageName, "com.android.vending");
                    }
                }

                // With no matching store app, the details page opens as a web link in whatever
                // handles it; if nothing does, the catch below shows the Toast.
                if (!foundMarket) {
                    baseActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(baseActivity, "Error: cant find market app", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_main;
    }

    /**
     * Flips the stored "is_crosses" flag; because the key defaults to false, the first tap turns
     * it on and shows the checkmark.
     */
    @OnClick({ R.id.settings_mode_default_button })
    @Optional
    public void onModeClick() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean isCross = !sharedPreferences.getBoolean("is_crosses", false);
        modeCheckbox.setVisibility(isCross ? View.VISIBLE : View.INVISIBLE);
        sharedPreferences.edit().putBoolean("is_crosses", isCross).apply();
    }

    @OnClick({
            R.id.settings_about_button,
            R.id.settings_privacy_button,
            R.id.settings_terms_button,
            R.id.settings_tologin_button,
            R.id.settings_tosignup_button,
            R.id.settings_totutorial_button,
            R.id.settings_hands_button
    })
    @Optional
    public void onBrowserTabsClick(View view) {
        // A page is pushed only when the host implements SettingsInterface; in any other activity
        // the click does nothing.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity instanceof SettingsInterface) {
            int pageId = SettingsPagerAdapter.PAGE_MAIN;

            // Each button maps to a page id, and some also log an event; the login, sign-up and
            // hands buttons push their page without one.
            switch (view.getId()) {
                case R.id.settings_about_button:
                    pageId = SettingsPagerAdapter.PAGE_ABOUT;
                    baseActivity.sendEvent("settings_about_app");
                    break;
                case R.id.settings_privacy_button:
                    pageId = SettingsPagerAdapter.PAGE_PRIVACY;
                    baseActivity.sendEvent("settings_privacy_policy");
                    break;
                case R.id.settings_terms_button:
                    pageId = SettingsPagerAdapter.PAGE_TERMS;
                    baseActivity.sendEvent("settings_terms_of_use");
                    break;
                case R.id.settings_tologin_button:
                    pageId = SettingsPagerAdapter.PAGE_LOGIN;
                    break;
                case R.id.settings_tosignup_button:
                    pageId = SettingsPagerAdapter.PAGE_SIGNUP;
                    break;
                case R.id.settings_totutorial_button:
                    pageId = SettingsPagerAdapter.PAGE_TUTORIAL;
                    baseActivity.sendEvent("settings_tutorial");
                    break;
                case R.id.settings_hands_button:
                    pageId = SettingsPagerAdapter.PAGE_HANDS;
                    break;
            }
            ((SettingsInterface) baseActivity).addPage(pageId, true);
        }
    }

    @OnClick({
            R.id.settings_rate_us_button
    })
    @Optional
    public void onRateUsClick() {
        openMarket((BaseActivity) getActivity());
    }

    @OnClick({
            R.id.settings_contact_support_button
    })
    @Optional
    public void onContactUsClick() {
        ((BaseActivity) getActivity()).sendEvent("settings_contact_us");
        // Builds a send intent with a fixed recipient and subject and always shows a chooser, so
        // the user picks the app.
        Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "hi@drawing-app.example" });
        Email.putExtra(Intent.EXTRA_SUBJECT, "Contact from user");
        Email.setType("vnd.android.cursor.dir/email");
        startActivity(Intent.createChooser(Email, "Send e-mail"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets visibility from stored flags: the mode row hides unless "essl3_supported" is true,
        // and the checkmark mirrors "is_crosses".
        View root = super.onCreateView(inflater, container, savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean isCross = sharedPreferences.getBoolean("is_crosses", false);
        boolean essl3 = sharedPreferences.getBoolean("essl3_supported", false);
        if (!essl3) {
            modeContainer.setVisibility(View.GONE);
        }
        modeCheckbox.setVisibility(isCross ? View.VISIBLE : View.INVISIBLE);
        // The cancel-subscription button stays visible only in the one flagged build and only when
        // a product is unlocked; if either check fails, it is hidden.
        if (!BaseActivity.isAppGalleryVersion || !Products.PRODUCTS.isUnlocked()) {
            unsubscribeButton.setVisibility(View.GONE);
        }
        return root;
    }

    @OnClick(R.id.settings_send_bug_button)
    @Optional
    public void onSendBugClick() {
        // Captured by the second runnable, which adds the log file's content Uri to it.
        final ArrayList<Uri> attachments = new ArrayList<>();

        // Makes sure the Logs folder under the public Pictures directory exists before logcat
        // writes to it; mkdir creates only this last level.
        File dir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
                        .getPath() + "/" + "Logs"
        );
        if (!dir.exists()) {
            dir.mkdir();
        }
        // A fixed file name, used by both runnables: the first writes to it and the second
        // attaches it.
        final File logFile = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
                        .getPath() + "/" + "Logs/",
                "logcat.txt"
        );
        // Dump logcat into the file, then stop it and mail the file
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops a logcat left over from an earlier tap before starting a new one, so
                    // repeated taps do not pile up processes.
                    if (child != null)
                        child.destroy();
                    // logcat -f keeps writing to the file until the process is destroyed; start
                    // failures are only printed.
                    child = Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
        // Runs 300 ms after the first step, so logcat has about 600 − 300 = 300 ms to write before
        // it is stopped and the file is shared.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // child stays null when logcat could not be started; the mail still goes.
                if (child != null)
                    child.destroy();
                // The fragment may have been detached during the delay; without a context, nothing
                // is shared.
                if (getContext() == null)
                    return;
                // The authority must match a FileProvider declared for the app, and the file must
                // sit under one of its configured paths, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        "tech.valnodor.huawei.provider",
                        logFile);
                attachments.add(uri);
                Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@drawing-app.example" });
                Email.putExtra(Intent.EXTRA_SUBJECT, "Android Drawing App Error log");

                Email.setType("vnd.android.cursor.dir/email");
                // The grant flags give the receiving app access to the attached content Uri.
                Email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                startActivity(Intent.createChooser(Email, "Send e-mail"));
            }
        }, 600);
    }

    @OnClick({
            R.id.settings_follow_fb,
            R.id.settings_follow_inst,
            R.id.settings_follow_twit,
            R.id.settings_follow_pin,
            R.id.settings_follow_vk,
            R.id.settings_follow_tiktok,
            R.id.settings_follow_youtube
    })
    public void onViewClicked(View view) {
        // Both strings start empty and are set by button id; every id listed in @OnClick has a
        // case.
        String packageName = "";
        String fallbackURL = "";
        switch (view.getId()) {
            case R.id.settings_follow_fb:
                fallbackURL = "https://www.facebook.com/drawing.app";
                packageName = "com.facebook.katana";
                break;
            case R.id.settings_follow_inst:
                fallbackURL = "https://www.instagram.com/drawing.app";
                packageName = "com.instagram.android";
                break;
            case R.id.settings_follow_twit:
                fallbackURL = "https://twitter.com/drawing_app";
                packageName = "com.twitter.android";
                break;
            case R.id.settings_follow_pin:
                fallbackURL = "https://www.pinterest.com/drawingapp/";
                packageName = "com.pinterest";
                break;
            case R.id.settings_follow_vk:
                fallbackURL = "https://vk.com/drawingapp";
                packageName = "com.vkontakte.android";
                break;
            case R.id.settings_follow_tiktok:
                fallbackURL = "https://vm.tiktok.com/ABC123";
                packageName = "com.zhiliaoapp.musically";
                break;
            case R.id.settings_follow_youtube:
                fallbackURL = "https://www.youtube.com/c/drawingapp";
                packageName = "com.google.android.youtube";
                break;
        }
        // The same link serves first with a package and then as the fallback, so only the package
        // differs between the two attempts.
        Uri uri = Uri.parse(fallbackURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits resolution to the social app, so without it installed the start throws
        // ActivityNotFoundException and the catch retries.
        intent.setPackage(packageName);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //Extension app not installed, fallback to browser
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackURL)));
        }
    }

    @OnClick(R.id.settings_cancel_subscription_button)
    public void onUnSubscribeClick(View view) {
        // Starts with no data; an empty sku leaves it that way, and the bare VIEW intent is
        // started as is.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String purchasedSku = Products.PRODUCTS.getPurchasedSku();
        // With a purchased sku, the data becomes a subscriptions deep link carrying this app's
        // package name and that sku.
        if (!purchasedSku.equals("")) {
            intent.setData(Uri.parse("pay://com.huawei.hwid.external/subscriptions?package=" +
                    getContext().getPackageName() +
                    "&appid=YOUR_HUAWEI_APP_ID" +
                    "&sku=" + purchasedSku));

        }
        getContext().startActivity(intent);
    }
}
