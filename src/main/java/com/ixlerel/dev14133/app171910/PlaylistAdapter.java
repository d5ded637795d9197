/*
 * Adapts a Playlist to RecyclerView rows. The playlist supplies the row count and the items. Each
 * inflated row's holder sends taps and context-menu creation to the two listeners, together with
 * the holder's adapter position. setPlaylist swaps the source and rebinds every row, and a null
 * playlist shows zero rows.
 */
package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: a tap reports the position, a long press opens the
 * track's context menu. The current track's row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItemCount reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemLongClickListener longClickListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced at once, so every row is invalidated instead of reporting
        // per-item changes.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params resolve.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding only happens for positions below getItemCount, so playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description collapses the row to its title alone.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // The activated state drives the row's highlight, and it changes only when the row is
        // rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The view system calls this on long press, so the listener fills the menu while it is
            // being built.
            longClickListener.onItemLongClick(menu, getAdapterPosition());
        }
    }
}
