/*
 * Connects the views of the SettingsMainPage layout to that page's fields and click handlers, and
 * later removes those connections. The constructor lets the base binding run first. It then stores
 * three required views in target fields and attaches a debounced click listener to each button,
 * forwarding the click to a method on the target. Each clicked view is also kept in a private
 * field so that unbind can detach its listener. unbind is meant to run once, after the
 * constructor. It clears the target fields and listeners and then calls the superclass unbind.
 */
package tech.valnodor.huawei.settings.page;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SettingsMainPage_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Set by the constructor and nulled by unbind; a null value here is how a repeated unbind is
   * detected.
   */
  private SettingsMainPage target;

  /**
   * Each view field keeps one clicked view so unbind can remove its listener; fields for optional
   * buttons stay null when the layout lacks them.
   */
  private View view7f0902e4;

  private View view7f0902fc;

  private View view7f0902e5;

  private View view7f0902f9;

  private View view7f0902f5;

  private View view7f090300;

  private View view7f0902ff;

  private View view7f0902e2;

  private View view7f0902f8;

  private View view7f090301;

  private View view7f0902fd;

  private View view7f0902ef;

  private View view7f0902e9;

  private View view7f0902eb;

  private View view7f0902e8;

  private View view7f0902ec;

  private View view7f0902ea;

  private View view7f0902ee;

  private View view7f0902ed;

  /**
   * Must run on the UI thread; super is called first so the fields bound by the base class exist
   * before this page's views are wired.
   */
  @UiThread
  public SettingsMainPage_ViewBinding(final SettingsMainPage target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredView fails with the quoted description in its message if the id is absent from
    // the layout, so these three views are mandatory.
    target.modeCheckbox = Utils.findRequiredView(source, R.id.settings_mode_default_checkbox, "field 'modeCheckbox'");
    target.modeContainer = Utils.findRequiredView(source, R.id.settings_mode_container, "field 'modeContainer'");
    View view;
    // The chained assignment stores the same unsubscribe button both in the page field and in the
    // local used for the listener and the view field.
    target.unsubscribeButton = view = Utils.findRequiredView(source, R.id.settings_cancel_subscription_button, "field 'unsubscribeButton' and method 'onUnSubscribeClick'");
    view7f0902e4 = view;
    // The debouncing listener ignores further clicks until it is re-enabled after the previous
    // one, so a double tap calls onUnSubscribeClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnSubscribeClick(p0);
      }
    });
    // Optional view: findViewById returns null when this layout has no such id, so the listener
    // and view field are skipped and unbind must null-check them.
    view = source.findViewById(R.id.settings_sendbug_button);
    if (view != null) {
      view7f0902fc = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSendBugClick();
        }
      });
    }
    view = source.findViewById(R.id.settings_contactus_button);
    if (view != null) {
      view7f0902e5 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onContactUsClick();
        }
      });
    }
    view = source.findViewById(R.id.settings_rateus_button);
    if (view != null) {
      view7f0902f9 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRateUsClick();
        }
      });
    }
    view = source.findViewById(R.id.settings_modes_button);
    if (view != null) {
      view7f0902f5 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onModeClick();
        }
      });
    }
    // onBrowserTabsClick serves seven buttons and receives the clicked view, which is the only way
    // it can tell them apart.
    view = source.findViewById(R.id.settings_tosignup_button);
    if (view != null) {
      view7f090300 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.settings_tologin_button);
    if (view != null) {
      view7f0902ff = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.settings_about_button);
    if (view != null) {
      view7f0902e2 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.settings_privacy_button);
    if (view != null) {
      view7f0902f8 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.settings_totutorial_button);
    if (view != null) {
      view7f090301 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.settings_terms_button);
    if (view != null) {
      view7f0902fd = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.settings_hands_button);
    if (view != null) {
      view7f0902ef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBrowserTabsClick(p0);
        }
      });
    }
    // The seven follow buttons are required views, and every one forwards to onViewClicked with
    // the clicked view.
    view = Utils.findRequiredView(source, R.id.settings_follow_inst, "method 'onViewClicked'");
    view7f0902e9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_follow_tiktok, "method 'onViewClicked'");
    view7f0902eb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_follow_fb, "method 'onViewClicked'");
    view7f0902e8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_follow_twit, "method 'onViewClicked'");
    view7f0902ec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_follow_pin, "method 'onViewClicked'");
    view7f0902ea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_follow_youtube, "method 'onViewClicked'");
    view7f0902ee = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_follow_vk, "method 'onViewClicked'");
    view7f0902ed = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingsMainPage target = this.target;
    // A second call finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.modeCheckbox = null;
    target.modeContainer = null;
    target.unsubscribeButton = null;

    // No null check is needed here because the constructor would have failed if this required view
    // were missing.
    view7f0902e4.setOnClickListener(null);
    view7f0902e4 = null;
    // Optional views are checked, since their fields stay null when the layout omitted them.
    if (view7f0902fc != null) {
      view7f0902fc.setOnClickListener(null);
      view7f0902fc = null;
    }
    if (view7f0902e5 != null) {
      view7f0902e5.setOnClickListener(null);
      view7f0902e5 = null;
    }
    if (view7f0902f9 != null) {
      view7f0902f9.setOnClickListener(null);
      view7f0902f9 = null;
    }
    if (view7f0902f5 != null) {
      view7f0902f5.setOnClickListener(null);
      view7f0902f5 = null;
    }
    if (view7f090300 != null) {
      view7f090300.setOnClickListener(null);
      view7f090300 = null;
    }
    if (view7f0902ff != null) {
      view7f0902ff.setOnClickListener(null);
      view7f0902ff = null;
    }
    if (view7f0902e2 != null) {
      view7f0902e2.setOnClickListener(null);
      view7f0902e2 = null;
    }
    if (view7f0902f8 != null) {
      view7f0902f8.setOnClickListener(null);
      view7f0902f8 = null;
    }
    if (view7f090301 != null) {
      view7f090301.setOnClickListener(null);
      view7f090301 = null;
    }
    if (view7f0902fd != null) {
      view7f0902fd.setOnClickListener(null);
      view7f0902fd = null;
    }
    if (view7f0902ef != null) {
      view7f0902ef.setOnClickListener(null);
      view7f0902ef = null;
    }
    view7f0902e9.setOnClickListener(null);
    view7f0902e9 = null;
    view7f0902eb.setOnClickListener(null);
    view7f0902eb = null;
    view7f0902e8.setOnClickListener(null);
    view7f0902e8 = null;
    view7f0902ec.setOnClickListener(null);
    view7f0902ec = null;
    view7f0902ea.setOnClickListener(null);
    view7f0902ea = null;
    view7f0902ee.setOnClickListener(null);
    view7f0902ee = null;
    view7f0902ed.setOnClickListener(null);
    view7f0902ed = null;

    // The base bindings are released last, after this subclass has cleared its own fields.
    super.unbind();
  }
}
