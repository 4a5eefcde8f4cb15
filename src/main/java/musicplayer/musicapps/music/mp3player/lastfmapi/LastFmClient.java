/*
 * Talks to the Last.fm web service. fetchArtistInfo and postScrobble each build a parameter map,
 * and call() sends it with HttpURLConnection as a GET query or a POST form, then reads the whole
 * reply as a JSON object. getArtistInfo and scrobble wrap the blocking methods on one daemon
 * thread, so requests run one at a time in submission order. Artist results are posted back to the
 * main thread. There is a single shared client tied to the application context, and it reads the
 * base URL from preferences again on every request.
 */
package musicplayer.musicapps.music.mp3player.lastfmapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import musicplayer.musicapps.music.mp3player.lastfmapi.callbacks.ArtistInfoListener;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.ArtistQuery;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmArtist;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmUserSession;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.ScrobbleQuery;

/**
 * Client of the Last.fm 2.0 web service: artist.getinfo (GET) and track.scrobble (POST), JSON replies.
 * The base URL is the default-preferences setting "lastfm_base_url" (Last.fm itself when unset).
 * Work runs on a background thread; listeners are called on the main thread.
 */
public class LastFmClient {

    public static final String PREF_BASE_URL = "lastfm_base_url";
    public static final String DEFAULT_BASE_URL = "https://ws.audioscrobbler.com/2.0/";
    /** Placeholders: the app carries no real Last.fm API account. */
    static final String API_KEY = "";
    /**
     * This is appended after the sorted parameters in signature() before hashing.
     */
    static final String API_SECRET = "";

    private static final String TAG = "LastFmClient";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The same 15-second limit applies to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static LastFmClient instance;

    private final Context context;
    /**
     * A single thread means a scrobble queued after an artist lookup waits for the lookup to
     * finish. As a daemon thread it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "lastfm");
        thread.setDaemon(true);
        return thread;
    });

    private LastFmClient(Context context) {
        this.context = context;
    }

    public static synchronized LastFmClient getInstance(Context context) {
        // The application context keeps the shared client from holding on to an Activity. The
        // passed context is used only when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new LastFmClient(app);
        }
        return instance;
    }

    public String getBaseUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, null);
        // An unset value and an empty string both fall back to the default.
        return TextUtils.isEmpty(url) ? DEFAULT_BASE_URL : url;
    }

    /** Looks the artist up in the background; the listener hears on the main thread. */
    public void getArtistInfo(final ArtistQuery query, final ArtistInfoListener listener) {
        // Any I/O, JSON or runtime failure is logged and leaves artist null. An error reply from
        // Last.fm also gives null, so both reach onArtistInfoFailed.
        executor.execute(() -> {
            LastfmArtist artist = null;
            try {
                artist = fetchArtistInfo(query);
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "artist.getinfo failed: " + e);
            }
            // An effectively final copy is needed because the lambda posted below captures it.
            final LastfmArtist result = artist;
            if (listener != null) {
                // The listener is always called on the main looper, never on the lastfm thread,
                // and a null listener skips the post entirely.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (result != null) {
                        listener.onArtistInfoLoaded(result);
                    } else {
                        listener.onArtistInfoFailed();
                    }
                });
            }
        });
    }

    /** Scrobbles in the background with the stored session; without a session nothing is sent. */
    public void scrobble(final ScrobbleQuery query) {
        // The boolean result is dropped, and failures are only logged, so callers get no word on
        // whether the scrobble was accepted.
        executor.execute(() -> {
            try {
                postScrobble(query);
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "track.scrobble failed: " + e);
            }
        });
    }

    /** Blocking artist.getinfo; null when Last.fm answers an error. Not for the main thread. */
    public LastfmArtist fetchArtistInfo(ArtistQuery query) throws IOException, JSONException {
        // Insertion order fixes the query string as method, artist, api_key, format. This request
        // is unsigned, so the order matters only for readability.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("method", "artist.getinfo");
        params.put("artist", query.mArtist);
        params.put("api_key", API_KEY);
        params.put("format", "json");
        JSONObject reply = call("GET", params);
        JSONObject json = reply.optJSONObject("artist");
        // An error object in the reply, or a missing artist object, ends the lookup with null
        // instead of an exception.
        if (reply.has("error") || json == null) {
            Log.d(TAG, "artist.getinfo: " + reply.optString("message"));
            return null;
        }
        LastfmArtist artist = new LastfmArtist();
        // When the reply has no name, the queried name is used.
        artist.mName = json.optString("name", query.mArtist);
        artist.mUrl = json.optString("url", null);
        List<LastfmArtist.Artwork> images = new ArrayList<>();
        JSONArray array = json.optJSONArray("image");
        // A reply without an image array leaves the list empty, and the check below then turns it
        // into null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject image = array.getJSONObject(i);
            String url = image.optString("#text");
            // Entries with an empty URL are dropped before sorting and counting.
            if (!TextUtils.isEmpty(url)) {
                images.add(new LastfmArtist.Artwork(url, image.optString("size")));
            }
        }
        final List<String> order = Arrays.asList(LastfmArtist.SIZES);
        // The sort orders entries by their position in SIZES, and unknown sizes rank after "mega".
        // For example, sizes "mega", "foo", "small" become small (0), mega (4), foo (5).
        // Collections.sort is stable, so ties keep reply order.
        Collections.sort(images, new Comparator<LastfmArtist.Artwork>() {
            @Override
            public int compare(LastfmArtist.Artwork a, LastfmArtist.Artwork b) {
                return rank(order, a.mSize) - rank(order, b.mSize);
            }
        });
        // The list is kept only when it has at least as many entries as SIZES has names. With four
        // usable URLs, mArtwork is null.
        artist.mArtwork = images.size() >= LastfmArtist.SIZES.length ? images : null;
        return artist;
    }

    /** Blocking track.scrobble; true when accepted. False without a stored session. */
    public boolean postScrobble(ScrobbleQuery query) throws IOException, JSONException {
        // Without a stored session no request is made and the method returns false.
        LastfmUserSession session = LastfmUserSession.getSession(context);
        if (session == null) {
            return false;
        }
        // TreeMap keeps keys sorted, which signature() relies on. The signed keys are api_key,
        // artist, method, sk, timestamp, track. api_sig and format are added after signing, so
        // neither is part of the hash.
        Map<String, String> params = new TreeMap<>();
        params.put("method", "track.scrobble");
        params.put("artist", query.mArtist);
        params.put("track", query.mTrack);
        params.put("timestamp", String.valueOf(query.mTimestamp));
        params.put("sk", session.mSessionKey);
        params.put("api_key", API_KEY);
        params.put("api_sig", signature(params));
        params.put("format", "json");
        JSONObject reply = call("POST", params);
        // An error reply returns false rather than throwing, so only I/O or JSON trouble reaches
        // the catch in scrobble.
        if (reply.has("error")) {
            Log.d(TAG, "track.scrobble: " + reply.optString("message"));
            return false;
        }
        return true;
    }

    private static int rank(List<String> order, String size) {
        // A size that is not in the list ranks as order.size(), which places it after every known
        // size.
        int i = order.indexOf(size);
        return i < 0 ? order.size() : i;
    }

    private JSONObject call(String method, Map<String, String> params) throws IOException, JSONException {
        // The same encoded form serves as the query string for GET and as the body for POST.
        String form = encode(params);
        URL url = new URL("GET".equals(method) ? getBaseUrl() + "?" + form : getBaseUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // URLEncoder output is ASCII, so the UTF-8 byte length equals the string length. The
            // fixed length mode declares exactly that count.
            if ("POST".equals(method)) {
                byte[] body = form.getBytes(UTF8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // Last.fm answers errors as JSON too, also with an HTTP error status
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream may return null when an error status carries no body. That case
            // becomes an IOException naming the status code.
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream, collecting the whole body
                // before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A body that is not a JSON object throws JSONException, which the background
                // wrappers catch and log.
                return new JSONObject(new String(bytes.toByteArray(), UTF8));
            } finally {
                in.close();
            }
        } finally {
            // The finally block disconnects on success and on every exception path.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Pairs follow the map's iteration order and are joined by '&'. A null value is sent as
        // empty. For example, artist "AC/DC" is encoded as artist=AC%2FDC, and a space becomes
        // '+'.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /** api_sig: md5 of the parameters sorted by name (name + value, no format) and the secret. */
    private static String signature(Map<String, String> sortedParams) {
        // The raw, unencoded name and value are concatenated in the map's order, so the caller
        // must pass a sorted map.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sortedParams.entrySet()) {
            sb.append(e.getKey()).append(e.getValue() == null ? "" : e.getValue());
        }
        sb.append(API_SECRET);
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 32 in all. Masking with 0xff
            // keeps negative bytes from printing sign-extended; for example, -1 prints as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(UTF8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires an MD5 implementation, so this branch is not expected to
            // be reached.
            throw new IllegalStateException(e);
        }
    }
}
