/*
 * Binds a RecyclerView to a Playlist. Each row is inflated from the layout id given to the
 * constructor and shows its item's title. Each row's holder forwards taps and context-menu
 * requests, with the row's adapter position, to the two listeners. setPlaylist swaps the source
 * and redraws every row; with no playlist the list shows no rows.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows of a screen's row layout (its TextView title shows the
 * title). A tap and a long-press menu go to the screen's two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistItemMenuListener {
        void onCreatePlaylistItemMenu(ContextMenu menu, int position);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(final View row) {
            super(row);
            // The row layout must contain a TextView with the id title.
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // so the listener may receive -1.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
            menuListener.onCreatePlaylistItemMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, which getItemCount turns into zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final PlaylistItemClickListener clickListener,
            final PlaylistItemMenuListener menuListener, final Playlist playlist, final int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /**
     * @return the item at that position, or null if there is none
     */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // Called only for positions below getItemCount, which is zero without a playlist, so
        // playlist is non-null here.
        holder.title.setText(playlist.getItem(position).title);
    }
}
