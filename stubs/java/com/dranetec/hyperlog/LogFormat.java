// Stand-in for the maker's HyperLog library (com.dranetec.hyperlog, not served): the format
// HyperLog gives each kept log line. Subclasses (the SDK's CustomLogFormat) override it.
package com.dranetec.hyperlog;

import android.content.Context;

public class LogFormat {

    public LogFormat(Context context) {
    }

    /**
     * "time | sender : osVersion | uuid | [level]: message".
     */
    public String getFormattedLogMessage(String logLevel, String message, String currentTime,
                                         String senderName, String osVersion, String uuid) {
        return currentTime + " | " + senderName + " : " + osVersion + " | " + uuid + " | "
                + "[" + logLevel + "]: " + message;
    }
}
