/*
 * Binds a list of NapTrack entries into editable track rows for an AdapterView, one row per
 * element of the public list field. Rows come from the track_list_cell_edit layout and are cached
 * through a ViewHolder tag; only listType 7 looks up and styles the row's child views. Each bind
 * compares the row position with MusicPlayerService.currentSongIndex to highlight one track.
 * Clicks on a row's delete icon go to the AdapterObjectHandler with the row position and the
 * clicked view's id.
 */
package com.torraria.bishop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.R;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

public class NapListEditAdapter extends BaseAdapter {
    /**
     * Selects the row variant; getView only finds, styles and fills child views when this is 7.
     */
    public int listType = 0;
    public ArrayList<NapTrack> list;
    private LayoutInflater mInflater;
    private AdapterObjectHandler oHandler;
    /**
     * The object passed to the constructor, cast to Context both for inflation and for the
     * dp-to-px padding conversions.
     */
    private Object pObject;

    private class ViewHolder {
        TextView artist_name;
        TextView duration;
        ImageView imageDelete;
        ImageView imageEdit;
        TextView seq_index;
        TextView track_title;

        private ViewHolder() {
        }
    }

    /**
     * Builds an adapter without an AdapterObjectHandler; pObject must be a Context because it is
     * cast for the inflater.
     */
    public NapListEditAdapter(Object pObject, ArrayList<NapTrack> lst, int listTp) {
        this.mInflater = LayoutInflater.from((Context) pObject);
        this.list = lst;
        this.listType = listTp;
        this.pObject = pObject;
    }

    public NapListEditAdapter(Object pObject, ArrayList<NapTrack> lst, int listTp, AdapterObjectHandler oH) {
        this.mInflater = LayoutInflater.from((Context) pObject);
        this.list = lst;
        this.listType = listTp;
        this.oHandler = oH;
        this.pObject = pObject;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int i) {
        return this.list.get(i);
    }

    public long getItemId(int i) {
        // Row ids are plain positions, so an id changes whenever tracks before it are inserted or
        // removed.
        return (long) i;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up and styled only when a row is first inflated; recycled rows
        // reuse the holder stored in the view tag.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.track_list_cell_edit, null);
            holder = new ViewHolder();
            holder.seq_index = (TextView) convertView.findViewById(R.id.list_cell_seqIndex_edit);
            holder.seq_index.setGravity(16);
            holder.seq_index.setMinHeight(45);
            holder.seq_index.setMinWidth(20);
            switch (this.listType) {
                case 7:
                    holder.imageDelete = (ImageView) convertView.findViewById(R.id.list_delete_icon_edit);
                    holder.imageDelete.setPadding(0, NapUtils.convertDpToPx((Context) this.pObject, 20), 0, 0);
                    holder.track_title = (TextView) convertView.findViewById(R.id.list_cell_trackTitle_edit);
                    holder.track_title.setPadding(0, NapUtils.convertDpToPx((Context) this.pObject, 4), 0, 0);
                    holder.artist_name = (TextView) convertView.findViewById(R.id.list_cell_artistName_edit);
                    holder.artist_name.setTextSize(18.0f);
                    holder.artist_name.setPadding(0, NapUtils.convertDpToPx((Context) this.pObject, 4), 0, 0);
                    holder.duration = (TextView) convertView.findViewById(R.id.list_cell_rightBottom_edit);
                    holder.imageEdit = (ImageView) convertView.findViewById(R.id.list_edit_icon_edit);
                    holder.imageEdit.setPadding(0, NapUtils.convertDpToPx((Context) this.pObject, 20), 0, 0);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The row position is compared with the service's static current index at bind time. Both
        // branches set every color, because a recycled row still carries the previous row's
        // colors.
        if (position == MusicPlayerService.currentSongIndex) {
            holder.track_title.setTextColor(-16711681);
            holder.artist_name.setTextColor(-16711681);
            holder.duration.setTextColor(-16711681);
            holder.seq_index.setTextColor(-16711681);
            // 4 is View.INVISIBLE, which hides the delete icon on the current song but keeps its
            // space; the other branch sets 0 (VISIBLE) to bring it back.
            holder.imageDelete.setVisibility(4);
        } else {
            holder.track_title.setTextColor(-1);
            holder.artist_name.setTextColor(-1);
            holder.duration.setTextColor(-1);
            holder.seq_index.setTextColor(-1);
            holder.imageDelete.setVisibility(0);
        }
        // Rows are numbered from 1, e.g. position 0 shows "1.".
        holder.seq_index.setText(new StringBuilder(String.valueOf(position + 1)).append(".").toString());
        switch (this.listType) {
            case 7:
                holder.track_title.setText(this.list.get(position).trackTitle);
                holder.artist_name.setText(this.list.get(position).artistName);
                holder.duration.setText(this.list.get(position).duration);
                // With a null stream the duration keeps the color chosen above. A stream of "0" in
                // any case replaces the duration with "00:30" in red (-65536); any other value
                // forces white (-1), even on the highlighted row.
                if (this.list.get(position).stream != null) {
                    if (!this.list.get(position).stream.equalsIgnoreCase("0")) {
                        holder.duration.setText(this.list.get(position).duration);
                        holder.duration.setTextColor(-1);
                    } else {
                        holder.duration.setText("00:30");
                        holder.duration.setTextColor(-65536);
                    }
                }
                holder.track_title.setMaxWidth(190);
                holder.artist_name.setMaxWidth(150);
                // A new listener is set on every bind so that a recycled row reports its current
                // position, not the position it was first created for.
                holder.imageDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        NapListEditAdapter.this.oHandler.onClickFromApapter(position, v.getId());
                    }
                });
                break;
        }
        return convertView;
    }
}
