// Stand-in for the game engine's player view, which is not available here. It is a plain view
// that remembers the activity that made it, as the engine's static helpers expect.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }
}
