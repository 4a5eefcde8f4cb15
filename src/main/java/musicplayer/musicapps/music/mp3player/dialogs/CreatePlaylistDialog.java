/*
 * Prompts for a name and, on confirm, creates the playlist and adds the song paths passed to
 * newInstance, all through FavouriteQuery on the io scheduler. The result comes back on the main
 * thread as a number. A negative number means the name was taken. Otherwise it is addToPlaylist's
 * value, or 0 when there are no paths, and showAddedToPlaylist reports it.
 */
package musicplayer.musicapps.music.mp3player.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.R;

/**
 * Asks for a name, creates a playlist with it and adds the given songs to the new playlist.
 */
public class CreatePlaylistDialog extends DialogFragment {

    private static final String ARG_SONG_PATHS = "song_paths";

    public static CreatePlaylistDialog newInstance(ArrayList<String> songPaths) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        Bundle args = new Bundle();
        // Kept in the fragment arguments so the paths survive the dialog being recreated, for
        // example on rotation.
        args.putStringArrayList(ARG_SONG_PATHS, songPaths);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.create_new_playlist)
                .input(getString(R.string.playlist_name_hint), null, false,
                        (dialog, input) -> createPlaylist(input.toString().trim()))
                .positiveText(R.string.playlist_create)
                .negativeText(R.string.dialog_cancel)
                .build();
    }

    private void createPlaylist(String name) {
        // The application context outlives the dialog, so the toasts can still be shown after it
        // has closed.
        Context context = getActivity().getApplicationContext();
        // Worked case: "   " trims to "", so only the toast appears and nothing is created.
        if (name.isEmpty()) {
            Toast.makeText(context, R.string.playlist_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Missing arguments or paths give null; the playlist is then created empty with a count of
        // 0.
        List<String> paths = getArguments() == null ? null : getArguments().getStringArrayList(ARG_SONG_PATHS);
        // -1 stands for a name that is taken: nothing is created and nothing added.
        Single.fromCallable(() -> {
            long id = FavouriteQuery.createPlaylist(name);
            if (id < 0) {
                return -1;
            }
            return paths == null ? 0 : FavouriteQuery.addToPlaylist(id, paths);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    if (count < 0) {
                        Toast.makeText(context, context.getString(R.string.playlist_name_taken, name),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        AlbumArtUris.showAddedToPlaylist(context, count);
                    }
                }, Throwable::printStackTrace);
    }
}
