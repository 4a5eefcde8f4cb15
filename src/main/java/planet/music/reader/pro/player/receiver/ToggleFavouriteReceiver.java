package planet.music.reader.pro.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;

import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import planet.music.reader.pro.player.widgets.desktop.StandardWidget;

/**
 * The widgets' favourite button: adds the track in the extra "path" to Favourites or removes it,
 * then has both widgets redrawn from the same extras. The database work is small, so it runs here.
 */
public class ToggleFavouriteReceiver extends BroadcastReceiver {

    public static final String ACTION_TOGGLE_FAVOURITE = "planet.music.reader.pro.player.action.toggle_favourite";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_TOGGLE_FAVOURITE.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        String path = extras == null ? null : extras.getString("path");
        if (TextUtils.isEmpty(path)) {
            Log.w("ToggleFavouriteReceiver", "No track to toggle");
            return;
        }
        if (FavouriteQuery.isFavourite(context, path)) {
            FavouriteQuery.removeFromFavourites(context, path);
        } else {
            FavouriteQuery.addToPlaylist(FavouriteQuery.getFavouritesId(context), Collections.singletonList(path));
        }
        StandardWidget.updateAll(context, extras);
    }
}
