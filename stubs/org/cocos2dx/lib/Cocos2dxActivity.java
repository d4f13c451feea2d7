// Stand-in for the cocos2d-x engine's activity: hands itself to Cocos2dxHelper and passes each
// activity result to every listener registered there.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only registers itself here; the engine's activity also loads native code and builds its
        // GL view.
        Cocos2dxHelper.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (PreferenceManager.OnActivityResultListener listener : Cocos2dxHelper.sListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
