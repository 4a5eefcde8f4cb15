/*
 * Builds the intent that every player and queue button uses, which opens MainActivity. Also offers
 * an album's songs to the playlist picker: manageAlbumSongs queries the repository on the io
 * scheduler, turns the songs into file paths, and shows the picker on the main thread.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.annimon.stream.Stream;

import musicplayer.musicapps.music.mp3player.bottomsheet.PlaylistPickerDialog;
import musicplayer.musicapps.music.mp3player.data.MusicRepository;
import musicplayer.musicapps.music.mp3player.model.Album;
import planet.music.reader.pro.player.activities.MainActivity;

/**
 * Where the player's and the queue's buttons lead. There is no now-playing or queue screen in
 * this app, so they open the main screen.
 */
public final class PlayQueueIntents {

    private PlayQueueIntents() {
    }

    public static Intent create(Context context) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front. It closes the
        // activities above it and delivers the intent to it instead of starting a new copy.
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent createPlayerIntent(Context context) {
        return create(context);
    }

    public static void openNowPlaying(Activity activity, boolean transition) {
        // A null activity is ignored.
        if (activity != null) {
            activity.startActivity(create(activity));
        }
    }

    /** Offers the album's songs to be added to a playlist. */
    public static void manageAlbumSongs(Activity activity, Album album) {
        if (album == null) {
            return;
        }
        // Keeps songs whose albumId equals the album's id and passes on only their paths. The
        // activity must be a FragmentActivity for the picker's builder. On an error the stack
        // trace is printed and no dialog appears.
        MusicRepository.getInstance().getSongs(song -> song.albumId == album.id)
                .map(songs -> Stream.of(songs).map(song -> song.path).toList())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(paths -> new PlaylistPickerDialog.Builder((FragmentActivity) activity)
                        .setTitle(album.title)
                        .setSongPaths(paths)
                        .show(), Throwable::printStackTrace);
    }
}
