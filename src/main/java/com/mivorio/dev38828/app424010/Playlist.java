/*
 * Holds an ordered list of audio items and a current index, which next and previous move according
 * to the repeat and shuffle modes. Three helpers create playlists. Builder makes one from a path
 * and items. PlaylistExpander makes one from parallel resource arrays and fetched feeds.
 * PlaylistLoader reads one from a binary file in app storage and writes it back in the same field
 * order. The loader's and expander's volatile states let a cancel from another thread be seen
 * between items. A playlist made from a loader takes over the loader's item list rather than
 * copying it.
 */
package com.mivorio.dev38828.app424010;

import android.content.ContentValues;
import android.content.Context;

import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index and the play modes.
 */
public class Playlist {

    public enum Ordering { MANUAL, ALPHABETICAL, DATE }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: the user asked, or the track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists for shuffle picks, so a shuffled next may land on the current track
     * again.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String path;
    public String source;
    public String folder;
    public Ordering order = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the items were built, in epoch ms. */
    public long updated;
    /**
     * Public and replaceable, so it may be null; size() and the index checks treat null as an
     * empty list.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String className;
    public String classNameKey;

    /**
     * -1 means no current track; getCurrentItem returns null for it and for any index outside the
     * items.
     */
    private int currentIndex = -1;

    /**
     * Only this class's helpers create bare playlists, and they then fill the public fields
     * themselves.
     */
    private Playlist() {
    }

    /**
     * The playlist the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, from load or from its Playlist constructor, or this
        // throws NullPointerException. Fields are copied one by one, but items is the same list
        // object, so adding to either playlist changes both. playbackState is not copied and
        // starts as Stopped.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        author = p.author;
        imageUrl = p.imageUrl;
        description = p.description;
        link = p.link;
        path = p.path;
        source = p.source;
        folder = p.folder;
        order = p.order;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        updated = p.updated;
        items = p.items;
        className = p.className;
        classNameKey = p.classNameKey;
        currentIndex = p.currentIndex;
    }

    /**
     * The podcast playlist is built by the playlist manager from its resource arrays.
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Nothing has to be set up before playlists are compared.
     */
    public static void prepare() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes clear the selection: with 3 items, setCurrentIndex(3) stores -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when nothing is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * Returns the first match only; a null url matches nothing, not even items whose url is null.
     */
    public int indexOf(String url) {
        for (int i = 0, n = size(); i < n; i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A finished track repeats under ONE_TRACK; past the end the index
     * wraps under ALL_TRACKS and becomes -1 otherwise. SHUFFLE picks any track.
     */
    public void next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A MANUAL skip under ONE_TRACK also reaches this step. Shuffle never runs off the
            // end, so here the index never becomes -1.
            currentIndex = random.nextInt(n);
        } else if (currentIndex + 1 < n) {
            // From -1 this starts at 0, since -1 + 1 < n.
            currentIndex++;
        } else {
            // With 3 items at index 2, ALL_TRACKS gives 0, while OFF, or ONE_TRACK on a manual
            // skip, gives -1.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /**
     * Moves to the previous track, wrapping to the last one under ALL_TRACKS.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Applies to index 0 and to -1; with no items, size() - 1 is -1.
            currentIndex = size() - 1;
        } else {
            // Otherwise the index stays at 0, so previous never stops playback the way next can;
            // shuffle plays no part here.
            currentIndex = size() > 0 ? 0 : -1;
        }
    }

    /**
     * The same playlist: same identity, modes, update time and items.
     */
    public boolean isSameAs(Playlist other) {
        // Items are compared with List.equals, so order and element equality matter. currentIndex,
        // playbackState, author, imageUrl, description, link and the class names are not compared.
        return other == this || (other != null && eq(path, other.path) && eq(id, other.id)
                && eq(source, other.source) && eq(folder, other.folder) && shuffleMode == other.shuffleMode
                && order == other.order && repeatMode == other.repeatMode && updated == other.updated
                && eq(items, other.items) && eq(name, other.name));
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static class Builder {
        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        public String path;
        public State state = State.PENDING;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        public Builder(Context context) {
        }

        /**
         * A null items field leaves the playlist's own empty list; otherwise the builder's list is
         * shared, not copied. The path fills both id and path, and activityClassName fills both
         * class name fields.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = path;
            p.path = path;
            if (items != null) {
                p.items = items;
            }
            p.updated = timestamp;
            p.order = ordering;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.className = activityClassName;
            p.classNameKey = activityClassName;
            return p;
        }
    }

    /**
     * Reads a playlist from a file in the app's files, and writes one.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load between items.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist's items were built, in epoch ms. */
        public long timestamp;
        /**
         * Filled by load or by the constructor, and read by write and by Playlist(PlaylistLoader,
         * Context).
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.updated;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file is missing
         */
        public void load(Context context, String filename) throws IOException {
            // Fields are read in exactly the order write puts them, so any change must be made to
            // both.
            state = LoadState.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                Playlist p = new Playlist();
                timestamp = in.readLong();
                p.updated = timestamp;
                p.id = readString(in);
                p.name = readString(in);
                p.author = readString(in);
                p.imageUrl = readString(in);
                p.description = readString(in);
                p.link = readString(in);
                p.path = readString(in);
                p.source = readString(in);
                p.folder = readString(in);
                p.className = readString(in);
                p.classNameKey = readString(in);
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException.
                p.order = Ordering.valueOf(in.readUTF());
                p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                // The stored index is taken as is; getCurrentItem yields null if it falls outside
                // the loaded items.
                p.currentIndex = in.readInt();
                // A cancel stops reading between items, keeping the items read so far.
                for (int i = 0, n = in.readInt(); i < n && !isCancelled(); i++) {
                    AudioItem item = new AudioItem();
                    item.url = readString(in);
                    item.title = readString(in);
                    item.description = readString(in);
                    item.album = readString(in);
                    item.artist = readString(in);
                    item.date = readString(in);
                    item.duration = in.readInt();
                    item.source = AudioItem.Type.valueOf(in.readUTF());
                    p.items.add(item);
                }
                // Stored even after a cancel, so the loader then holds a partial playlist while
                // its state stays CANCELLED.
                playlist = p;
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } catch (IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes updated, eleven optional strings, the three mode names, the current index and the
         * item count. Each item then adds six optional strings, its duration and its type name.
         * The stream is left open for the caller, and the modes and each item's source must be
         * non-null.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            out.writeLong(p.updated);
            writeString(out, p.id);
            writeString(out, p.name);
            writeString(out, p.author);
            writeString(out, p.imageUrl);
            writeString(out, p.description);
            writeString(out, p.link);
            writeString(out, p.path);
            writeString(out, p.source);
            writeString(out, p.folder);
            writeString(out, p.className);
            writeString(out, p.classNameKey);
            out.writeUTF(p.order.name());
            out.writeUTF(p.shuffleMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeInt(p.currentIndex);
            // size() writes 0 for a null item list and the loop then writes no items, so the file
            // still loads.
            out.writeInt(p.size());
            for (int i = 0, n = p.size(); i < n; i++) {
                AudioItem item = p.items.get(i);
                writeString(out, item.url);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.album);
                writeString(out, item.artist);
                writeString(out, item.date);
                out.writeInt(item.duration);
                out.writeUTF(item.source.name());
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A leading false marks null, so null and an empty string stay distinct through a
            // write and a read.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // "ab" takes 5 bytes: the flag, a two-byte length of 2, then the two characters; null
            // takes only the flag. writeUTF rejects strings whose encoded form exceeds 65535
            // bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that cancel from another thread stops addTracks before its next entry.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String className;
        private final String id;
        private final String name;
        /**
         * Collects tracks over several addTracks calls until build.
         */
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays of different lengths, or a type that names no AudioItem.Type, end in ERROR. A FEED
         * entry is fetched here, on the caller's thread: each of its items with an enclosure becomes
         * a REMOTE track, in feed order. A feed that can't be fetched or read ends in ERROR.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; after ERROR, CANCELLED or DONE, the
            // loop below adds nothing.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Three files with two titles end here before any entry is added; a null array throws
            // NullPointerException instead.
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                state = ExpandState.ERROR;
                return this;
            }
            // An entry whose feed is already being fetched still adds its episodes before a cancel
            // takes effect.
            for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.url = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                try {
                    builder.type = AudioItem.Type.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    state = ExpandState.ERROR;
                    return this;
                }
                if (builder.type != AudioItem.Type.FEED) {
                    items.add(builder.build());
                    continue;
                }
                try {
                    // Entries without a media_link are skipped, so a feed with no enclosures adds
                    // nothing and is not an error.
                    for (ContentValues entry : RssService.fetch(files[i], true)) {
                        if (entry.getAsString("media_link") != null) {
                            AudioItem.Builder episode = new AudioItem.Builder();
                            episode.url = entry.getAsString("media_link");
                            episode.title = entry.getAsString("title");
                            episode.description = entry.getAsString("description");
                            AudioItem item = episode.build();
                            item.date = entry.getAsString("pubdate");
                            item.duration = parseDuration(entry.getAsString("duration"));
                            items.add(item);
                        }
                    }
                } catch (IOException | XmlPullParserException | NumberFormatException e) {
                    // A bad duration in any one episode fails the whole expansion. Episodes added
                    // before it stay in items, but build then returns null.
                    state = ExpandState.ERROR;
                    return this;
                }
            }
            return this;
        }

        /**
         * An itunes:duration, given as H:MM:SS, MM:SS or seconds, in seconds; 0 when missing.
         */
        private static int parseDuration(String text) {
            // Each part multiplies the running total by 60 before it is added: "1:02:03" gives
            // ((1*60)+2)*60+3 = 3723, and "75" gives 75. An empty or non-numeric part, as in
            // "1::2", throws NumberFormatException.
            int seconds = 0;
            if (text != null && text.length() > 0) {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            }
            return seconds;
        }

        /**
         * Returns null after an error or a cancel.
         */
        public Playlist build() {
            // Works once, because it sets DONE and a second call therefore returns null.
            if (state != ExpandState.RUNNING && state != ExpandState.PENDING) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.path = id;
            p.name = name;
            p.author = author;
            p.imageUrl = imageUrl;
            p.description = description;
            p.link = link;
            p.className = className;
            p.classNameKey = className;
            // Copied, so the playlist does not share the expander's list.
            p.items = new ArrayList<AudioItem>(items);
            // isSameAs compares this time, so an expansion of the same arrays made at another
            // moment counts as a different playlist.
            p.updated = System.currentTimeMillis();
            state = ExpandState.DONE;
            return p;
        }

        public void cancel() {
            // Sets CANCELLED from any state, even DONE; build afterwards returns null.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
