/*
 * Binds BrowserFragment's WebView, offline panel, title and retry button, on top of the base
 * back-button binding. Unbind clears these fields and the retry listener, then calls the base
 * unbind.
 */
package tech.valnodor.huawei.browser;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class BrowserFragment_ViewBinding extends BaseFragment_ViewBinding {
  private BrowserFragment target;

  private View retryButtonView;

  @UiThread
  public BrowserFragment_ViewBinding(final BrowserFragment target, View source) {
    // The base constructor first attaches the optional back-button handler from the same view
    // tree.
    super(target, source);
    this.target = target;

    // Required lookups throw if the layout lacks the id or the view has another type, so a wrong
    // layout fails at bind time.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.browser_webview, "field 'mWebView'", WebView.class);
    target.noConnectionContainer = Utils.findRequiredView(source, R.id.no_connection_container, "field 'noConnectionContainer'");
    target.title = Utils.findRequiredViewAsType(source, R.id.settings_title, "field 'title'", TextView.class);
    // The retry button must exist, and its debounced clicks call onRetryConnectionClick.
    View view = Utils.findRequiredView(source, R.id.no_connection_retry, "method 'onRetryConnectionClick'");
    retryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetryConnectionClick();
      }
    });
  }

  @Override
  public void unbind() {
    BrowserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call throw.
    this.target = null;

    target.mWebView = null;
    target.noConnectionContainer = null;
    target.title = null;

    // No null check is needed, because the constructor always sets the retry view or throws. The
    // base unbind then releases the back button.
    retryButtonView.setOnClickListener(null);
    retryButtonView = null;

    super.unbind();
  }
}
