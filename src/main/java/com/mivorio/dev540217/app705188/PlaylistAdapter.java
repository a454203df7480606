/*
 * Binds a Playlist's tracks to RecyclerView rows. Each row is built from the layout id given at
 * construction and has a title and a description text. The adapter reads the playlist only through
 * getItem, size and isCurrentIndex, and a null playlist shows as an empty list. Row listeners are
 * attached once per holder in onCreateViewHolder and look up the row's position only when they
 * fire, so recycled rows report their current place. setPlaylist swaps the data and redraws every
 * row.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold; a tap on a row goes to the ItemClickListener, a long press
 * opens the row's context menu through the TrackMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it. It may be null, which getItem and getItemCount
	 * treat as no tracks.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** @return The track at the position, or null where there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is read at tap time, so a row that moved reports where it is
				// now. While the adapter is mid-update it can be RecyclerView.NO_POSITION (-1),
				// which is passed on unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// The bold row follows isCurrentIndex, so a change of current track shows only after a
		// rebind, such as the one setPlaylist triggers.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
