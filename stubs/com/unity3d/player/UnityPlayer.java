// Stand-in for Unity's player classes (the Unity engine is the host and is not rebuilt here):
// only the members that the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    /** The running player activity; set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;

    /** Where Unity would call method on the game object; here each call is logged under "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
