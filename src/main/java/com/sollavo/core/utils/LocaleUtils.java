package com.sollavo.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.bralevio.v2.rc.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Strings in the app's chosen locale (the string resource app_language; empty means the device's
 * locale). Texts already resolved in the device's locale are translated back through the string
 * resource they came from.
 */
public class LocaleUtils {
    private static LocaleUtils instance;

    private final Resources deviceResources;
    private final Resources appResources;
    private Map<String, Integer> stringIds;

    private LocaleUtils(Context context) {
        deviceResources = context.getResources();
        String language = context.getString(R.string.app_language);
        if (TextUtils.isEmpty(language)) {
            appResources = deviceResources;
        } else {
            Configuration configuration = new Configuration(deviceResources.getConfiguration());
            configuration.setLocale(new Locale(language));
            appResources = context.createConfigurationContext(configuration).getResources();
        }
    }

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public String getString(int resId) {
        return appResources.getString(resId);
    }

    public String getString(CharSequence text) {
        return getString(text != null ? text.toString() : null);
    }

    public String getString(String text) {
        if (appResources == deviceResources || text == null) {
            return text;
        }
        synchronized (this) {
            if (stringIds == null) {
                stringIds = new HashMap<String, Integer>();
                for (Field field : R.string.class.getFields()) {
                    try {
                        int id = field.getInt(null);
                        stringIds.put(deviceResources.getString(id), id);
                    } catch (Exception e) {
                        Logger.logW("LocaleUtils: no string " + field.getName(), e);
                    }
                }
            }
        }
        Integer id = stringIds.get(text);
        return id != null ? appResources.getString(id) : text;
    }

    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(appResources.getConfiguration().locale)
                == View.LAYOUT_DIRECTION_RTL;
    }
}
