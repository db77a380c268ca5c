/*
 * Full-screen activity that acts as its own HydraContainer. It reads the "url" string and "config"
 * Parcelable extras from its intent, builds a Hydra from them, and adds Hydra's view to a frame
 * that fills the window.
 */
package com.iflytek.hydra.framework;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * 萝卜基础WebActivity
 */
public class HydraWebActivity extends Activity implements HydraContainer {

    protected Hydra mHydra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HydraLog.d("HydraWebActivity onCreate start...");
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String url = getIntent().getStringExtra("url");
        HydraConfig config = getIntent().getParcelableExtra("config");
        mHydra = new Hydra(this, url, config);

        FrameLayout webContainer = new FrameLayout(this);
        // Lets the frame pad itself for system bars, and its LayoutTransition animates child views
        // as they are added or removed.
        webContainer.setFitsSystemWindows(true);
        LayoutTransition layoutTransition = new LayoutTransition();
        webContainer.setLayoutTransition(layoutTransition);

        setContentView(webContainer);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webContainer.addView(mHydra.getView(), params);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
