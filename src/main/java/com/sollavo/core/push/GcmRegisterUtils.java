package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Helpers of the push messages and of the playback service.
 */
public class GcmRegisterUtils {

    /**
     * True while the app's process is in the foreground (a screen of it is visible, or its
     * service plays in the foreground).
     */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    // A smaller importance means more important, so FOREGROUND (100) and
                    // FOREGROUND_SERVICE (125) both pass. No process list, or no entry for this
                    // pid, gives false.
                    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
                }
            }
        }
        return false;
    }
}
