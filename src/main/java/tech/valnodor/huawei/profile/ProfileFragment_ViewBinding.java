/*
 * Connects the profile fragment to its layout. The constructor first lets the base binding attach
 * its own views. It then looks up each required view by id in the source view, stores it in the
 * fragment's fields and attaches debounced click listeners that call the fragment's handlers.
 * Several views play more than one role: user_buypro is a field, a member of the loginBanner list
 * and a click target, and three separate try-banner views all route to onTryClick. Views given a
 * listener are also kept here so that unbind can detach them. unbind may run only once and clears
 * this class's fields before the base class clears its own.
 */
package tech.valnodor.huawei.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class ProfileFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Fragment that receives the bindings; unbind sets it to null, and that null is what marks the
     * bindings as already cleared.
     */
    private ProfileFragment target;

    /**
     * Each bound* field keeps a view that got a click listener, including views with no field on
     * the fragment, so unbind can remove the listener later.
     */
    private View boundTryImage;

    private View boundBuypro;

    private View boundUserImage;

    private View boundUserButton;

    private View boundBannerLogin;

    /**
     * main_banner_button has no single field on the fragment; outside this reference it is reached
     * only through the mainBanner list.
     */
    private View boundMainBannerButton;

    private View boundTryText;

    private View boundTryContainer;

    private View boundUserDots;

    private View boundUserLogout;

    @UiThread
    public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
        // The base binding runs first, so the views it handles are in place before this class
        // binds the rest.
        super(target, source);

        this.target = target;

        // The quoted text only names the member in the exception thrown when the id is missing
        // from the layout or the view has another type, so a layout lacking any of these ids fails
        // here, at bind time.
        target.pager = Utils.findRequiredViewAsType(source, R.id.profile_pager, "field 'pager'", ViewPager.class);
        target.feedHeader = Utils.findRequiredViewAsType(source, R.id.profile_pager_header, "field 'feedHeader'", RecyclerView.class);
        View view;
        // The view is looked up once untyped and then cast for the typed field, so the same
        // instance serves both the field and the listener.
        view = Utils.findRequiredView(source, R.id.banner_try_image, "field 'tryImage' and method 'onTryClick'");
        target.tryImage = Utils.castView(view, R.id.banner_try_image, "field 'tryImage'", SimpleDraweeView.class);
        boundTryImage = view;
        // Debounced listeners ignore further clicks on any debounced view until the main thread
        // has posted back after the current click, so a double tap does not run a handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTryClick();
            }
        });
        // user_buypro is stored untyped and shares the handler onBuyProVersionClick with
        // main_banner_button further down.
        view = Utils.findRequiredView(source, R.id.user_buypro, "field 'buyproButton' and method 'onBuyProVersionClick'");
        target.buyproButton = view;
        boundBuypro = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBuyProVersionClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.user_image, "field 'userImage' and method 'onUserPicClicked'");
        target.userImage = Utils.castView(view, R.id.user_image, "field 'userImage'", SimpleDraweeView.class);
        boundUserImage = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUserPicClicked();
            }
        });
        target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
        target.userUsername = Utils.findRequiredViewAsType(source, R.id.user_username, "field 'userUsername'", TextView.class);
        // user_button calls openSignUp and is also one of the views gathered into the loginBanner
        // list.
        view = Utils.findRequiredView(source, R.id.user_button, "field 'userButton' and method 'openSignUp'");
        target.userButton = Utils.castView(view, R.id.user_button, "field 'userButton'", TextView.class);
        boundUserButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openSignUp();
            }
        });
        target.userUnderbutton = Utils.findRequiredViewAsType(source, R.id.user_underbutton, "field 'userUnderbutton'", TextView.class);
        view = Utils.findRequiredView(source, R.id.banner_login_container, "field 'bannerLoginContainer' and method 'onBannerClicked'");
        target.bannerLoginContainer = view;
        boundBannerLogin = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBannerClicked();
            }
        });
        target.userImageContainer = Utils.findRequiredViewAsType(source, R.id.user_image_container, "field 'userImageContainer'", CardView.class);
        target.authDropdown = Utils.findRequiredViewAsType(source, R.id.auth_dropdown, "field 'authDropdown'", RelativeLayout.class);
        target.profileSyncStatusIcon = Utils.findRequiredViewAsType(source, R.id.profile_sync_status_icon, "field 'profileSyncStatusIcon'", ImageView.class);
        // This lookup and the next four bind only listeners and no fields, so their descriptions
        // name just the method.
        view = Utils.findRequiredView(source, R.id.main_banner_button, "method 'onBuyProVersionClick'");
        boundMainBannerButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBuyProVersionClick();
            }
        });
        // banner_try_text and banner_try_container join banner_try_image in calling onTryClick, so
        // a tap on any of the three reaches the same handler.
        view = Utils.findRequiredView(source, R.id.banner_try_text, "method 'onTryClick'");
        boundTryText = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTryClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.banner_try_container, "method 'onTryClick'");
        boundTryContainer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTryClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.user_dots, "method 'onDotsClicked'");
        boundUserDots = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDotsClicked();
            }
        });
        // user_logout is bound only for its listener and is in none of the lists below.
        view = Utils.findRequiredView(source, R.id.user_logout, "method 'hardLogout'");
        boundUserLogout = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hardLogout();
            }
        });
        // Each list collects the views of one banner area under one field. Every lookup here is
        // required and throws when the view is missing, so nothing is actually filtered out as
        // null. Views already bound above are looked up again, and the same instances end up in
        // both a field and a list.
        target.mainBanner = Utils.listFilteringNull(
                Utils.findRequiredView(source, R.id.main_banner_button, "field 'mainBanner'"),
                Utils.findRequiredView(source, R.id.main_banner_image, "field 'mainBanner'"),
                Utils.findRequiredView(source, R.id.main_banner_text, "field 'mainBanner'")
                );
        target.loginBanner = Utils.listFilteringNull(
                Utils.findRequiredView(source, R.id.user_buypro, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.user_button, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.user_image_container, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.user_underbutton, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.user_username, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.banner_login_container, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.user_name, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.user_dots, "field 'loginBanner'"),
                Utils.findRequiredView(source, R.id.auth_dropdown, "field 'loginBanner'")
                );
        target.tryBanner = Utils.listFilteringNull(
                Utils.findRequiredView(source, R.id.banner_try_text, "field 'tryBanner'"),
                Utils.findRequiredView(source, R.id.banner_try_image, "field 'tryBanner'"),
                Utils.findRequiredView(source, R.id.banner_try_container, "field 'tryBanner'")
                );
    }

    @Override
    public void unbind() {
        // Copying to a local lets the field be cleared first, so a second unbind finds null and
        // throws rather than touching views that are already nulled.
        ProfileFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fragment's fields drops its references to the views, so the view tree is no
        // longer held after the bindings are released.
        target.pager = null;
        target.feedHeader = null;
        target.tryImage = null;
        target.buyproButton = null;
        target.userImage = null;
        target.userName = null;
        target.userUsername = null;
        target.userButton = null;
        target.userUnderbutton = null;
        target.bannerLoginContainer = null;
        target.userImageContainer = null;
        target.authDropdown = null;
        target.profileSyncStatusIcon = null;
        target.mainBanner = null;
        target.loginBanner = null;
        target.tryBanner = null;

        // Removing each listener breaks the link from the view to its anonymous listener, which
        // holds the fragment. Each bound view is non-null here only after one completed
        // constructor run.
        boundTryImage.setOnClickListener(null);
        boundTryImage = null;
        boundBuypro.setOnClickListener(null);
        boundBuypro = null;
        boundUserImage.setOnClickListener(null);
        boundUserImage = null;
        boundUserButton.setOnClickListener(null);
        boundUserButton = null;
        boundBannerLogin.setOnClickListener(null);
        boundBannerLogin = null;
        boundMainBannerButton.setOnClickListener(null);
        boundMainBannerButton = null;
        boundTryText.setOnClickListener(null);
        boundTryText = null;
        boundTryContainer.setOnClickListener(null);
        boundTryContainer = null;
        boundUserDots.setOnClickListener(null);
        boundUserDots = null;
        boundUserLogout.setOnClickListener(null);
        boundUserLogout = null;

        // The base class is cleared last, after this class has released its own views.
        super.unbind();
    }
}
