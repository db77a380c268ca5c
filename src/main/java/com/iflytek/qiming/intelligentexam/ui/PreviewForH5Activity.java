/*
 * Shows a full-screen pager of images with a "position/total" label that follows the current page.
 * openActivity puts the list and start index into the intent. onCreate reads them back, finishes
 * at once on a null or empty list, and clamps the index before jumping to it. Each page is a new
 * ImageView loaded through ImageUtil.displayImage and removed when the pager drops it.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.utils.ImageUtil;
import com.iflytek.qiming.intelligentexam.widget.imageselector.entry.Image;

import java.util.ArrayList;

/**
 * 图片预览（H5调用）: pages through the given images (local paths or web addresses) starting at
 * the given index; a tap on an image closes the page.
 */
public class PreviewForH5Activity extends AppCompatActivity {
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_INDEX = "index";
    private ArrayList<Image> mImages;
    private TextView tvIndicator;

    public static void openActivity(Activity activity, ArrayList<Image> images, int index) {
        Intent intent = new Intent(activity, PreviewForH5Activity.class);
        // The list travels as a Serializable extra, so every Image in it must serialize.
        intent.putExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_INDEX, index);
        activity.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImages = (ArrayList<Image>) getIntent().getSerializableExtra(EXTRA_IMAGES);
        // 没有可预览的图片（如H5参数有误）时直接关闭
        if (mImages == null || mImages.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_preview_h5);
        tvIndicator = (TextView) findViewById(R.id.tv_indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.vp_preview);
        pager.setAdapter(new PreviewAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // Clamps to 0..size-1: index 7 with 3 images shows the third, and -2 shows the first.
        int index = Math.max(0, Math.min(mImages.size() - 1, getIntent().getIntExtra(EXTRA_INDEX, 0)));
        pager.setCurrentItem(index, false);
        // At index 0 the page does not change, so no selection event arrives; this direct call
        // sets the label for that case.
        showIndicator(index);
    }

    private void showIndicator(int position) {
        // One-based, so position 1 of five images reads "2/5".
        tvIndicator.setText((position + 1) + "/" + mImages.size());
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ImageUtil.displayImage(view, mImages.get(position).getPath());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the ImageView created in instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
