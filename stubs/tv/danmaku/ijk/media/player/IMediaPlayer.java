// Stand-in for the unserved ijkplayer library: its player interface, with the members the code
// calls (prepare() and setNextMediaPlayer are the stand-in's own, the code needs them).
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public interface IMediaPlayer {

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    void setWakeMode(Context context, int mode);

    void setDataSource(Context context, Uri uri) throws IOException;

    void setDataSource(String path) throws IOException;

    void setAudioStreamType(int streamType);

    void prepare() throws IOException;

    void start();

    void pause();

    void reset();

    void release();

    void seekTo(long msec);

    long getDuration();

    long getCurrentPosition();

    void setVolume(float leftVolume, float rightVolume);

    void setAudioSessionId(int sessionId);

    int getAudioSessionId();

    /** Links a player to start when this one completes; only another AndroidMediaPlayer links. */
    void setNextMediaPlayer(IMediaPlayer next);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);
}
