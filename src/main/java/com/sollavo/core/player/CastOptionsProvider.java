package com.sollavo.core.player;

import android.content.Context;

import com.bralevio.v2.rc.R;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

/**
 * The Cast options that the manifest's meta-data names: the receiver application that plays the
 * station's streams on the device.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_receiver_app_id))
                .build();
    }
}
