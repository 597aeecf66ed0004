/*
 * Stand-in (stubs/) of the Cast framework's CastButtonFactory: wires a MediaRouteButton so that a
 * click stands for the Cast dialog: it connects to the stand-in Cast device through MediaRouter,
 * or, while a session is on, stops casting.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.View;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(final Context context, MediaRouteButton mediaRouteButton) {
        mediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaRouter router = MediaRouter.getInstance(context);
                if (CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession() != null) {
                    router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                } else {
                    router.selectRoute(router.getRoutes().get(1));
                }
            }
        });
    }
}
