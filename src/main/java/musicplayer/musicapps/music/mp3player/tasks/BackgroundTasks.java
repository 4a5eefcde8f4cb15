/*
 * Runs an action once on RxJava's io scheduler and returns a Disposable the caller can dispose; if
 * the action throws, its stack trace is printed.
 */
package musicplayer.musicapps.music.mp3player.tasks;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public final class BackgroundTasks {

    private BackgroundTasks() {
    }

    /** Runs the action on the io scheduler; errors are logged. */
    public static Disposable run(Action action) {
        return Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, Throwable::printStackTrace);
    }
}
