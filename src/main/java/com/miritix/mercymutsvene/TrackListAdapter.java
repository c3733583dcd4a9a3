/*
 * Shows a Playlist as RecyclerView rows, reading each row's item, the current index and the player
 * state from the playlist it holds at bind time. setPlaylist swaps that playlist and redraws every
 * row, so a change of track or state shows only after it is called. Taps and long presses are not
 * handled here: each is passed on to its listener with the row's position at the moment of the
 * event.
 */
package com.miritix.mercymutsvene;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track, showing its title. The current row's title is bold, and its marker
 * shows while the player plays it. A row tap and a long press go to the listeners.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface RowClickListener {
        void onRowClick(int position);
    }

    public interface RowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the title and marker views once per inflated row, so binding only sets their values
     * and never searches the row again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playing = (ImageView) row.findViewById(R.id.row_playing);
        }
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, which getItem and getItemCount treat as an empty list with zero rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, RowClickListener clickListener,
            RowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds every row, since both the row count and which row is current
     * may differ in the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder, not per bind. They read getAdapterPosition when the
        // event happens, so a recycled holder reports the position it shows now; that value is
        // RecyclerView.NO_POSITION while the row is being changed.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onRowClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Rows are bound only for positions below getItemCount, which is zero for a null playlist,
        // so playlist is not null here.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE keeps the marker's space, so titles stay aligned. For example, the current row
        // while paused shows a bold title and no marker.
        holder.playing.setVisibility(current && playlist.playerState == AudioService.PlayerState.Playing
                ? View.VISIBLE : View.INVISIBLE);
    }
}
