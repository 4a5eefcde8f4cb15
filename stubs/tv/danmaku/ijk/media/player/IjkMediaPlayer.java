// Stand-in for the unserved ijkplayer library: IjkMediaPlayer, the native (FFmpeg) player. Here it
// has no native code: it plays through its own AndroidMediaPlayer (kept inside, not inherited, so
// instanceof tells the two kinds apart) and calls listeners with itself. setOption records the
// option; "start-on-prepared" (player category, default 1 as in ijkplayer) starts it after
// prepare(). It is never linked as a next player: whoever switches to it starts it.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    private static final int OPT_CATEGORY_PLAYER = 4;

    private final AndroidMediaPlayer player = new AndroidMediaPlayer();
    private final Map<String, Long> options = new HashMap<>();

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    private long option(int category, String name, long fallback) {
        Long value = options.get(category + ":" + name);
        return value != null ? value : fallback;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        player.setWakeMode(context, mode);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    @Override
    public void prepare() throws IOException {
        player.prepare();
        if (option(OPT_CATEGORY_PLAYER, "start-on-prepared", 1L) != 0L) {
            player.start();
        }
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo(msec);
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        player.setAudioSessionId(sessionId);
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /** No gapless link from this player: the next player is started by whoever switches. */
    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null
                : mp -> listener.onPrepared(IjkMediaPlayer.this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null
                : mp -> listener.onCompletion(IjkMediaPlayer.this));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null
                : (mp, what, extra) -> listener.onError(IjkMediaPlayer.this, what, extra));
    }
}
