// Stand-in for the cocos2d-x engine's Cocos2dxHelper: only the members the image picker and Cocos2dxActivity use.
package org.cocos2dx.lib;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
    private static Activity sActivity;
    static final Set<PreferenceManager.OnActivityResultListener> sListeners = new LinkedHashSet<>();

    /**
     * Only stores the activity; the engine's init also sets up assets and audio.
     */
    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        sListeners.add(listener);
    }
}
