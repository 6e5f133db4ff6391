/*
 * Holds one podcast's (or the radio's) tracks, which track is current, and how the list advances,
 * and builds and saves such lists. PlaylistExpander collects resource entries, resolves remote
 * paths against a shared base address, and expands each FEED entry by reading its RSS over HTTP,
 * giving a Playlist whose first track is current. next and previous move the current index
 * according to the repeat and shuffle modes. PlaylistLoader writes a playlist as a timestamp line
 * followed by JSON, and reads it back in two steps: load for the timestamp, then readPlaylist for
 * the JSON. Both helpers keep a volatile state that another thread may set to cancelled.
 */
package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one podcast (or the radio), with the current position and the repeat and shuffle
 * modes. Built from a podcast's resource arrays by PlaylistExpander, kept in a file by
 * PlaylistLoader.
 */
public class Playlist
{
    private static final String TAG = "Playlist";
    /** Preference holding the base address remote entries of the resource arrays are read from. */
    static final String PREF_STUB_HOST = "stub_host";

    /**
     * OFF stops at the last track; ONE_TRACK replays the current track only when it ends by
     * itself; ALL_TRACKS wraps round in both directions.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE makes next pick a random track other than the current one; previous ignores it and
     * always steps back in list order.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode
    {
        MANUAL, AUTOMATIC
    }

    /** MANUAL: built from the app's own resource arrays; AUTOMATIC: read from a saved file. */
    public enum PlaylistSource
    {
        MANUAL, AUTOMATIC
    }

    /**
     * Base address for remote entries written as paths in the resource arrays. Set from the
     * stub_host preference (default R.string.stub_host) whenever a screen creates an expander.
     */
    private static String baseAddress = "";

    /**
     * Falls back to the name when no id is given (see setName); isSamePlaylist compares only this
     * field.
     */
    public String id;
    public String name;
    /** Asset folder the asset uris are relative to: the part of the name before its last '/'. */
    public String folder;
    /** Episode screen class that shows this playlist's items, and its simple name. */
    public String className;
    public String classNameFragment;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Playback state of the current track, read by PlaylistAdapter for its row status; it is
     * neither written by toJson nor set by the builders.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String author;
    public String description;
    public String link;
    public String imageUrl;
    public String album;
    public String artist;
    public String genre;
    public String category;
    /** The resource entries this playlist was built from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Filled only by the expander, by readChannel and by fromJson; no public method adds or
     * removes items.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; every public setter only stores an index that isValidIndex
     * accepts.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    public static boolean isLoggingEnabled()
    {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * A playlist is expandable when one of its resource entries is a feed, so its episodes have
     * to be fetched (by the playlist manager) before it can be shown.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so a types entry with no matching file is never
        // looked at.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            // valueOf throws IllegalArgumentException for a type name that is not in the enum, so
            // every entry checked before a FEED one must hold a valid name. A FEED entry with an
            // empty path does not count.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        // Returns null for -1 and for any out-of-range index, so getUri and getCurrentItem can be
        // called before a track is chosen.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Makes the given track the current one; false (and no change) when there is no such track.
     */
    public boolean setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
            return true;
        }
        return false;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        // The validity check keeps a stale index from matching; while currentIndex is -1, no index
        // counts as current.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Compares with AudioItem.isSameAs, while indexOfUri compares only the uri string; both return
     * the first match, or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist (the same podcast's list), though maybe another copy of it.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // A playlist with a null id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track. With SHUFFLE any other track is picked. ONE_TRACK keeps the current
     * track when it ended by itself; ALL_TRACKS wraps round at the end. Returns false when there
     * is no next track.
     */
    public boolean next(AdvanceMode mode)
    {
        // The checks run in a fixed order: the ONE_TRACK repeat, then shuffle, then a plain step,
        // then the ALL_TRACKS wrap. Moving one of them changes which mode takes priority.
        int size = items.size();
        if (size == 0)
        {
            return false;
        }
        // Only an automatic advance repeats the track; a manual next under ONE_TRACK still moves
        // on as if the mode were OFF.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        // With one track, shuffle has nothing else to pick, so the sequential rules below decide.
        // With more tracks, this branch always returns true, so a shuffled list never ends,
        // whatever the repeat mode is.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1)
        {
            if (!isValidIndex(currentIndex))
            {
                currentIndex = random.nextInt(size);
                return true;
            }
            // Draws from size - 1 slots and shifts every draw at or past the current index up by
            // one, so the current track is never picked. With size 5 and current 2, the draws 0..3
            // map to 0, 1, 3 and 4.
            int index = random.nextInt(size - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        // From -1 (no track yet), this moves to track 0.
        if (currentIndex + 1 < size)
        {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; from the first one to the last with ALL_TRACKS. Returns false
     * when there is none.
     */
    public boolean previous()
    {
        int size = items.size();
        // The upper bound keeps a stale index past the end from being decremented.
        if (currentIndex > 0 && currentIndex < size)
        {
            currentIndex--;
            return true;
        }
        // Reached from track 0, or when there is no current track; either way, ALL_TRACKS goes to
        // the last track.
        if (size > 0 && repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = size - 1;
            return true;
        }
        return false;
    }

    private static String resolve(String path, AudioItem.TrackType type)
    {
        if (type == AudioItem.TrackType.ASSET || type == AudioItem.TrackType.LOCAL_FILE
            || path.startsWith("http://") || path.startsWith("https://"))
        {
            return path;
        }
        // Reads the static base address at call time, so it uses whatever the last expander
        // constructed with a Context stored there.
        String base = baseAddress.endsWith("/") ? baseAddress : baseAddress + "/";
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Writes the settings and the metadata of every item. folder and classNameFragment are not
     * written, because fromJson derives them again through setName and setClassName. The playback
     * state and the resource arrays are not written either.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("className", className);
        json.put("source", source.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("author", author);
        json.put("description", description);
        json.put("link", link);
        json.put("imageUrl", imageUrl);
        json.put("album", album);
        json.put("artist", artist);
        json.put("genre", genre);
        json.put("category", category);
        // Stored as it is, -1 included; fromJson restores it only when it is a valid index.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("description", item.description);
            o.put("date", item.date);
            o.put("duration", item.duration);
            o.put("type", item.type.name());
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Playlist fields are read with optString, but the item fields, the modes, items and
     * currentIndex are read with the get methods, which throw JSONException when a key is missing.
     * readPlaylist turns that exception into an IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.setName(json.optString("id", null), json.optString("name", null));
        playlist.setClassName(json.optString("className", null));
        // Marks the playlist as read from a saved file, whatever source was saved.
        playlist.source = PlaylistSource.AUTOMATIC;
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.genre = json.optString("genre", null);
        playlist.category = json.optString("category", null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
            item.artist = o.getString("artist");
            item.album = o.getString("album");
            item.year = o.getString("year");
            item.date = o.getString("date");
            item.duration = o.getInt("duration");
            playlist.items.add(item);
        }
        // setCurrentIndex rejects an index outside the items read, so the playlist keeps -1 in
        // that case.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * The folder is the name's part before its last slash: "a/b/c" gives "a/b". A name with no
     * slash, a name with a leading slash only (slash at 0), or a null name gives "".
     */
    private void setName(String id, String name)
    {
        this.id = id != null ? id : name;
        this.name = name;
        int slash = name != null ? name.lastIndexOf('/') : -1;
        folder = slash > 0 ? name.substring(0, slash) : "";
    }

    private void setClassName(String className)
    {
        this.className = className;
        // Keeps the part after the last dot: "x.y.Foo" gives "Foo", and a name with no dot is kept
        // whole.
        classNameFragment = className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
    }

    /**
     * Keeps a playlist in an app file: the first line is the time it was written (ms), the rest
     * the playlist as JSON. load reads the time, readPlaylist the rest, so a stale file need not
     * be parsed. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        /**
         * PENDING is also the state between load and readPlaylist. CANCELLED, once set, is never
         * replaced by the loader's own transitions.
         */
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so a cancel from another thread is seen by the next check in load or
         * readPlaylist.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * Must be set through the one-argument constructor before save, which serializes it;
         * readPlaylist replaces it with the playlist it reads.
         */
        private Playlist playlist;
        /**
         * Set by load only, so readPlaylist must follow a load call on the same loader.
         */
        private String filename;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads only the first line, so callers can compare the timestamp with their own limit
         * before paying for the JSON parse. On success, the state goes back to PENDING, ready for
         * readPlaylist.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }
            state = LoaderState.RUNNING;
            this.filename = filename;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8));
            try
            {
                // readLine returns null on an empty file, and the trim then throws the
                // NullPointerException caught below. A non-numeric first line throws
                // NumberFormatException. Both leave the state FAILED.
                timestamp = Long.parseLong(reader.readLine().trim());
                if (!isCancelled())
                {
                    // Skipped when another thread cancelled during the read, so the cancel is not
                    // lost.
                    state = LoaderState.PENDING;
                }
            }
            catch (NumberFormatException | NullPointerException e)
            {
                state = LoaderState.FAILED;
            }
            finally
            {
                reader.close();
            }
        }

        /**
         * Returns null when the loader was cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            if (isCancelled())
            {
                return null;
            }
            state = LoaderState.RUNNING;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            try
            {
                // Drops the timestamp line that load has already read.
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    text.append(line).append('\n');
                }
            }
            finally
            {
                reader.close();
            }
            try
            {
                // The JSON is parsed even when a cancel arrives during the read; the playlist is
                // still returned, and only the FINISHED state is withheld.
                playlist = fromJson(new JSONObject(text.toString()));
                if (!isCancelled())
                {
                    state = LoaderState.FINISHED;
                }
                return playlist;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            String text;
            try
            {
                // The timestamp and the JSON are built in full before the file is opened, so a
                // serialization error leaves any existing file as it was.
                text = System.currentTimeMillis() + "\n" + playlist.toJson().toString() + "\n";
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            // MODE_PRIVATE replaces an existing file with the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            finally
            {
                out.close();
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist from a podcast's entries (file, title, description and type of each). A
     * FEED entry is read over HTTP and each of its items with an enclosure becomes a REMOTE_FILE
     * item. Remote entries written as paths are taken relative to the base address. cancel may be
     * called from another thread while build runs.
     */
    public static class PlaylistExpander
    {
        /**
         * Unlike the loader, the expander has no failure state: a feed that cannot be read ends in
         * FINISHED with a null result.
         */
        private enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Volatile so cancel, called from another thread, is seen at the checks inside build.
         */
        private volatile State state = State.PENDING;
        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String author;
        public String description;
        public String link;
        public String imageUrl;
        public String album;
        public String artist;
        public String genre;
        public String category;
        /**
         * Starts as empty arrays so that the first expand call takes the given arrays directly
         * (see concat).
         */
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * Sets the static base address that is shared by every later resolve call, including
         * builds on expanders made with the other constructor.
         */
        public PlaylistExpander(Context context)
        {
            baseAddress = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_STUB_HOST, context.getString(R.string.stub_host));
        }

        /**
         * Leaves the base address as the last Context-taking constructor set it.
         */
        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds entries after those the expander already holds.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The four arrays are joined in parallel, so entry i of each one must describe the
            // same track.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] concat(String[] a, String[] b)
        {
            // When the held array is empty, it returns the new array itself rather than a copy.
            if (a == null || a.length == 0)
            {
                return b;
            }
            String[] both = new String[a.length + b.length];
            System.arraycopy(a, 0, both, 0, a.length);
            System.arraycopy(b, 0, both, a.length, b.length);
            return both;
        }

        /**
         * Returns the playlist, or null when cancelled or when a feed could not be read.
         */
        public Playlist build()
        {
            // An expander cancelled before build gives null at once.
            if (isCancelled())
            {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.setName(id, name);
            playlist.setClassName(detailActivityClassName);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.category = category;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // Each entry's type is parsed before its path is resolved. An unknown type name throws
            // IllegalArgumentException from valueOf.
            for (int i = 0; i < files.length; i++)
            {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                String uri = resolve(files[i], type);
                if (type == AudioItem.TrackType.FEED)
                {
                    try
                    {
                        // The feed's episodes are appended in feed order at this entry's position,
                        // among the other entries' items.
                        readFeed(uri, playlist);
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        // A single unreadable feed makes the whole build return null, discarding
                        // any items already collected.
                        Log.w(TAG, "Cannot read feed " + uri, e);
                        state = State.FINISHED;
                        return null;
                    }
                }
                else
                {
                    AudioItem item = new AudioItem(uri, titles[i], descriptions[i], type);
                    // Artist falls back to the author, then to ""; album falls back to "".
                    // readChannel relies on these non-null values when it calls length() on them.
                    item.artist = artist != null ? artist : (author != null ? author : "");
                    item.album = album != null ? album : "";
                    playlist.items.add(item);
                }
                // Checked after each entry, so a cancel takes effect between feeds. The state
                // stays CANCELLED, and the partial playlist is dropped.
                if (isCancelled())
                {
                    return null;
                }
            }
            // A playlist with no items keeps currentIndex at -1.
            if (playlist.items.size() > 0)
            {
                playlist.currentIndex = 0;
            }
            state = State.FINISHED;
            return playlist;
        }

        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                // Any status other than 200 is treated as a failure, including redirects that
                // HttpURLConnection does not follow itself.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration or from its
                // default.
                parser.setInput(in, null);
                readChannel(parser, playlist);
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * Channel title, author, description, link and image fill what the expander was not
         * given; each item with an enclosure becomes one episode.
         */
        private void readChannel(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException
        {
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            boolean inImage = false;
            // Walks every parser event once. item is non-null only between an item start tag and
            // its end tag, which is how episode fields are kept apart from channel fields. inImage
            // does the same for the channel image block.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.END_TAG)
                {
                    String tag = localName(parser);
                    // An item end tag with no item open is ignored; the item is cleared either
                    // way, so fields that follow go to the channel.
                    if ("item".equals(tag) && item != null)
                    {
                        // Only items that had an enclosure with a url attribute become episodes;
                        // the others are dropped.
                        if (item.uri != null)
                        {
                            if (item.artist.length() == 0 && channelAuthor != null)
                            {
                                item.artist = channelAuthor;
                            }
                            if (item.album.length() == 0 && channelTitle != null)
                            {
                                item.album = channelTitle;
                            }
                            playlist.items.add(item);
                        }
                        item = null;
                    }
                    else if ("image".equals(tag))
                    {
                        inImage = false;
                    }
                    // Other end tags carry nothing. End tags of elements read with nextText are
                    // consumed by nextText and never reach this loop.
                    continue;
                }
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String tag = localName(parser);
                if ("item".equals(tag))
                {
                    // Starts with a null uri (filled by the enclosure tag) and empty title and
                    // description.
                    item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE_FILE);
                }
                else if ("enclosure".equals(tag) && item != null)
                {
                    item.uri = parser.getAttributeValue(null, "url");
                }
                else if ("image".equals(tag))
                {
                    inImage = true;
                    // Catches an image tag that has an href attribute (a prefixed tag such as
                    // "itunes:image" also has the local name "image"). An image already present
                    // wins over it.
                    String href = parser.getAttributeValue(null, "href");
                    if (href != null && playlist.imageUrl == null)
                    {
                        playlist.imageUrl = href;
                    }
                }
                else if (item != null)
                {
                    if ("title".equals(tag))
                    {
                        item.title = parser.nextText().trim();
                    }
                    else if ("description".equals(tag) || "summary".equals(tag))
                    {
                        item.description = parser.nextText().trim();
                    }
                    else if ("pubDate".equals(tag))
                    {
                        item.date = parser.nextText().trim();
                        // Takes the first free-standing four-digit number as the year. In an RFC
                        // 822 date, the day has two digits, so the match is the year; with no
                        // match the year is "".
                        Matcher year = Pattern.compile("\\b(\\d{4})\\b").matcher(item.date);
                        item.year = year.find() ? year.group(1) : "";
                    }
                    else if ("author".equals(tag))
                    {
                        item.artist = parser.nextText().trim();
                    }
                    else if ("duration".equals(tag))
                    {
                        // Matches prefixed tags as well, through localName; a value that cannot be
                        // parsed becomes 0 seconds.
                        item.duration = parseDuration(parser.nextText().trim());
                    }
                }
                else if (inImage)
                {
                    // Inside an RSS image block, the url child gives the image address, unless an
                    // href or an earlier image has already set one.
                    if ("url".equals(tag) && playlist.imageUrl == null)
                    {
                        playlist.imageUrl = parser.nextText().trim();
                    }
                }
                else if ("title".equals(tag))
                {
                    // The channel title is not stored on the playlist; it only fills the album of
                    // items that have none. The expander's name is kept.
                    channelTitle = parser.nextText().trim();
                }
                else if ("author".equals(tag))
                {
                    // Kept for the artist of items without an author of their own. It is stored as
                    // the playlist author only when the expander had none.
                    channelAuthor = parser.nextText().trim();
                    if (playlist.author == null)
                    {
                        playlist.author = channelAuthor;
                    }
                }
                else if ("description".equals(tag) && playlist.description == null)
                {
                    playlist.description = parser.nextText().trim();
                }
                else if ("link".equals(tag) && parser.getPrefix() == null && playlist.link == null)
                {
                    // The prefix check skips namespaced link tags (for example atom:link), so only
                    // the plain RSS link is taken.
                    playlist.link = parser.nextText().trim();
                }
            }
        }

        /**
         * Tag name without its namespace prefix: "itunes:author" is "author".
         */
        private static String localName(XmlPullParser parser)
        {
            String name = parser.getName();
            // With no colon, indexOf returns -1, and the whole name is kept.
            return name.substring(name.indexOf(':') + 1);
        }

        /**
         * "3600", "60:00" and "1:00:00" are all 3600 seconds; anything else is 0.
         */
        private static int parseDuration(String text)
        {
            int seconds = 0;
            try
            {
                for (String part : text.split(":"))
                {
                    // Each colon-separated part is shifted one base-60 place: "1:00:00" gives 1,
                    // then 60, then 3600.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            }
            catch (NumberFormatException e)
            {
                // An empty string or any non-numeric part makes the whole value 0, not a partial
                // sum.
                return 0;
            }
            return seconds;
        }
    }
}
