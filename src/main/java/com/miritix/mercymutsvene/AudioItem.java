/*
 * Holds the fields of one playlist track and passes them between components as a Parcelable.
 * Kind.of turns a type token into a kind and falls back to the file name when the token is blank.
 * matches and areSame compare tracks by url, title and kind, and the shared empty item never
 * matches. The parcel order is fixed: title, description, url, kind name, album, artist, year.
 */
package com.miritix.mercymutsvene;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset is played from assets/folder/url of its playlist; a file or
 * stream is played from its http(s) url.
 */
public class AudioItem implements Parcelable {

	/** The kinds named by the tokens of the track types arrays ("asset", "file", "stream", "playlist"). */
	public enum Kind {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The kind of a type token; an empty token is decided by the file name. */
		static Kind of(String type, String file) {
			if (type != null && type.trim().length() > 0)
				return valueOf(type.trim().toUpperCase(java.util.Locale.US));
			String f = (file == null) ? "" : file.toLowerCase(java.util.Locale.US);
			if (f.endsWith(".m3u"))
				return PLAYLIST;
			// The name is lower-cased first and .m3u is checked before the scheme, so "list.M3U"
			// and an https url ending in .m3u both give PLAYLIST, an http url gives FILE and
			// "intro.mp3" gives ASSET.
			return (f.startsWith("http://") || f.startsWith("https://")) ? FILE : ASSET;
		}
	}

	/**
	 * Shared by empty(); matches rejects it by identity only, so another item with the same empty
	 * fields is not excluded.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.ASSET);

	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public String url;
	public Kind kind;

	AudioItem(String title, String description, String url, Kind kind) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.kind = kind;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return kind == Kind.ASSET;
	}

	public boolean isRemote() {
		return kind == Kind.FILE || kind == Kind.STREAM;
	}

	/** Whether the url is worth showing, as for a remote track. */
	public boolean hasUrl() {
		// An asset or playlist never counts as having a url, even when its url field is filled.
		return isRemote() && url.length() > 0;
	}

	/** Same url, title and kind; the empty item matches nothing. */
	public boolean matches(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && url.equals(other.url)
				&& title.equals(other.title) && kind == other.kind;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same and a null beside a non-null never is; otherwise identity or
		// matches decides.
		return (a == null) ? b == null : a == b || a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(kind.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the three reads take title,
			// description and url in the order writeToParcel wrote them, then the kind by name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Kind.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
