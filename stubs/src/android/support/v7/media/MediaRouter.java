/*
 * Stand-in (stubs/) of the support library's MediaRouter (mediarouter-v7 is not served): two
 * routes, this device (index 0) and the stand-in Cast device (index 1). Selecting the Cast route
 * starts a Cast session through CastContext's SessionManager; selecting this device or
 * unselecting ends it.
 */
package android.support.v7.media;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter instance;

    private final CastContext castContext;
    private final RouteInfo castRoute = new RouteInfo("Cast device");
    /**
     * A fixed two-route list, unlike the support library, whose routes come from providers as they
     * are discovered.
     */
    private final List<RouteInfo> routes = Collections.unmodifiableList(Arrays.asList(new RouteInfo("Phone"), castRoute));

    private MediaRouter(CastContext castContext) {
        this.castContext = castContext;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        CastContext castContext = CastContext.getSharedInstance(context);
        if (instance == null || instance.castContext != castContext) {
            instance = new MediaRouter(castContext);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        if (route == castRoute) {
            castContext.getSessionManager().startSession();
        } else {
            castContext.getSessionManager().endCurrentSession(true);
        }
    }

    /**
     * Only UNSELECT_REASON_STOPPED stops the cast; for any other reason the device goes on playing.
     */
    public void unselect(int reason) {
        castContext.getSessionManager().endCurrentSession(reason == UNSELECT_REASON_STOPPED);
    }

    public static final class RouteInfo {
        private final String name;

        RouteInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
