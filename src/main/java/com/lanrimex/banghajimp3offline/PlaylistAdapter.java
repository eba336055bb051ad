/*
 * Binds each row to the playlist item at its position. Clicks and context-menu creation go, with
 * the holder's adapter position, to the two listeners. The adapter keeps a reference to the
 * Playlist, so a shuffle or cursor move shows only after a notify call; setPlaylist notifies for a
 * whole new list.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout (ids row_title and row_description), the
 * current one in bold. A tap plays a row, a long press opens its context menu, both handed to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, which is why onBindViewHolder uses playlist without a
		// check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Bold follows isCurrentIndex, so a cursor of -1 or out of range makes no row bold.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout given to the constructor must contain TextViews with these two ids.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's data is being
			// changed, so listeners may receive -1. Playlist.getItem(-1) returns null.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
