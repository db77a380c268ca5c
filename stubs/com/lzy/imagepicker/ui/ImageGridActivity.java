// Stand-in for the image picker library's grid screen (no registry serves it): lists the device's
// images from the media store, lets the user tick up to the picker's limit, and answers
// "extra_result_items" (the paths) and "isOrigin" with result code 1004.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lzy.imagepicker.ImagePicker;

import java.util.ArrayList;

public class ImageGridActivity extends Activity {

    public static final int RESULT_CODE_ITEMS = 1004;

    private final ArrayList<String> images = new ArrayList<String>();
    private ListView listView;
    private CheckBox originBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The plain list shows only file paths and never a camera entry, whatever setShowCamera
        // holds, unlike the library's grid of thumbnails, which adds a camera cell when showCamera
        // is on.
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, images));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > ImagePicker.getInstance().getSelectLimit()) {
                    listView.setItemChecked(position, false);
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        originBox = new CheckBox(this);
        originBox.setText("原图");
        root.addView(originBox);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    public ListView getListView() {
        return listView;
    }

    private void finishWithSelection() {
        ArrayList<String> selected = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked.get(i)) {
                selected.add(images.get(i));
            }
        }
        Intent data = new Intent();
        // Only the chosen paths go back, as Strings, in this stub, unlike the picker library,
        // which returns ImageItem objects as a Serializable list under this key.
        data.putStringArrayListExtra("extra_result_items", selected);
        data.putExtra("isOrigin", originBox.isChecked());
        setResult(RESULT_CODE_ITEMS, data);
        finish();
    }
}
