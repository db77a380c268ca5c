/*
 * Shows a download screen for the URLs passed in the launching intent. It builds one
 * FileDownloader per distinct URL, hands each to the shared DownLoaderManger, and keeps several
 * URL-keyed maps that decide which rows the in-progress and finished tabs show. Progress and state
 * changes arrive through mDownloadTaskCallback, which moves entries between those maps by status
 * code, lets status-1 updates through at most once per second, and refreshes the list and counter
 * text. Buttons, row clicks and dialogs act on the URLs in mSelectedTasks or on a single row by
 * calling the manager. Before the screen goes away, tasks whose FileInfo status is 1 are saved
 * with status 5, so a later launch can continue them.
 */
package com.iflytek.plugin.download.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.logger.UnicLog;
import com.iflytek.plugin.download.R;
import com.iflytek.plugin.download.downloader.FileDownloader;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.iflytek.plugin.download.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 下载任务列表页面
 */
public class DownTaskActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnButtonClickListener {
    private final static String TAG = DownTaskActivity.class.getSimpleName();
    private DownLoaderManger mDownLoaderManger;
    /**
     * URLs counted as running. Its size is the numerator of the "正在下载：x/y" counter, and pause,
     * start, cancel and callback paths add or remove URLs here.
     */
    private ArrayList<String> mDownLoadList;
    /**
     * Every task still on the in-progress side, keyed by URL in insertion order. Its size is the
     * counter's denominator, and it caps how many rows the callback may add to responseList.
     */
    private Map<String, FileDownloader> mDownloadTaskList;
    /**
     * Rows of the finished tab. The callback adds entries for statuses 2 and 3, and cancels on
     * that tab remove them.
     */
    private Map<String, DownloadResponse> mHasDownloadTaskList;
    /**
     * Subset of the finished rows whose callback status was 3. It is only used, together with
     * mHasDownloadTaskList, to choose the finished tab's counter label.
     */
    private Map<String, DownloadResponse> mErrorTaskList;
    /**
     * The adapter is bound to this map. It starts empty and is filled by the callback as each task
     * first reports.
     */
    private Map<String, DownloadResponse> responseList;
    /** 存储当前被选中的entity */
    private Map<String, DownloadResponse> mSelectedTasks;

    private DbHelper helper;

    private LinearLayout ll_control;
    private RelativeLayout layout_control;
    private ImageView btn_all_select;
    private TextView tv_hasdown;
    private Button btn_start;
    private Button btn_pause;
    private Button btn_cancel;
    private Button tab_download;
    private Button tab_finished;
    private View tabview_finished, tabview_download;

    private ListView mListView;
    private Context mContext;
    private ArrayList<String> urllist;
    private String mDownloadDir;
    private DownloadAdapter mDownloadAdapter;
    /**
     * True while the finished tab is shown. Every click, dialog and callback path reads it to pick
     * which map it works on and redraws.
     */
    private boolean isInComplete = false;
    /**
     * Read once from the intent and passed unchanged to addTask for every task.
     */
    private boolean overrideFile = false;
    /** 最小的回调间隔时间 ms */
    private static final long MIN_CALLBACK_INTERVAL = 1000;
    /** 上次刷新界面的时间 */
    private long mLastSendTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downtask);
        mContext = this;
        // initData must run first: initView reads mDownLoadList and mDownloadTaskList for the
        // first counter text and binds the adapter to responseList.
        initData();
        initView();
    }

    /**
     * Turns the intent extras into tasks. mDownloadTaskCallback is a field initializer, so it is
     * already set when this runs from onCreate. If either extra is missing, the method only shows
     * a toast, every map stays empty, and the screen is still built with a "0/0" counter.
     */
    private void initData() {
        helper = DbHelper.getInstance();
        mDownLoaderManger = DownLoaderManger.getInstance();

        mDownloadTaskList = new LinkedHashMap<>();
        mHasDownloadTaskList = new LinkedHashMap<>();
        mErrorTaskList = new HashMap<>();
        //responseList为需要展示的下载列表数据
        responseList = new LinkedHashMap<>();
        //保存正在下载的url
        mDownLoadList = new ArrayList<>();
        //保存选中的数据
        mSelectedTasks = new LinkedHashMap<>();

        Intent intent = getIntent();
        urllist = intent.getStringArrayListExtra("urllist");
        mDownloadDir = intent.getStringExtra("mDownloadDir");
        overrideFile = intent.getBooleanExtra("overrideFile", false);
        if (urllist != null && mDownloadDir != null) {
            for (String url : urllist) {
                // Skips a URL that repeats in the list, so each URL gets exactly one downloader
                // and one counter slot.
                if (!mDownloadTaskList.containsKey(url)) {
                    //数据库中存在状态为5且已下载部分的记录时,沿用该记录继续下载
                    FileDownloader fileDownloader;

                    // A stored record is reused only when its status is 5 and some bytes are
                    // finished. That is the state onSaveInstanceState and onDestroy write for
                    // tasks left at status 1. Any other stored record, or no record, gets a fresh
                    // FileInfo for the same URL.
                    if (helper.isUrlExist(url)) {
                        FileInfo fileInfo = helper.queryData(url);
                        if (fileInfo.getStatus() == 5 && fileInfo.getFinished() > 0) {
                            // The stored record's directory is overwritten with the one from this
                            // launch before the downloader is built.
                            fileInfo.setDownloadDir(mDownloadDir);
                            fileDownloader = new FileDownloader(fileInfo, mDownloadTaskCallback);
                            mDownLoaderManger.addTask(fileDownloader, overrideFile);
                            mDownloadTaskList.put(url, fileDownloader);
                        } else {
                            fileDownloader = new FileDownloader(new FileInfo(url, mDownloadDir), mDownloadTaskCallback);
                            mDownLoaderManger.addTask(fileDownloader, overrideFile);
                            mDownloadTaskList.put(url, fileDownloader);
                        }
                    } else {
                        fileDownloader = new FileDownloader(new FileInfo(url, mDownloadDir), mDownloadTaskCallback);
                        mDownLoaderManger.addTask(fileDownloader, overrideFile);
                        mDownloadTaskList.put(url, fileDownloader);
                    }
                    // Every added URL is counted as running at once. With three distinct URLs the
                    // first counter reads "正在下载：3/3".
                    mDownLoadList.add(url);
                }

            }
        } else {
            Toast.makeText(mContext, "下载链接或地址为空", Toast.LENGTH_LONG).show();
        }
    }

    private void initView() {
        ll_control = (LinearLayout) findViewById(R.id.ll_control);
        layout_control = (RelativeLayout) findViewById(R.id.layout_control);
        btn_all_select = (ImageView) findViewById(R.id.btn_all_select);
        tv_hasdown = (TextView) findViewById(R.id.tv_hasdown);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_pause = (Button) findViewById(R.id.btn_pause);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        tab_download = (Button) findViewById(R.id.tab_download);
        tab_finished = (Button) findViewById(R.id.tab_finished);
        tabview_finished = findViewById(R.id.tabview_finished);
        tabview_download = findViewById(R.id.tabview_download);
        // Starts with the in-progress tab's colors; the tab_download and tab_finished branches of
        // onClick swap the two colors.
        tabview_download.setBackgroundColor(mContext.getResources().getColor(R.color.tabview_finished));
        //初始化显示当前正在下载的任务总数
        tv_hasdown.setText("正在下载：" + mDownLoadList.size() + "/" + mDownloadTaskList.size());
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // responseList is still empty here, so the list stays blank until the callback puts in the
        // first rows.
        mDownloadAdapter = new DownloadAdapter(responseList, mContext);
        mDownloadAdapter.setOnButtonClickListener(this);
        mListView.setAdapter(mDownloadAdapter);

        btn_all_select.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        btn_pause.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        tab_download.setOnClickListener(this);
        tab_finished.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The pause and start branches change task state and mDownLoadList but redraw nothing. The
        // counter catches up on the next processed callback or tab switch.
        int id = view.getId();
        if (id == R.id.btn_pause) {
            if (mSelectedTasks.isEmpty()) {
                Toast.makeText(this, "请选择下载任务", Toast.LENGTH_SHORT).show();
                return;
            }
            for (String key : mSelectedTasks.keySet()) {
                // A selected URL is paused only if it is counted as running and its downloader
                // reports status 1. Selected rows that are not running are skipped silently.
                if (mDownLoadList.contains(key)) {
                    FileDownloader fileDownloader = mDownloadTaskList.get(key);
                    if (fileDownloader.getDownloadStatus() == 1) {
                        mDownLoaderManger.pauseDownloadTask(key);
                        mDownLoadList.remove(key);
                    }
                }
            }

        } else if (id == R.id.btn_start) {
            if (mSelectedTasks.isEmpty()) {
                Toast.makeText(this, "请选择下载任务", Toast.LENGTH_SHORT).show();
                return;
            }
            for (String key : mSelectedTasks.keySet()) {
                // Resumes every selected task still on the in-progress side whose downloader is
                // not at status 1. Finished-tab entries are absent from mDownloadTaskList and are
                // skipped.
                if (mDownloadTaskList.containsKey(key)) {
                    FileDownloader fileDownloader = mDownloadTaskList.get(key);
                    if (fileDownloader.getDownloadStatus() != 1) {
                        mDownLoaderManger.resumeDownloadTask(key);
                        mDownLoadList.add(key);
                    }
                }
            }

        } else if (id == R.id.btn_cancel) {
            delete();

        } else if (id == R.id.tab_download) {
            //显示正在下载的TAB
            if (responseList.size() > 0) {
                // The control bar is shown only when there are rows. Start and pause are made
                // visible again because the finished tab hides them.
                layout_control.setVisibility(View.VISIBLE);
                btn_start.setVisibility(View.VISIBLE);
                btn_pause.setVisibility(View.VISIBLE);
            } else {
                layout_control.setVisibility(View.GONE);
            }
            btn_cancel.setText("取消");
            tv_hasdown.setText("正在下载：" + mDownLoadList.size() + "/" + mDownloadTaskList.size());
            mDownloadAdapter.updateDatas(responseList);
            tabview_finished.setBackgroundColor(mContext.getResources().getColor(R.color.tabview_download));
            tabview_download.setBackgroundColor(mContext.getResources().getColor(R.color.tabview_finished));
            isInComplete = false;
            // Switching tabs drops the whole selection, so start, pause and cancel never act on
            // rows of the tab that was left.
            mSelectedTasks.clear();
            btn_all_select.setSelected(false);
            setAllSelected(responseList, false);

        } else if (id == R.id.tab_finished) {
            //显示已经下载或下载失败的TAB
            mSelectedTasks.clear();
            btn_all_select.setSelected(false);
            setAllSelected(mHasDownloadTaskList, false);
            isInComplete = true;
            if (mHasDownloadTaskList.size() <= 0) {
                layout_control.setVisibility(View.GONE);
            } else {
                layout_control.setVisibility(View.VISIBLE);
                btn_start.setVisibility(View.GONE);
                btn_pause.setVisibility(View.GONE);
                btn_cancel.setText("删除");
            }
            // Label rule, also used in the callback: with 1 error out of 3 finished it shows
            // "下载成功：2/3"; with 3 of 3 it shows "下载失败：3"; with no errors it shows "下载完成：3".
            int size = mErrorTaskList.size();
            int sizetotal = mHasDownloadTaskList.size();
            if (size > 0 && sizetotal > size) {
                tv_hasdown.setText("下载成功：" + (sizetotal - size) + "/" + sizetotal);
            } else if (size > 0 && sizetotal == size) {
                tv_hasdown.setText("下载失败：" + size);
            } else {
                tv_hasdown.setText("下载完成：" + sizetotal);
            }

            mDownloadAdapter.updateDatas(mHasDownloadTaskList);
            tabview_finished.setBackgroundColor(mContext.getResources().getColor(R.color.tabview_finished));
            tabview_download.setBackgroundColor(mContext.getResources().getColor(R.color.tabview_download));
        } else if (id == R.id.btn_all_select) {
            // 全选
            if (btn_all_select.isSelected()) {
                btn_all_select.setSelected(false);
                mSelectedTasks.clear();
                //判断当前是否在完成列表
                if (isInComplete) {
                    setAllSelected(mHasDownloadTaskList, false);
                } else {
                    setAllSelected(responseList, false);
                }

            } else {
                btn_all_select.setSelected(true);
                if (isInComplete) {
                    mSelectedTasks.putAll(mHasDownloadTaskList);
                    setAllSelected(mHasDownloadTaskList, true);
                } else {
                    mSelectedTasks.putAll(responseList);
                    setAllSelected(responseList, true);
                }

            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long rowId) {
        String title;
        String message;
        if (isInComplete) {
            title = "删除";
            message = "即将删除当前任务";
        } else {
            title = "取消";
            message = "即将取消当前任务";
        }
        // The item is looked up when the dialog opens, so a row that finishes meanwhile does not
        // shift the choice to another task.
        final String cancel_id = (mDownloadAdapter.getItem(position)).getUrl();
        View v = LayoutInflater.from(mContext).inflate(R.layout.checkboxlayout, null);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.ck_delete);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (checkBox.isChecked()) {
                            // On the finished tab the row is only dropped from
                            // mHasDownloadTaskList. On the in-progress tab it leaves all three
                            // in-progress collections, so the counter's numerator and denominator
                            // stay consistent.
                            if (isInComplete) {
                                mDownLoaderManger.cancelDownloadTask(cancel_id, true);
                                mHasDownloadTaskList.remove(cancel_id);
                                mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                            } else {
                                mDownLoaderManger.cancelDownloadTask(cancel_id, true);
                                mDownloadTaskList.remove(cancel_id);
                                responseList.remove(cancel_id);
                                mDownLoadList.remove(cancel_id);
                                mDownloadAdapter.updateDatas(responseList);
                            }

                        } else {
                            if (isInComplete) {
                                mDownLoaderManger.cancelDownloadTask(cancel_id, false);
                                mHasDownloadTaskList.remove(cancel_id);
                                mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                            } else {
                                mDownLoaderManger.cancelDownloadTask(cancel_id, false);
                                mDownloadTaskList.remove(cancel_id);
                                responseList.remove(cancel_id);
                                mDownLoadList.remove(cancel_id);
                                mDownloadAdapter.updateDatas(responseList);
                            }
                        }
                        dialogInterface.dismiss();
                    }
                }).create();
        dialog.show();
        // Returns false, so the long click is not marked as consumed.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        DownloadResponse entity = (DownloadResponse) adapterView.getItemAtPosition(position);
        String key = entity.getUrl();
        if (mSelectedTasks.containsKey(key)) {
            mSelectedTasks.remove(key);
            entity.setSelected(false);
            if (isInComplete) {
                mDownloadAdapter.updateDatas(mHasDownloadTaskList);
            } else {
                mDownloadAdapter.updateDatas(responseList);
            }
            // Deselecting any row always clears the select-all button.
            btn_all_select.setSelected(false);

        } else {
            mSelectedTasks.put(key, entity);
            entity.setSelected(true);
            if (isInComplete) {
                mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                // After a row is selected, the select-all button turns on only when every row of
                // the current tab is selected, as checked by getAllSelected.
                if (getAllSelected(mHasDownloadTaskList)) {
                    btn_all_select.setSelected(true);
                }
            } else {
                mDownloadAdapter.updateDatas(responseList);
                if (getAllSelected(responseList)) {
                    btn_all_select.setSelected(true);
                }
            }
        }
    }


    @Override
    public void onItemStartClick(int position) {
        DownloadResponse entity = mDownloadAdapter.getItem(position);
        String startID = entity.getUrl();
        // The manager is asked to resume only when its state for this URL is 5. The URL is added
        // to mDownLoadList in every case, once.
        if (mDownLoaderManger.getCurrentState(startID) == 5) {
            mDownLoaderManger.resumeDownloadTask(startID);
        }
        if (!mDownLoadList.contains(startID)) {
            mDownLoadList.add(startID);
        }
    }

    @Override
    public void onItemPauseClick(int position) {
        DownloadResponse entity = mDownloadAdapter.getItem(position);
        String pauseID = entity.getUrl();
        if (mDownLoaderManger.getCurrentState(pauseID) == 1) {
            mDownLoaderManger.pauseDownloadTask(pauseID);
        }
        mDownLoadList.remove(pauseID);
    }

    @Override
    public void onItemCancelClick(final int position) {
        String title;
        String message;

        if (isInComplete) {
            title = "删除";
            message = "即将删除当前任务";
        } else {
            title = "取消";
            message = "即将取消当前任务";
        }
        // The item is looked up when the dialog opens, as in onItemLongClick.
        final String cancel_id = mDownloadAdapter.getItem(position).getUrl();
        // Same dialog as onItemLongClick, but inflated with the activity itself as context;
        // mContext holds the same object.
        View v = LayoutInflater.from(this).inflate(R.layout.checkboxlayout, null);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.ck_delete);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Both branches update the map and the view of the tab shown.
                        mDownLoaderManger.cancelDownloadTask(cancel_id, checkBox.isChecked());
                        if (isInComplete) {
                            mHasDownloadTaskList.remove(cancel_id);
                            mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                        } else {
                            mDownloadTaskList.remove(cancel_id);
                            responseList.remove(cancel_id);
                            mDownLoadList.remove(cancel_id);
                            mDownloadAdapter.updateDatas(responseList);
                        }
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (String url : mDownloadTaskList.keySet()) {
            FileDownloader fileDownloader = mDownloadTaskList.get(url);
            FileInfo fileInfo = fileDownloader.getInfo();
            if (fileInfo.getStatus() == 1) {
                fileInfo.setStatus(5);
                helper.updateData(fileInfo);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled here; repeated events and other keys
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // The confirm dialog appears only while tasks remain and the in-progress tab is shown.
            // Its positive button calls finish(); its negative one keeps the screen.
            if (mDownloadTaskList.size() > 0 && !isInComplete) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("确认是否退出？退出将会暂停所有正在进行中的下载任务")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
                // Consumed, so the activity is finished only by the dialog's positive button.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnicLog.i(TAG, "onDestroy调用");
        //释放内存之前将正在下载的任务状态置为5并保存到数据库
        for (String key : mDownloadTaskList.keySet()) {
            FileDownloader fileDownloader = mDownloadTaskList.get(key);
            FileInfo fileInfo = fileDownloader.getInfo();
            if (fileInfo.getStatus() == 1) {
                fileInfo.setStatus(5);
                helper.updateData(fileInfo);
            }
        }
        mDownLoaderManger.destory();
        // Empties all the maps after the manager call, so callbacks that come afterwards find no
        // rows to move.
        mDownloadTaskList.clear();
        mHasDownloadTaskList.clear();
        mErrorTaskList.clear();
        responseList.clear();
        mSelectedTasks.clear();
        mDownLoadList.clear();
    }

    /**
     * Cancels every selected task after confirmation, using the checkbox value as the flag for
     * cancelDownloadTasks. The maps backing the rows are not changed here; only the callback's
     * status-4 branch removes rows from them.
     */
    private void delete() {
        String title;
        String message;

        if (isInComplete) {
            title = "删除";
            message = "即将删除当前任务";
        } else {
            title = "取消";
            message = "即将取消当前任务";
        }
        // Takes a copy of the selected keys when the dialog opens, so selection changes made
        // before the button is pressed do not change what gets cancelled.
        final List<String> idList = new ArrayList<>();
        for (String key : mSelectedTasks.keySet()
        ) {
            idList.add(key);
        }
        if (idList.size() > 0) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.checkboxlayout, null);
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.ck_delete);
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(title)
                    .setMessage(message)
                    .setView(v)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkBox.isChecked()) {
                                if (isInComplete) {
                                    mDownLoaderManger.cancelDownloadTasks(idList, true);
                                } else {
                                    mDownLoaderManger.cancelDownloadTasks(idList, true);
                                }
                            } else {
                                if (isInComplete) {
                                    mDownLoaderManger.cancelDownloadTasks(idList, false);
                                } else {
                                    mDownLoaderManger.cancelDownloadTasks(idList, false);
                                }
                            }
                            dialog.dismiss();
                            // Only the copied keys are dropped from the selection, and the
                            // select-all button is reset, before the current tab is redrawn.
                            for (int i = 0; i < idList.size(); i++) {
                                mSelectedTasks.remove(idList.get(i));
                            }
                            btn_all_select.setSelected(false);
                            if (isInComplete) {
                                mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                            } else {
                                mDownloadAdapter.updateDatas(responseList);
                            }


                        }
                    }).create();
            dialog.show();
        } else {
            String hint;
            if (isInComplete) {
                hint = "请选择要删除的任务";
            } else {
                hint = "请选中要取消的任务";
            }
            Toast.makeText(mContext, hint, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取全选状态
     *
     * @return 所有条目都被选中时返回true
     */
    private boolean getAllSelected(Map<String, DownloadResponse> responseList) {
        DownloadResponse entity;
        Iterator<Entry<String, DownloadResponse>> iter = responseList.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, DownloadResponse> en = iter.next();
            entity = en.getValue();
            if (!entity.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets every entity in the map to the flag and then redraws the adapter with that same map.
     * Callers pass the map of the tab that should be shown.
     */
    private void setAllSelected(Map<String, DownloadResponse> responseList, boolean flag) {
        DownloadResponse entity;
        Iterator<Entry<String, DownloadResponse>> iter = responseList.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, DownloadResponse> en = iter.next();
            entity = en.getValue();
            entity.setSelected(flag);
        }
        mDownloadAdapter.updateDatas(responseList);
    }


    /**
     * 下载回调接口
     */
    private DownloadTaskCallback mDownloadTaskCallback = new DownloadTaskCallback() {

        @Override
        public void callback(final DownloadResponse entity) {
            // A row is added the first time a URL reports, and only while responseList has fewer
            // rows than there are tasks. For example, with three tasks and three rows, cancelling
            // one leaves two and two; a late report for the cancelled URL then fails "2 < 2" and
            // is not added back.
            if (entity != null && !responseList.containsKey(entity.getUrl()) && responseList.size() < mDownloadTaskList.size()) {
                responseList.put(entity.getUrl(), entity);
            }
            long currentTime = System.currentTimeMillis();
            long interval = currentTime - mLastSendTime;
            int status = entity.getStatus();
            String key = entity.getUrl();
            //下载进度回调按最小间隔节流，其余状态立即处理
            if (interval >= MIN_CALLBACK_INTERVAL || status != 1) {
                // Status 2 moves the task from every in-progress collection to the finished tab
                // and shows a "下载完成" toast with the file name.
                if (status == 2) {
                    mHasDownloadTaskList.put(key, entity);
                    mDownloadTaskList.remove(key);
                    responseList.remove(key);
                    mDownLoadList.remove(key);
                    Toast.makeText(mContext, entity.getFileName() + "下载完成", Toast.LENGTH_SHORT).show();
                } else if (status == 4) {
                    if (isInComplete) {
                        mHasDownloadTaskList.remove(key);
                        if (mErrorTaskList.containsKey(key)) {
                            mErrorTaskList.remove(key);
                        }
                        mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                    } else {
                        mDownloadTaskList.remove(key);
                        responseList.remove(key);
                        mDownLoadList.remove(key);
                        mDownloadAdapter.updateDatas(responseList);
                    }
                    if (mSelectedTasks.containsKey(key)) {
                        mSelectedTasks.remove(key);
                    }
                } else if (status == 3) {
                    mHasDownloadTaskList.put(key, entity);
                    mErrorTaskList.put(key, entity);
                    mDownloadTaskList.remove(key);
                    responseList.remove(key);
                    mDownLoadList.remove(key);
                }


                // After the status handling, only the visible tab is redrawn. On the finished tab,
                // start and pause stay hidden and the bar shows only when finished rows exist.
                if (isInComplete) {
                    mDownloadAdapter.updateDatas(mHasDownloadTaskList);
                    int errorCount = mErrorTaskList.size();//错误下载数
                    int totalCount = mHasDownloadTaskList.size();//下载总数
                    if (errorCount > 0 && totalCount > errorCount) {
                        tv_hasdown.setText("下载成功：" + (totalCount - errorCount) + "/" + totalCount);
                    } else if (errorCount > 0 && totalCount == errorCount) {
                        tv_hasdown.setText("下载失败：" + errorCount);
                    } else {
                        tv_hasdown.setText("下载完成：" + totalCount);
                    }
                    if (mHasDownloadTaskList.size() > 0) {
                        layout_control.setVisibility(View.VISIBLE);
                        btn_start.setVisibility(View.GONE);
                        btn_pause.setVisibility(View.GONE);

                    } else {
                        layout_control.setVisibility(View.GONE);
                    }
                } else {
                    if (responseList.size() > 0) {
                        layout_control.setVisibility(View.VISIBLE);
                    } else {
                        layout_control.setVisibility(View.GONE);
                    }
                    mDownloadAdapter.updateDatas(responseList);
                    // The in-progress counter is rebuilt from the current sizes. For example,
                    // after one of three tasks reports status 2, it reads "正在下载：2/2".
                    tv_hasdown.setText("正在下载：" + mDownLoadList.size() + "/" + mDownloadTaskList.size());
                }
                // Updated only after a report is processed, so throttled reports do not push back
                // the next allowed status-1 refresh.
                mLastSendTime = currentTime;
            }
        }
    };
}
