// Stand-in for the unserved ijkplayer library: its AndroidMediaPlayer, handing every call on to an
// android.media.MediaPlayer; listeners are called with this player.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Every call goes straight to one MediaPlayer. ijkplayer's AndroidMediaPlayer catches
 * IllegalStateException in getDuration and getCurrentPosition and returns 0. Here these getters
 * pass any such exception from MediaPlayer on to the caller.
 */
public class AndroidMediaPlayer implements IMediaPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /** The linked next player; started at completion, as the platform's player does natively. */
    private AndroidMediaPlayer nextPlayer;

    @Override
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void prepare() throws IOException {
        mediaPlayer.prepare();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        mediaPlayer.setAudioSessionId(sessionId);
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Only another AndroidMediaPlayer can be linked (MediaPlayer.setNextMediaPlayer); for any other
     * player, or null, the link is cleared and the caller starts the next player itself.
     */
    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
        nextPlayer = next instanceof AndroidMediaPlayer ? (AndroidMediaPlayer) next : null;
        mediaPlayer.setNextMediaPlayer(nextPlayer == null ? null : nextPlayer.mediaPlayer);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener == null ? null
                : mp -> listener.onPrepared(AndroidMediaPlayer.this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener == null ? null : mp -> {
            if (nextPlayer != null) {
                nextPlayer.start();
            }
            listener.onCompletion(AndroidMediaPlayer.this);
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener == null ? null
                : (mp, what, extra) -> listener.onError(AndroidMediaPlayer.this, what, extra));
    }
}
