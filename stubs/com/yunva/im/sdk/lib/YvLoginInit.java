// Stand-in for the IM voice SDK's start-up: the service is not here, so the app id is only logged.
package com.yunva.im.sdk.lib;

import android.content.Context;
import android.util.Log;

public class YvLoginInit
{
    public static void initApplicationOnCreate(Context context, String appId)
    {
        Log.i("YvLoginInit", "initApplicationOnCreate appId=" + appId);
    }
}
