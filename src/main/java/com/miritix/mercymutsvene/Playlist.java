/*
 * Keeps the tracks in one list and marks the playing one by currentIndex, a row index. Play order
 * is a separate position space: it equals the row index in SEQUENTIAL mode and goes through the
 * shuffled order array in SHUFFLE mode, and step converts a row to a position and back.
 * PlaylistBuilder and PlaylistExpander both end by calling add for each track, which makes row 0
 * current. PlaylistLoader writes a list to JSON and reads it back with the same fields and
 * metadata keys. The static appContext is set by PlaylistBuilder and must be set before an
 * expander opens an asset playlist.
 */
package com.miritix.mercymutsvene;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order and the shuffle / repeat modes. Lists are
 * built from the four resource arrays (files, titles, descriptions, types), saved and loaded as
 * JSON by PlaylistLoader, and expanded by PlaylistExpander.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistType { AUTOMATIC }

	/** MANUAL is a user's next; COMPLETED is the service moving on after a finished track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Application context kept by PlaylistBuilder, so the expander can open asset playlists. */
	private static Context appContext;

	/**
	 * id and name together identify a logical list in isSamePlaylist; the builder's key becomes
	 * name, and its part before the first slash becomes folder.
	 */
	public String id;
	public String name;
	/** Assets of this list are read from assets/folder/url. */
	public String folder;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * save never writes this field, so a list read back from JSON always starts as Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	public String author;
	public String category;
	public String description;
	public String artwork;
	public String sortOrder;
	public String version;
	public String created;
	public String path;
	public String options;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Stays -1 while the list is empty. add moves it to 0 on the first track, and setCurrentIndex
	 * ignores out-of-range indexes, so otherwise it is always a valid row.
	 */
	private int currentIndex = -1;
	/** Shuffled play order (indexes into items), or null until shuffle is called. */
	private int[] order;

	/**
	 * The order must match metadata() and setMetadata(): JSON key i is written from, and read
	 * into, the field at index i.
	 */
	private static final String[] META_KEYS = {"author", "category", "description", "artwork",
		"sortOrder", "version", "created", "path", "options"};

	private String[] metadata() {
		return new String[] {author, category, description, artwork, sortOrder, version, created, path, options};
	}

	private void setMetadata(String[] m) {
		author = m[0]; category = m[1]; description = m[2]; artwork = m[3]; sortOrder = m[4];
		version = m[5]; created = m[6]; path = m[7]; options = m[8];
	}

	/**
	 * Part of the key before its first slash, e.g. "jazz/best" gives "jazz"; null, no slash or a
	 * leading slash gives null.
	 */
	private static String folderOf(String name) {
		int slash = (name == null) ? -1 : name.indexOf('/');
		return (slash > 0) ? name.substring(0, slash) : null;
	}

	private void add(AudioItem item) {
		items.add(item);
		if (currentIndex == -1)
			currentIndex = 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Compares with AudioItem.areSame, not identity; the first matching row wins, and -1 means
	 * there is no match.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.areSame(items.get(i), item))
				return i;
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).url.equals(url))
				return i;
		return -1;
	}

	public String urlAt(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public boolean isPlayable(int index) {
		return isValidIndex(index) && items.get(index).url.length() > 0;
	}

	/** Row index at the given position of the play order. */
	private int rowAt(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return position;
		// A missing order, or one made before the item count changed, is rebuilt on first use; the
		// new order starts with the current track.
		if (order == null || order.length != items.size())
			shuffle();
		return order[position];
	}

	/**
	 * Linear search through the play order; a row that is not in it, such as -1, maps to position
	 * 0.
	 */
	private int positionOf(int row) {
		for (int p = 0; p < items.size(); p++)
			if (rowAt(p) == row)
				return p;
		return 0;
	}

	/**
	 * Moves one step on in the play order. After the last track only ALL_TRACKS wraps to the first;
	 * ONE_TRACK keeps a COMPLETED track current. Returns false when nothing follows.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		return step(1);
	}

	public boolean previous() {
		return !items.isEmpty() && step(-1);
	}

	private boolean step(int delta) {
		// Works in play-order positions, not rows, so shuffle order is followed. E.g. with order
		// {2,0,1} and current row 0, the position is 1, step(1) goes to position 2, and row 1
		// becomes current.
		int position = positionOf(currentIndex) + delta;
		if (position < 0 || position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			// Wraps both ways: with 3 tracks, position 3 becomes 0 and position -1 becomes 2.
			position = (position + items.size()) % items.size();
		}
		currentIndex = rowAt(position);
		return true;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			rows.add(i);
		Collections.shuffle(rows);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove take out the value rather than the element at that
			// index; re-adding it at 0 puts the current track at position 0.
			rows.remove(Integer.valueOf(currentIndex));
			rows.add(0, currentIndex);
		}
		order = new int[rows.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = rows.get(i);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}

	/** The same logical list: same id and name, whatever its tracks or instance. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && equal(id, other.id) && equal(name, other.name);
	}

	/**
	 * Compares row by row with areSame, so the same tracks in a different row order count as
	 * different.
	 */
	private boolean hasSameItems(Playlist other) {
		if (other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		return true;
	}

	/** The same items in the same play order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == this)
			return true;
		if (other == null || other.shuffleMode != shuffleMode || !hasSameItems(other))
			return false;
		// Also requires the same row at every position, so two SHUFFLE lists with identical items
		// but different order arrays differ. rowAt may build a missing order on either list as a
		// side effect.
		for (int p = 0; p < items.size(); p++)
			if (rowAt(p) != other.rowAt(p))
				return false;
		return true;
	}

	/** The very list instance: a copy with the same items still takes the service's place. */
	public boolean isEqualTo(Object object) {
		return object == this;
	}

	/** Comparisons keep no state, so there is nothing to prepare. */
	public static void prepareComparison() {
	}

	/** True when any entry of the arrays is a playlist the manager must expand into its tracks. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// Arrays are matched by index; a files entry past the end of types is passed a null type.
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++)
			if (AudioItem.Kind.of(i < types.length ? types[i] : null, files[i]) == AudioItem.Kind.PLAYLIST)
				return true;
		return false;
	}

	/**
	 * Shorter or null arrays give "" for their missing entries, so titles, descriptions and types
	 * may be shorter than files.
	 */
	private static String at(String[] array, int i) {
		return (array != null && i < array.length) ? array[i] : "";
	}

	/**
	 * Collects items from resources and copies its settings into a new Playlist on build. The
	 * items list is not cleared, so two builds share the same AudioItem objects.
	 */
	public static class PlaylistBuilder {
		public String key;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String playlistId;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * Stores the application context in the static Playlist.appContext, the context
		 * PlaylistExpander later opens assets with; keeping the application context avoids holding
		 * an activity.
		 */
		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// files sets the number of tracks; each track takes its title, description and type
			// from the same index.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
						AudioItem.Kind.of(at(types, i), files[i])));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = key;
			playlist.folder = folderOf(key);
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items)
				playlist.add(item);
			return playlist;
		}
	}

	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/**
		 * volatile, so a CANCELLED written through this public field by another thread is seen
		 * inside load's read loop.
		 */
		public volatile State state = State.PENDING;
		/** Time of the save in ms, read back by load. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() { return state == State.PENDING; }
		public boolean isRunning() { return state == State.RUNNING; }
		public boolean isCancelled() { return state == State.CANCELLED; }
		public boolean isError() { return state == State.ERROR; }

		/** Reads the file; a missing file throws FileNotFoundException, a bad one leaves ERROR. */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts reads nothing and leaves json null, so
			// getPlaylist then gives only a list passed to the constructor, or null.
			if (isCancelled())
				return;
			state = State.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				// Checks for cancellation after each 4 KB read, so a cancel stops the copy partway
				// through the file.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			if (isCancelled())
				return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
				state = State.DONE;
			} catch (JSONException e) {
				state = State.ERROR;
			}
		}

		/**
		 * Parses json once and caches the result, so later calls return the same instance. It
		 * returns null until a load succeeds, unless a list was given to the constructor. An
		 * unknown type, mode or kind name makes valueOf throw IllegalArgumentException.
		 */
		public Playlist getPlaylist(Context context) {
			if (playlist == null && json != null) {
				Playlist pl = new Playlist();
				pl.id = json.optString("id", null);
				pl.name = json.optString("name", null);
				pl.folder = json.optString("folder", null);
				pl.type = PlaylistType.valueOf(json.optString("type", PlaylistType.AUTOMATIC.name()));
				pl.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				pl.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				String[] m = new String[META_KEYS.length];
				for (int i = 0; i < m.length; i++)
					m[i] = json.optString(META_KEYS[i], null);
				pl.setMetadata(m);
				JSONArray array = json.optJSONArray("items");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject o = array.optJSONObject(i);
					AudioItem item = new AudioItem(o.optString("title"), o.optString("description"),
							o.optString("url"), AudioItem.Kind.valueOf(o.optString("kind", "ASSET")));
					// album, artist and year are not constructor arguments, so they are set
					// afterwards; missing keys read as "".
					item.album = o.optString("album");
					item.artist = o.optString("artist");
					item.year = o.optString("year");
					pl.add(item);
				}
				playlist = pl;
			}
			return playlist;
		}

		/** Writes the playlist with the current time. A save is not cancelled. */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			String text;
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				// JSONObject.put with a null value removes the key, so unset fields are absent
				// from the file and load reads them back as null through optString(key, null).
				o.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
				o.put("type", playlist.type.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name());
				String[] m = playlist.metadata();
				for (int i = 0; i < m.length; i++)
					o.put(META_KEYS[i], m[i]);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("kind", item.kind.name()).put("album", item.album)
							.put("artist", item.artist).put("year", item.year));
				o.put("items", array);
				text = o.toString();
			} catch (JSONException e) {
				state = State.ERROR;
				throw new IOException(e.getMessage());
			}
			// The JSON text is complete before the file opens, so a JSON error leaves any earlier
			// save untouched; MODE_PRIVATE replaces the file's contents.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = State.DONE;
		}
	}

	/**
	 * Builds a list from the resource arrays in which each playlist entry is replaced by the tracks
	 * of the M3U file it names (assets/folder/file, or an http(s) url).
	 */
	public static class PlaylistExpander {
		public String author;
		public String category;
		public String description;
		public String artwork;
		public String sortOrder;
		public String version;
		public String created;
		public String path;
		public String options;

		private final String id;
		private final String name;
		/**
		 * volatile, so a cancel() from another thread is seen by the loops in addTracks and
		 * readM3u.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() { return state == PlaylistLoader.State.PENDING; }
		public boolean isRunning() { return state == PlaylistLoader.State.RUNNING; }
		public boolean isCancelled() { return state == PlaylistLoader.State.CANCELLED; }

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		/**
		 * Non-playlist entries are added as they are, and each playlist entry is replaced in place
		 * by its M3U tracks, so the order follows the arrays. One unreadable M3U sets ERROR and
		 * stops at once, and build then returns null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled())
				return this;
			state = PlaylistLoader.State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Kind kind = AudioItem.Kind.of(at(types, i), files[i]);
				if (kind != AudioItem.Kind.PLAYLIST) {
					items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], kind));
					continue;
				}
				try {
					readM3u(files[i], at(titles, i), at(descriptions, i));
				} catch (IOException e) {
					e.printStackTrace();
					state = PlaylistLoader.State.ERROR;
					return this;
				}
			}
			if (!isCancelled())
				state = PlaylistLoader.State.DONE;
			return this;
		}

		private void readM3u(String file, String title, String description) throws IOException {
			// A url containing "://" is opened over the network; anything else is opened as an
			// asset under the folder taken from the expander's name.
			InputStream in = file.contains("://") ? new URL(file).openStream()
					: appContext.getAssets().open(folderOf(name) + "/" + file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String trackTitle = null;
				boolean live = false;
				for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					line = line.trim();
					// An #EXTINF line sets the title and the live flag for the next url line only;
					// a -1 duration marks the entry as live. E.g. "#EXTINF:-1,Radio" gives the
					// following url the title Radio.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						live = line.startsWith("#EXTINF:-1");
						trackTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						AudioItem.Kind kind = AudioItem.Kind.of(null, line);
						items.add(new AudioItem((trackTitle != null) ? trackTitle : title, description, line,
								(live && kind == AudioItem.Kind.FILE) ? AudioItem.Kind.STREAM : kind));
						trackTitle = null;
						live = false;
					}
				}
			} finally {
				reader.close();
			}
		}

		/** The expanded list, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state != PlaylistLoader.State.DONE)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folderOf(name);
			// The public metadata fields are copied when build runs, so setting them after
			// addTracks still takes effect.
			playlist.setMetadata(new String[] {author, category, description, artwork, sortOrder, version,
					created, path, options});
			for (AudioItem item : items)
				playlist.add(item);
			return playlist;
		}
	}
}
