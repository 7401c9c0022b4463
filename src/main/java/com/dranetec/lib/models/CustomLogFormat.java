/*
 * Formats each log line as pipe-separated fields: the time, an SDK tag built from the publishable
 * key, the OS version, the uuid and the user id, followed by the level and the message.
 */
package com.dranetec.lib.models;

import android.content.Context;

import com.dranetec.hyperlog.LogFormat;
import com.dranetec.lib.DraneTec;
import com.dranetec.lib.internal.common.util.HTTextUtils;

public class CustomLogFormat extends LogFormat {
    private Context context;

    public CustomLogFormat(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getFormattedLogMessage(String logLevel, String message, String currentTime,
                                         String senderName, String osVersion,
                                         String uuid) {
        String sdkName = "SDK/0.6.6 " + DraneTec.getPublishableKey(context) + " " + "SDKLog";
        String userName = "UserId";
        // Falls back to the literal "UserId" when there is no context or no user id. For example,
        // the result is "T | tag : os | u | UserId | [INFO]: msg".
        if (context != null && !HTTextUtils.isEmpty(DraneTec.getUserId())) {
            userName = DraneTec.getUserId();
        }

        return currentTime + " | "
                + sdkName + " : " + osVersion + " | "
                + uuid + " | "
                + userName + " | "
                + "[" + logLevel + "]: " + message;
    }
}
