/*
 * Reads all its rows from the shared Playlist, whose playbackState and current index decide which
 * row shows a play status; the CacheStore supplies the rest. Replacing either one through its
 * setter redraws every row, since no per-row changes are tracked. Clicks and long presses pass the
 * holder's adapter position to the two listeners.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per episode of the playlist: its title, and its play state when it is the playlist's
 * current track, else its cache state. A tap opens the episode; a long press builds its context
 * menu through the listener.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

	public interface EpisodeClickListener {
		void openEpisode(int position);
	}

	public interface EpisodeContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final EpisodeContextMenuListener contextMenuListener;
	/**
	 * Package-private and may be null; getItemCount then reports no rows, so onBindViewHolder only
	 * runs while it is set.
	 */
	Playlist playlist;
	private CacheStore cache;

	public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeContextMenuListener contextMenuListener, Playlist playlist, CacheStore cache) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cache = cache;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCache(CacheStore cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Rows are inflated with the adapter's own context, not the parent's.
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Starts empty, so a recycled row never keeps an old label.
		String status = "";
		AudioService.PlaybackState state = playlist.playbackState;
		// Only the current episode shows playback state, and only for Preparing, Playing or
		// Paused; in any other state it falls through to the cache label like every other row.
		if (playlist.isCurrentIndex(position) && state == AudioService.PlaybackState.Preparing) {
			status = context.getString(R.string.buffering);
		} else if (playlist.isCurrentIndex(position) && state == AudioService.PlaybackState.Playing) {
			status = CacheItem.CacheState.PLAYING.getLabel(context);
		} else if (playlist.isCurrentIndex(position) && state == AudioService.PlaybackState.Paused) {
			status = CacheItem.CacheState.PAUSED.getLabel(context);
		} else if (cache != null) {
			CacheItem.CacheState cacheState = cache.getStatus(item.url);
			// NONE and a missing status both leave the label empty.
			if (cacheState != null && cacheState != CacheItem.CacheState.NONE) {
				status = cacheState.getLabel(context);
			}
		}
		holder.status.setText(status);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title_text);
			status = (TextView) itemView.findViewById(R.id.status_text);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.openEpisode(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
