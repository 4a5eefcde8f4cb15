package planet.music.reader.pro.player.host;

import android.content.Context;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Registers the stand-in media provider (MediaStoreStandIn) for authority "media" under Robolectric,
 * where nothing serves the host's MediaStore. Call it in each test (Robolectric forgets registered
 * providers between tests) or once at the start of the host program, then fill it with addTrack.
 */
public final class MediaStoreHost {

    private MediaStoreHost() {
    }

    /** A fresh, empty media store attached to the application, registered for "media". */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
    }

    /** The same, attached to the given context's application context. */
    public static MediaStoreStandIn install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStoreStandIn.AUTHORITY;
        info.name = MediaStoreStandIn.class.getName();
        info.packageName = context.getPackageName();
        info.exported = true;
        MediaStoreStandIn provider = new MediaStoreStandIn();
        provider.attachInfo(context.getApplicationContext(), info);
        ShadowContentResolver.registerProviderInternal(MediaStoreStandIn.AUTHORITY, provider);
        return provider;
    }
}
