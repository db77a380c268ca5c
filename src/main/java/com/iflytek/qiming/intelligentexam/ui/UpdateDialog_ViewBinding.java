/*
 * Wires the dialog_updata views into UpdateDialog's annotated fields and attaches their click
 * handlers. An instance is returned by ButterKnife.bind in UpdateDialog.onCreateView. It must be
 * built on the UI thread with a source view that holds every required id. unbind, called from
 * onDestroyView, clears all fields and listeners, and a second unbind throws.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.iflytek.qiming.intelligentexam.R;

public class UpdateDialog_ViewBinding<T extends UpdateDialog> implements Unbinder {
  protected T target;

  private View tvAgreeView;

  private View ivCloseView;

  @UiThread
  public UpdateDialog_ViewBinding(final T target, View source) {
    this.target = target;

    // The findRequired calls throw if an id is missing or has the wrong type, and the string names
    // the field in that message.
    target.mTvUpdateTitle = Utils.findRequiredViewAsType(source, R.id.tv_update_title, "field 'mTvUpdateTitle'", TextView.class);
    target.mTvUpdateContent = Utils.findRequiredViewAsType(source, R.id.tv_update_content, "field 'mTvUpdateContent'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tv_agree, "field 'mTvAgree' and method 'onViewClicked'");
    target.mTvAgree = Utils.castView(view, R.id.tv_agree, "field 'mTvAgree'", TextView.class);
    tvAgreeView = view;
    // The debouncing listener drops rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mLlContent = Utils.findRequiredViewAsType(source, R.id.ll_content, "field 'mLlContent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'mIvClose', method 'onViewClicked', and method 'onViewClicked'");
    target.mIvClose = Utils.castView(view, R.id.iv_close, "field 'mIvClose'", ImageView.class);
    ivCloseView = view;
    // Close is bound to both onViewClicked methods: the empty one runs first, then the View
    // variant that calls onClose.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
        target.onViewClicked(p0);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A cleared target marks the binding as used up, so unbinding twice fails loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTvUpdateTitle = null;
    target.mTvUpdateContent = null;
    target.mTvAgree = null;
    target.mLlContent = null;
    target.mIvClose = null;

    // Listeners are removed so the views no longer reference the dialog.
    tvAgreeView.setOnClickListener(null);
    tvAgreeView = null;
    ivCloseView.setOnClickListener(null);
    ivCloseView = null;

    this.target = null;
  }
}
