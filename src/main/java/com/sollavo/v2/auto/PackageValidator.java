package com.sollavo.v2.auto;

import android.content.Context;
import android.os.Process;

import com.bralevio.v2.rc.R;
import com.sollavo.v2.auto.utils.CarHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which media-browser clients may browse and play the app's stations: the app itself, the
 * system, the car app and the packages of R.array.allowed_media_browser_callers.
 */
public class PackageValidator {
    private final Set<String> allowedPackages;

    public PackageValidator(Context context) {
        // The allowed list is read from resources once, when the validator is built.
        allowedPackages = new HashSet<String>(Arrays.asList(
                context.getResources().getStringArray(R.array.allowed_media_browser_callers)));
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // Any one check lets the caller in. The car apps and the listed packages are matched by
        // package name only, not by uid.
        return callingUid == Process.myUid()
                || callingUid == Process.SYSTEM_UID
                || CarHelper.isValidCarPackage(callingPackage)
                || allowedPackages.contains(callingPackage);
    }
}
