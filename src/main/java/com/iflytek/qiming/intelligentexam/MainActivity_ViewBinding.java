/*
 * Wires MainActivity's views at construction: it looks up three views by id, stores two of them in
 * the activity's tvQr and tvCamer fields, and sends clicks on all three to onViewClicked through
 * debouncing listeners. unbind reverses this, clearing the fields, the listeners and the held
 * views, and can run only once.
 */
package com.iflytek.qiming.intelligentexam;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  private View tvToH5View;

  private View tvQrView;

  private View tvCameraView;

  @UiThread
  public MainActivity_ViewBinding(T target) {
    // This form binds against the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws when the id is missing from the layout; the description text names the binding in
    // that error.
    view = Utils.findRequiredView(source, R.id.tv_to_h5, "method 'onViewClicked'");
    tvToH5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_qr, "field 'tvQr' and method 'onViewClicked'");
    target.tvQr = Utils.castView(view, R.id.tv_qr, "field 'tvQr'", TextView.class);
    tvQrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_camera, "field 'tvCamer' and method 'onViewClicked'");
    target.tvCamer = Utils.castView(view, R.id.tv_camera, "field 'tvCamer'", TextView.class);
    tvCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails at once because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvQr = null;
    target.tvCamer = null;

    tvToH5View.setOnClickListener(null);
    tvToH5View = null;
    tvQrView.setOnClickListener(null);
    tvQrView = null;
    tvCameraView.setOnClickListener(null);
    tvCameraView = null;

    this.target = null;
  }
}
