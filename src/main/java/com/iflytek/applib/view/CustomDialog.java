/*
 * Dialog whose theme, content view, outside-touch cancelling and window size in dp are collected
 * by the nested Builder and applied once in the private constructor. Call order matters: view()
 * must precede addViewOnclick(), since listeners are attached to the inflated view, and build() is
 * what applies the sizes.
 */
package com.iflytek.applib.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * 自定义布局的对话框，由 Builder 构造
 */
public class CustomDialog extends Dialog {

    private CustomDialog(Builder builder) {
        super(builder.context, builder.style);
        setContentView(builder.view);
        setCanceledOnTouchOutside(builder.cancelTouchout);
        // The window attributes are read, changed and written back with setAttributes so the new
        // size takes effect.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sizes are converted from dp to pixels here, at build time, using the context's display
        // density.
        lp.width = builder.dp(builder.widthDp);
        lp.height = builder.dp(builder.heightDp);
        getWindow().setAttributes(lp);
    }

    public static class Builder {
        private final Context context;
        /**
         * 0 until style() is called.
         */
        private int style;
        private boolean cancelTouchout;
        private int widthDp;
        private int heightDp;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder style(int resStyle) {
            this.style = resStyle;
            return this;
        }

        /**
         * 点击外部是否关闭：只有可选更新（20）时关闭
         */
        public Builder cancelTouchout(int upPolicy) {
            // 20 gives true; any other policy value gives false and the dialog stays open on
            // outside touches.
            this.cancelTouchout = upPolicy == 20;
            return this;
        }

        public Builder widthdp(int width) {
            this.widthDp = width;
            return this;
        }

        public Builder heightdp(int height) {
            this.heightDp = height;
            return this;
        }

        public Builder view(int resView) {
            // Inflating with a null root drops the layout_ attributes of the layout's root
            // element; calling view() again replaces the earlier view and its click listeners.
            this.view = LayoutInflater.from(context).inflate(resView, null);
            return this;
        }

        public Builder addViewOnclick(int viewRes, View.OnClickListener listener) {
            // Throws NullPointerException if view() was not called first or the id is absent from
            // the inflated layout.
            view.findViewById(viewRes).setOnClickListener(listener);
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }

        private int dp(int value) {
            // At density 2.0, 300 dp becomes 600 px; the cast truncates, so 3 dp at density 1.5
            // (4.5) becomes 4.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
