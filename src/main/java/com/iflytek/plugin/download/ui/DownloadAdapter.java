/*
 * ListView adapter that shows each DownloadResponse in a map as one row, and whose row positions
 * are indexes into the map's value iteration. getView reuses rows through a ViewHolder stored as
 * the view tag, then sets texts, colours and button visibility from the item's status code. Start,
 * pause and delete clicks are passed to OnButtonClickListener with the row position, and the
 * receiver can map it back through getItem. updateDatas swaps in a new map and refreshes the list.
 */
package com.iflytek.plugin.download.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.plugin.download.R;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.util.DownloadUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DownloadAdapter extends BaseAdapter {

    /**
     * Row order follows this map's iteration order, so positions only stay stable if the caller
     * passes an ordered map such as a LinkedHashMap.
     */
    private    Map<String,DownloadResponse> responseList;

    private Context mContext;
    /**
     * Must be set before any button is clicked, because ClickListener calls it without a null
     * check.
     */
    private OnButtonClickListener mListener;


    public DownloadAdapter(Map<String,DownloadResponse> responseList,Context context){
        this.responseList=responseList;
        this.mContext = context;
    }

    public void updateDatas(Map<String,DownloadResponse> responseList){
        this.responseList=responseList;
        notifyDataSetChanged();
    }
    /**
     * 设置item下button的点击回调接口
     *
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return responseList.size();
    }

    @Override
    public DownloadResponse getItem(int position) {
        // Walks the values in order, with count starting at -1 and rising before each compare, so
        // position 0 matches the first value and position 2 the third. An out-of-range position
        // returns null. Each call is a linear scan, so each getView call costs time proportional
        // to the map size.
        if(responseList != null) {
            Collection<DownloadResponse> values = responseList.values();
            Iterator<DownloadResponse> iterator = values.iterator();
            int count = -1;
            while (iterator.hasNext()){
                DownloadResponse next = iterator.next();
                count++;
                if (count == position){
                    return next;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the map changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        DownloadResponse item = getItem(position);
        final ViewHolder viewHolder;
        //复用convertView，优化listview的性能
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.down_list_item,parent,false);
            final TextView tv_down_speed= (TextView) convertView.findViewById(R.id.tv_down_speed);
            final TextView tv_down_name= (TextView) convertView.findViewById(R.id.tv_down_name);

            final TextView tv_down_size= (TextView) convertView.findViewById(R.id.tv_down_size);

            final ImageView imgHead= (ImageView) convertView.findViewById(R.id.imgHead);
            final ImageView imgStart= (ImageView) convertView.findViewById(R.id.imgStart);
            final ImageView imgPause= (ImageView) convertView.findViewById(R.id.imgPause);
            final ProgressBar pb_download = (ProgressBar) convertView.findViewById(R.id.pb_download);
            final ImageView bt_delete = (ImageView) convertView.findViewById(R.id.bt_delete);
            final ImageView ck_edit= (ImageView) convertView.findViewById(R.id.ck_choice);

            // The ViewHolder is stored as the view's tag so later binds skip the findViewById
            // calls.
            viewHolder = new ViewHolder(tv_down_speed,tv_down_name,tv_down_size,imgHead,imgStart,imgPause,pb_download,bt_delete,ck_edit);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.getName().setText(item.getFileName());
        //状态 1:下载中 0:连接中 5:已暂停 3:下载失败 2:下载完成 4:已取消
        if(item.getStatus() == 1) {
            viewHolder.getStart().setVisibility(View.GONE);
            viewHolder.getPause().setVisibility(View.VISIBLE);
            viewHolder.getdelete().setVisibility(View.GONE);
            viewHolder.getPb().setVisibility(View.VISIBLE);
            String  currentSpeed;
            // Speeds above 1024 are divided by 1024 and shown as M/s, so 2048 becomes
            // keepTwoDecimal(2.0) followed by "M/s". A speed of exactly 1024 stays in the kb/s
            // branch.
            if(item.getSpeed()>1024){
                currentSpeed = DownloadUtils.keepTwoDecimal( (item.getSpeed() / 1024))+"M/s";
            }else{
                currentSpeed = DownloadUtils.keepTwoDecimal( (item.getSpeed()))+"kb/s";
            }
            viewHolder.getSpeed().setText(currentSpeed);
            // Both sizes are cast to long, dropping any fraction, before they are formatted.
            viewHolder.getSize().setText(DownloadUtils.getNetFileSizeDescription((long) item.getHasDownSize())+"/"+DownloadUtils.getNetFileSizeDescription((long) item.getSize()));
            // The progress is truncated to an int, so 45.99 fills the bar to 45.
            viewHolder.getPb().setProgress((int) item.getProcess());
        }else if(item.getStatus() == 0){
            // This branch leaves the progress bar's visibility alone, so a reused row keeps
            // whatever visibility it had before.
            viewHolder.getSpeed().setText("...");
            viewHolder.getSize().setText("连接中");
            viewHolder.getStart().setVisibility(View.GONE);
            viewHolder.getPause().setVisibility(View.GONE);
            viewHolder.getdelete().setVisibility(View.GONE);
        }else if(item.getStatus() == 5){
            viewHolder.getSpeed().setText("已暂停");
            viewHolder.getSize().setText("");
            viewHolder.getStart().setVisibility(View.VISIBLE);
            viewHolder.getPause().setVisibility(View.GONE);
            viewHolder.getdelete().setVisibility(View.GONE);
            viewHolder.getPb().setVisibility(View.VISIBLE);
            viewHolder.getPb().setProgress((int)item.getProcess());
        }else if(item.getStatus() == 3){
            viewHolder.getSpeed().setText("下载失败");
            viewHolder.getSize().setText("");
            // The error colour stays on this view until the reset below, which runs for every
            // other status.
            viewHolder.getSpeed().setTextColor(mContext.getResources().getColor(R.color.item_text_error_color));
            viewHolder.getStart().setVisibility(View.GONE);
            viewHolder.getPause().setVisibility(View.GONE);
            viewHolder.getdelete().setVisibility(View.VISIBLE);
            viewHolder.getPb().setVisibility(View.GONE);
        }else if(item.getStatus()== 2){
            viewHolder.getSpeed().setText("下载完成");
            viewHolder.getSpeed().setTextColor(mContext.getResources().getColor(R.color.item_text_complete_color));
            viewHolder.getSize().setText(DownloadUtils.getNetFileSizeDescription((long)item.getSize()));
            viewHolder.getStart().setVisibility(View.GONE);
            viewHolder.getPause().setVisibility(View.GONE);
            viewHolder.getdelete().setVisibility(View.VISIBLE);
            viewHolder.getPb().setVisibility(View.GONE);
        }else if(item.getStatus() == 4){

        }
        // Recycled views keep earlier text colours, so every status other than complete and failed
        // resets the speed text to black.
        if(item.getStatus() !=  2&&item.getStatus() !=3){
            viewHolder.getSpeed().setTextColor(mContext.getResources().getColor(R.color.black));
        }
        // Both branches are needed because a reused row may still show the previous item's
        // selection.
        if( item.isSelected()){
            viewHolder.getEdit().setSelected(true);
        } else {
            viewHolder.getEdit().setSelected(false);
        }
        //设置点击监听
        ClickListener mClickListener = new ClickListener(position);
        viewHolder.getStart().setOnClickListener(mClickListener);
        viewHolder.getPause().setOnClickListener(mClickListener);
        viewHolder.getdelete().setOnClickListener(mClickListener);

        return convertView;
    }



    /**
     * Holds the row's child views found on first inflation.
     */
    private static class ViewHolder {
        private TextView tv_down_speed;
        private TextView tv_down_name;
        private TextView tv_down_size;
        private ImageView imgHead;
        private ImageView imgStart;
        private ImageView imgPause;
        private ProgressBar pb_download;
        private ImageView bt_delete;
        private ImageView ck_edit;
        public ViewHolder(final TextView tv_down_speed, final TextView tv_down_name, final TextView tv_down_size, final ImageView imgHead, final ImageView imgStart, final ImageView imgPause, final ProgressBar pb_download, final ImageView bt_delete, final ImageView ck_edit) {
            this.tv_down_speed = tv_down_speed;
            this.tv_down_name = tv_down_name;
            this.tv_down_size = tv_down_size;
            this.imgHead = imgHead;
            this.imgStart = imgStart;
            this.imgPause = imgPause;
            this.pb_download = pb_download;
            this.bt_delete = bt_delete;
            this.ck_edit = ck_edit;
        }

        public TextView getSpeed() {
            return tv_down_speed;
        }

        public TextView getName() {
            return tv_down_name;
        }

        public TextView getSize() {
            return tv_down_size;
        }

        public ImageView getHead() {
            return imgHead;
        }

        public ImageView getStart() {
            return imgStart;
        }

        public ImageView getPause() {
            return imgPause;
        }

        public ProgressBar getPb() {
            return pb_download;
        }

        public ImageView getdelete() {
            return bt_delete;
        }

        public ImageView getEdit() {
            return ck_edit;
        }
    }

    /**
     * An inner class rather than a static one, so it can reach the adapter's mListener.
     */
    class ClickListener implements View.OnClickListener{
        private int position;
        public ClickListener(int pos){
            position = pos;
        }
        @Override
        public void onClick(View view){
            // Picks the callback by view id; clicks on any other view are ignored.
            int id = view.getId();

            //通过接口回调通知点击事件
            if(id == R.id.imgStart){
                mListener.onItemStartClick(position);
            }else if(id == R.id.imgPause){
                mListener.onItemPauseClick(position);
            }else if(id == R.id.bt_delete){
                mListener.onItemCancelClick(position);
            }
        }

    }
}
