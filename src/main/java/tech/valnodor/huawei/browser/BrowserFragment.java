/*
 * Shows a URL inside a WebView, with a title, an offline panel and a retry button. The URL and a
 * title string resource id arrive as fragment arguments from newInstance. The WebView client shows
 * the host activity's wait indicator when a page starts loading, and the chrome client hides it at
 * 100 percent progress. Views are bound here and released in onDestroyView. The host must be a
 * BaseActivity.
 */
package tech.valnodor.huawei.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;

@SuppressWarnings("DefaultFileTemplate")
public class BrowserFragment extends BaseFragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    public final static String COMMON_EXTRA_URL = "com.tech.common.extra.url";
    public final static String COMMON_EXTRA_TITLE = "com.tech.common.extra.title";

    //***************************************
    // FIELDS
    @BindView(R.id.browser_webview) WebView mWebView = null;
    @BindView(R.id.no_connection_container) View noConnectionContainer;
    @BindView(R.id.settings_title) TextView title;

    String mUrlString = null;
    private Unbinder mUnbinder;

    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((BaseActivity) activity).showWait();
            }
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load, so pages with certificate errors do not show.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every link the user follows is loaded in this same WebView. Returning true stops the
            // system from handling the URL elsewhere.
            WebSettings ws = webView.getSettings();
            ws.setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(url);
            return true;
        }
    };
    WebChromeClient mWebChromeClient = new WebChromeClient() {
        public void onProgressChanged (WebView view, int progress) {
            if (progress == 100) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((BaseActivity) activity).hideWait();
                }
            }
        }
        // Requests to show or hide a custom view are ignored, so page content cannot take over the
        // screen.
        public void onShowCustomView(View view, CustomViewCallback callback) {}

        public void onHideCustomView() {}
    };
    //***************************************

    //***************************************
    // MAIN

    public static BrowserFragment newInstance(String paramUrl, Integer paramTitle) {
        // paramTitle is unboxed by putInt, so a null title throws a NullPointerException.
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(COMMON_EXTRA_URL, paramUrl);
        args.putInt(COMMON_EXTRA_TITLE, paramTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_browser, container, false);

        // BaseFragment.onCreateView is not called, so this fragment does its own binding and keeps
        // the Unbinder for onDestroyView.
        mUnbinder = ButterKnife.bind(this, view);

        // Relies on arguments set by newInstance. Without them getArguments returns null and this
        // line throws.
        mUrlString = getArguments().getString(COMMON_EXTRA_URL);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        WebSettings settings = mWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setInitialScale(1);
        }

        // When offline, the page is never requested. The panel is shown, and the wait indicator is
        // hidden directly because onProgressChanged will not reach 100.
        if (isNetworkAvailable(getContext())) {
            mWebView.loadUrl(mUrlString);
        } else {
            noConnectionContainer.setVisibility(View.VISIBLE);
            ((BaseActivity) getActivity()).hideWait();
        }

        // The title argument is a string resource id, not text.
        title.setText(getResources().getText(getArguments().getInt(COMMON_EXTRA_TITLE)));

        ((BaseActivity) getActivity()).sendScreenEvent("web_view");

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The superclass runs first, so its screen-end log sees the fragment before the views are
        // released. Clearing the field means a later call skips unbinding.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Returns true while a network is connected or still connecting, and false when there is no
     * active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @OnClick(R.id.no_connection_retry)
    public void onRetryConnectionClick() {
        if (isNetworkAvailable(getContext())) {
            mWebView.loadUrl(mUrlString);
            // INVISIBLE hides the panel but keeps its layout space, unlike GONE.
            noConnectionContainer.setVisibility(View.INVISIBLE);
        } else {
            // On a failed retry, a short toast is shown and the offline panel stays visible.
            Toast.makeText(getContext(),"не удалось подключиться",Toast.LENGTH_SHORT).show();
            noConnectionContainer.setVisibility(View.VISIBLE);
            ((BaseActivity) getActivity()).hideWait();
        }
    }

    /**
     * Callers can check this before webViewGoBack to decide whether back should move through page
     * history or leave the screen.
     */
    public boolean isWebViewCanGoBack() {
        return mWebView.canGoBack();
    }

    public void webViewGoBack() {
        mWebView.goBack();
    }

    //***************************************
}
