/*
 * Lets the user pick images from the device's media store: a background thread queries all images
 * sorted by date added, newest first, and the main thread adds them to a grid. Taps go through
 * onImageClick. In single mode it answers at once with the tapped path; in multiple mode it
 * toggles the path in mSelected, bounded by the maximum count. The confirm label and the grid's
 * select marks are redrawn from mSelected after each tap, and answer returns the chosen paths and
 * finishes the page.
 */
package com.iflytek.qiming.intelligentexam.widget.imageselector;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.utils.ImageUtil;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;
import com.iflytek.qiming.intelligentexam.widget.imageselector.constant.Constants;
import com.iflytek.qiming.intelligentexam.widget.imageselector.entry.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择页: lists the device's images, newest first. Single mode answers with the tapped image;
 * multiple mode toggles up to {@link Constants#MAX_SELECT_COUNT} images and answers on confirm.
 * The answer is RESULT_OK with the paths as the string list extra {@link #SELECT_RESULT}.
 */
public class ImageSelectorActivity extends AppCompatActivity {
    public static final String SELECT_RESULT = "select_result";
    private final List<Image> mImages = new ArrayList<>();
    /**
     * Selected paths in tap order; a path appears at most once, since a tap on a selected image
     * removes it.
     */
    private final ArrayList<String> mSelected = new ArrayList<>();
    private boolean isSingle;
    private int mMaxCount;
    private TextView tvConfirm;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        isSingle = getIntent().getBooleanExtra(Constants.IS_SINGLE, false);
        // 0 or less: no limit
        mMaxCount = getIntent().getIntExtra(Constants.MAX_SELECT_COUNT, 0);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        // Single mode answers on the tap itself, so it needs no confirm button.
        tvConfirm.setVisibility(isSingle ? View.GONE : View.VISIBLE);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection does nothing, so a confirmed answer carries at least one
                // path.
                if (!mSelected.isEmpty()) {
                    answer(mSelected);
                }
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView grid = (GridView) findViewById(R.id.gv_images);
        mAdapter = new ImageAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onImageClick(mImages.get(position).getPath());
            }
        });
        // Sets the label to zero selected before any image is loaded.
        updateConfirm();
        loadImages();
    }

    private void onImageClick(String path) {
        if (isSingle) {
            ArrayList<String> one = new ArrayList<>();
            one.add(path);
            answer(one);
        } else if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mMaxCount > 0 && mSelected.size() >= mMaxCount) {
            ToastUtils.showShort("最多只能选择" + mMaxCount + "张图片");
        } else {
            mSelected.add(path);
        }
        updateConfirm();
        // Redraws the grid so each cell's select mark follows mSelected.
        mAdapter.notifyDataSetChanged();
    }

    private void updateConfirm() {
        tvConfirm.setEnabled(!mSelected.isEmpty());
        // For example, two chosen with a limit of 9 reads "确定(2/9)", and with no limit "确定(2)".
        tvConfirm.setText(mMaxCount > 0 ? "确定(" + mSelected.size() + "/" + mMaxCount + ")" : "确定(" + mSelected.size() + ")");
    }

    private void answer(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECT_RESULT, paths));
        finish();
    }

    /**
     * Reads the media store off the UI thread, then fills the grid.
     */
    private void loadImages() {
        // mImages and the adapter are touched only on the main thread; the worker thread only
        // builds a local list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Image> images = queryImages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null, not an empty list, signals a SecurityException from the query; a
                        // device with no images just leaves the grid empty.
                        if (images == null) {
                            ToastUtils.showShort("没有读取相册的权限");
                        } else {
                            mImages.addAll(images);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The device's images, newest first; null without permission to read them.
     */
    private List<Image> queryImages() {
        List<Image> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DISPLAY_NAME};
        // try-with-resources closes the cursor even when reading fails.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // The query may return null; the loop then adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                // Column indices follow the projection: path, date added, display name.
                images.add(new Image(cursor.getString(0), cursor.getLong(1), cursor.getString(2)));
            }
        } catch (SecurityException e) {
            return null;
        }
        return images;
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; the image and the mark are both set below, so nothing
            // from an earlier image stays.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_selector, parent, false);
            }
            String path = mImages.get(position).getPath();
            ImageUtil.displayImage((ImageView) convertView.findViewById(R.id.iv_image), path);
            ((ImageView) convertView.findViewById(R.id.iv_select)).setImageResource(mSelected.contains(path)
                    ? R.mipmap.ic_image_select : R.mipmap.ic_image_unselect);
            // Single mode hides the select mark, since nothing stays selected there.
            convertView.findViewById(R.id.iv_select).setVisibility(isSingle ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
