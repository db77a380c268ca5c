/*
 * Shows a modal update prompt as a fragment dialog. Callers set the description, target version
 * and listener before show, and onStart fills the views from those values. Back presses and
 * outside taps do not close it. Only the close and agree controls act, through the listener, and
 * the caller must dismiss it. Views are bound in onCreateView and unbound in onDestroyView.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.utils.CommonUtils;
import com.trello.rxlifecycle.components.support.RxDialogFragment;

public class UpdateDialog extends RxDialogFragment {
    @BindView(R.id.tv_update_title)
    TextView mTvUpdateTitle;
    @BindView(R.id.tv_update_content)
    TextView mTvUpdateContent;
    @BindView(R.id.tv_agree)
    TextView mTvAgree;
    @BindView(R.id.ll_content)
    LinearLayout mLlContent;
    @BindView(R.id.iv_close)
    ImageView mIvClose;
    private String mUpdateDes;
    private ViewGroup mViewGroup;
    private Unbinder mBind;
    private String mTargetVersion = "";
    private OnDismissListener mDismissListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
        // Not cancelable, so the dialog can leave only through what the listener does on close or
        // agree.
        setCancelable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title feature must be requested before super installs the content view, which is why
        // it comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.dialog_updata, container, false);
        mBind = ButterKnife.bind(this, mViewGroup);
        return mViewGroup;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onActivityCreated, so these centered wrap-content attributes replace
        // the full-screen size set there.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = null;
        if (window != null) {
            layoutParams = window.getAttributes();
        }
        window.setWindowAnimations(R.style.mypopwindow_anim_style);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // initView runs on every start, so values set through the setters before show appear in
        // the views.
        initView();
    }

    /**
     * 初始化数据
     */
    private void initView() {

        String colorText = "新版本来啦，求升级~";
        SpannableString spannableString = new SpannableString(colorText + mTargetVersion);
        //0.5f表示默认字体大小的一半

        spannableString.setSpan(new RelativeSizeSpan(0.5f), colorText.length(), colorText
                .length() + mTargetVersion.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The version defaults to an empty string, so without setTargetVersion the title has no
        // version in it.
        mTvUpdateTitle.setText(String.format("升级到%s版本", mTargetVersion));
        mTvUpdateContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Each backslash-then-n pair in the server text becomes a real line break, so "a\\nb"
        // shows as two lines. A null or empty description shows nothing. Scrolling handles long
        // text.
        mTvUpdateContent.setText(TextUtils.isEmpty(mUpdateDes) ? "" : mUpdateDes.replace("\\n", "\n"));
    }

    public void setUpdateDes(String updateDes) {
        mUpdateDes = updateDes;
    }

    public void setTargetVersion(String targetVersion) {
        mTargetVersion = targetVersion;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBind.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Also bound to the close icon and left empty; the binding calls it before the View variant.
     */
    @OnClick(R.id.iv_close)
    public void onViewClicked() {
    }

    /**
     * Both controls land here. The clicked view goes to CommonUtils.disableViewForAWhile with 600
     * first, and the listener call is skipped when no listener is set.
     */
    @OnClick({R.id.tv_agree, R.id.iv_close})
    public void onViewClicked(View view) {
        CommonUtils.disableViewForAWhile(view, 600);
        switch (view.getId()) {
            case R.id.iv_close:
                if (mDismissListener != null) {
                    mDismissListener.onClose();
                }
                break;
            case R.id.tv_agree:
                if (mDismissListener != null) {
                    mDismissListener.onAgree();
                }
                break;
        }
    }

    public void setDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Neither callback dismisses the dialog, so whoever implements them must call dismiss.
     */
    public interface OnDismissListener {
        void onAgree();

        void onClose();
    }
}
