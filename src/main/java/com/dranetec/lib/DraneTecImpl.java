package com.dranetec.lib;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dranetec.hyperlog.HyperLog;
import com.dranetec.lib.callbacks.DraneTecCallback;
import com.dranetec.lib.databases.SDKDatabaseHelper;
import com.dranetec.lib.internal.common.HTConstants;
import com.dranetec.lib.internal.common.network.DraneTecNetworkRequest;
import com.dranetec.lib.internal.common.network.DraneTecPostRequest;
import com.dranetec.lib.internal.common.network.HTNetworkResponse;
import com.dranetec.lib.internal.common.network.NetworkManager;
import com.dranetec.lib.internal.common.util.UserPreferences;
import com.dranetec.lib.internal.common.util.UserPreferencesImpl;
import com.dranetec.lib.internal.transmitter.controls.SDKControlsManager;
import com.dranetec.lib.internal.transmitter.utils.BroadcastManagerImpl;
import com.dranetec.lib.models.CustomLogFormat;
import com.dranetec.lib.models.ErrorResponse;
import com.dranetec.lib.models.SuccessResponse;

import io.dranetec.smart_scheduler.SmartScheduler;

import java.util.List;

import org.json.JSONArray;

/**
 * The SDK's one instance: it builds the parts CoreManager is made of, registers the SDK's log
 * format and starts the tracking session kept from before (if any).
 */
class DraneTecImpl {

    private static final String TAG = DraneTecImpl.class.getSimpleName();

    private static DraneTecImpl draneTecImpl;

    Context context;
    UserPreferences userPreferences;
    NetworkManager networkManager;
    SDKControlsManager sdkControlsManager;
    CoreManager coreManager;

    private DraneTecImpl(Context context) {
        this.context = context;
        userPreferences = UserPreferencesImpl.getInstance(context);
        networkManager = new NetworkManager(context);
        sdkControlsManager = new SDKControlsManager(context);
    }

    /**
     * The instance is set before CoreManager is built, so whatever logs meanwhile (through
     * CustomLogFormat) already reaches it.
     */
    static synchronized DraneTecImpl getInstance(Context context) {
        if (draneTecImpl == null) {
            draneTecImpl = new DraneTecImpl(context.getApplicationContext());
            HyperLog.initialize(draneTecImpl.context, new CustomLogFormat(draneTecImpl.context));
            Context appContext = draneTecImpl.context;
            draneTecImpl.coreManager = new CoreManager(appContext, draneTecImpl.userPreferences,
                    SmartScheduler.getInstance(appContext), draneTecImpl.networkManager,
                    new BroadcastManagerImpl(appContext), SDKDatabaseHelper.getInstance(appContext),
                    draneTecImpl.sdkControlsManager);
            draneTecImpl.coreManager.initTrackingSession();
        }
        return draneTecImpl;
    }

    /**
     * Null until DraneTec.initialize (or a component of the SDK) has built the instance.
     */
    static DraneTecImpl getInstance() {
        return draneTecImpl;
    }

    /**
     * Posts the log lines HyperLog keeps to logs/ as a JSON array of strings, and deletes them once
     * the server has taken them (lines logged meanwhile stay). The callback hears success only then.
     */
    void postCachedDeviceLogToServer(final DraneTecCallback callback) {
        final List<String> deviceLogs = HyperLog.getDeviceLogsAsStringList();
        if (deviceLogs.isEmpty()) {
            if (callback != null)
                callback.onSuccess(new SuccessResponse(null));
            return;
        }

        String url = "https://api.dranetec.com/api/v1/" + HTConstants.DEVICE_LOGS_URL;
        DraneTecPostRequest<Object> postNetworkRequest = new DraneTecPostRequest<>(HTConstants.DEVICE_LOGS_TAG,
                context, url, DraneTecNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_HTTP,
                new JSONArray(deviceLogs), Object.class, new HTNetworkResponse.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                HyperLog.deleteLogs(deviceLogs.size());
                if (callback != null)
                    callback.onSuccess(new SuccessResponse(null));
            }
        }, new HTNetworkResponse.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponse errorResponse = new ErrorResponse(error);
                HyperLog.e(TAG, "postCachedDeviceLogToServer: " + errorResponse.getErrorMessage());
                if (callback != null)
                    callback.onError(errorResponse);
            }
        });
        networkManager.execute(context, postNetworkRequest);
    }
}
