/*
 * Single shared registry of downloads keyed by URL, linking three stores: the FileDownloader for
 * each URL, the Future returned by the thread pool, and the FileInfo records kept both in a map
 * and through DbHelper. addTask saves or loads the record, registers the downloader and submits it
 * to the pool. Pausing marks status 5, writes that to the database and cancels the Future but
 * keeps the downloader, so a resume can submit it again. Cancelling removes the URL from every map
 * and from the database, and destory tears everything down so the next getInstance builds a fresh
 * manager.
 */
package com.iflytek.plugin.download.manager;

import com.iflytek.logger.UnicLog;
import com.iflytek.plugin.download.config.Config;
import com.iflytek.plugin.download.downloader.FileDownloader;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.storage.DbHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownLoaderManger {
    /**
     * volatile is required by the double-checked locking in getInstance, so other threads never
     * see a half-built instance.
     */
    private static volatile DownLoaderManger manger;
    /**
     * FileInfo cache by URL; addTask fills it and cancelDownloadTask removes entries.
     */
    private Map<String,FileInfo> dowmloadinfomap = new HashMap<>();

    public Map<String, FileInfo> getDowmloadinfomap() {
        return dowmloadinfomap;
    }

    private DbHelper helper;
    private ExecutorService mExecutor;
    private Map<String,FileDownloader> mCurrentTaskList;
    /**
     * Future per URL from submitTask; a pause cancels it but keeps the entry, while a cancel
     * removes it.
     */
    private Map<String,Future> mFutureTaskList;

    private DownLoaderManger(){
        helper = DbHelper.getInstance();
        // Config.getMaxChannel sets the pool size and so caps how many downloads run at once;
        // further submissions wait in the pool's queue.
        mExecutor = Executors.newFixedThreadPool(Config.getMaxChannel());
        /**
         * 下载任务的容器
         */
        mCurrentTaskList = new LinkedHashMap<>();
        mFutureTaskList = new HashMap<>();
    }

    /**
     * 获取DownLoaderManger 的单例
     * @return 单例
     */
    public static DownLoaderManger getInstance(){
        if(manger == null){
            synchronized (DownLoaderManger.class){
                if(manger == null){
                    manger = new DownLoaderManger();
                }
            }
        }
        return manger;
    }

    /**
     * 获取url对应任务的状态
     * @param url 查询的任务url
     * @return 任务状态码，任务不存在时为-1
     */
    public int getCurrentState(String url){
        FileDownloader fileDownloader = mCurrentTaskList.get(url);
        return fileDownloader == null ? -1 : fileDownloader.getDownloadStatus();
    }

    /**
     * 给url 对应提交任务
     * @param url url
     * @param task 任务
     */
    public void submitTask(String url,FileDownloader task){
        // A pool shut down by destory would reject submit, so a new one is built first.
        if(mExecutor.isShutdown()){
            mExecutor = Executors.newFixedThreadPool(Config.getMaxChannel());
        }
        // Cancels an earlier run for the same URL, interrupting it if it is running, before its
        // Future is replaced below.
        if(mFutureTaskList.containsKey(url)){
            mFutureTaskList.get(url).cancel(true);
        }
        mFutureTaskList.put(url,mExecutor.submit(task));
    }

    /**
     * 增加任务
     *
     * @param downloader         the {@linkplain FileDownloader}
     * @param overrideFile 如果任务之前已经存在，是否覆盖掉
     */
    public void addTask(FileDownloader downloader, boolean overrideFile){
        //任务为null或正在下载时直接返回
        if (downloader == null ||downloader.isDownloading()){
            return ;
        }
        //设置下载状态为连接中
        downloader.setDownloadStatus(0);
        downloader.getInfo().setStatus(0);
        //设置是否覆盖下载文件
        if (overrideFile){
            downloader.setOverrideFile(true);
        }

        FileInfo info = downloader.getInfo();
        // A new record is inserted and cached. An existing one is reloaded from the database but
        // cached only if the URL is absent, so an entry already cached is kept.
        if (!helper.isExist(info)) {
            helper.insertData(info);
            dowmloadinfomap.put(info.getUrl(), info);
        } else {
            FileInfo fileInfo = helper.queryData(info.getUrl());
            if(!dowmloadinfomap.containsKey(info.getUrl())){
                dowmloadinfomap.put(info.getUrl(), fileInfo);
            }
        }

        //记录任务
        mCurrentTaskList.put(info.getUrl(), downloader);
        submitTask(info.getUrl(), downloader);
    }

    /**
     * 增加任务
     * @param downloader the {@linkplain FileDownloader}
     */
    public void addTask(FileDownloader downloader){
        addTask(downloader, false);
    }

    /**
     * 获取所有任务
     * @return 任务
     */
    public Map<String, FileDownloader> getTasks(){
        // Returns the live map rather than a copy, so a caller iterating it while a cancel removes
        // entries gets a ConcurrentModificationException.
        return mCurrentTaskList;
    }

    /**
     * 判断对应URL是否存在
     * @param url url
     * @return true:存在 反之不存在
     */
    public boolean isExist(String url){
        return mCurrentTaskList.containsKey(url);
    }

    /**
     * 取消指定任务
     * @param url 指定任务的url
     */
    public void cancelDownloadTask(String url){
        cancelDownloadTask(url, true);
    }


    /**
     * 清理指定URL的任务
     * @param urls
     * @param isDeletefile true:删除文件  反之不删除
     */
    public void cancelDownloadTasks(List<String> urls, boolean isDeletefile){
        for (String url : urls){
            cancelDownloadTask(url,isDeletefile);
        }
    }

    /**
     * 清理所有任务
     * @param isDeletefile true:删除文件  反之不删除
     */
    public void cancelAllTask(boolean isDeletefile){
        //每次重新获取迭代器，因为取消任务会从容器中移除
        while (true){
            Iterator<String> iterator = mCurrentTaskList.keySet().iterator();
            if (!iterator.hasNext()){
                return;
            }
            String url = iterator.next();
            cancelDownloadTask(url,isDeletefile);
        }
    }

    /**
     * 清理指定任务
     * @param url 指定的任务URL
     * @param isDeletefile true:删除文件  反之不删除
     */
    public void cancelDownloadTask(String url,boolean isDeletefile){
        // Unknown URLs are ignored.
        FileDownloader task = mCurrentTaskList.get(url);
        if(task != null){
            task.cancel(isDeletefile);
            task.setDownloadStatus(4);
            mCurrentTaskList.remove(url);
            dowmloadinfomap.remove(url);
            try {
                // A database failure is only logged; the in-memory removal above has already
                // happened.
                helper.deleteData(url);
            } catch (IllegalStateException e) {
                UnicLog.e("DownLoaderManager", e.getMessage());
            }
            Future future = mFutureTaskList.get(url);
            if(future != null){
                future.cancel(true);
                mFutureTaskList.remove(url);
            }
        }
    }

    /**
     * 停止url对应任务
     * @param url 指定url
     */
    public void pauseDownloadTask(String url){

        // The downloader stays in mCurrentTaskList so resumeDownloadTask can find it later.
        FileDownloader task = mCurrentTaskList.get(url);
        if(null != task){
            task.setDownloadStatus(5);
            FileInfo info = task.getInfo();
            info.setStatus(5);
            try {
                helper.updateData(info);
            } catch (IllegalStateException e) {
                UnicLog.e("DownLoaderManager", e.getMessage());
            }
        }else{
            UnicLog.i("DownLoaderManager","任务为空");
        }
        // Runs even when no task is registered. The cancelled Future stays in the map until
        // submitTask replaces it.
        Future future = mFutureTaskList.get(url);
        if(future != null){
            future.cancel(true);
        }
    }
    /**
     * 停止指定任务
     */
    public void pauseDownloadTasks(Map<String,FileDownloader> tasks){
        // Only the keys are used; each URL is looked up again in mCurrentTaskList.
        for (String url : tasks.keySet()){
            pauseDownloadTask(url);
        }
    }

    public void pauseAllTasks(){
        // pauseDownloadTask removes nothing, so plain iteration works here, unlike in
        // cancelAllTask.
        for (String url : mCurrentTaskList.keySet()){
            pauseDownloadTask(url);
        }
    }

    /**
     * 恢复指定任务
     */
    public void resumeDownloadTask(String url){
        // An unknown URL yields null, and addTask then returns at once; a task that is still
        // downloading is also left alone.
        FileDownloader task = mCurrentTaskList.get(url);
        addTask(task);
    }

    public void resumeAllTask(){
        // addTask puts the same key back, which replaces the value without changing the structure,
        // so this iteration does not fail.
        for (String url : mCurrentTaskList.keySet()){
            resumeDownloadTask(url);
        }
    }
    /**
     * 恢复指定任务List
     */
    public void resumeDownloadTasks(Map<String,FileDownloader> unfinishedTask){
        for (String url : unfinishedTask.keySet()){
            resumeDownloadTask(url);
        }
    }

    /**
     * 释放所有资源
     */
    public void destory(){
        for(Future future:mFutureTaskList.values()){
            future.cancel(true);
        }

        if(helper != null){
            helper = null;
        }

        // The Futures were cancelled above; shutdown stops the pool from accepting new work.
        mExecutor.shutdown();
        mFutureTaskList.clear();
        mCurrentTaskList.clear();
        // Clearing the singleton makes the next getInstance build a new manager with a new pool.
        manger = null;
    }


}
