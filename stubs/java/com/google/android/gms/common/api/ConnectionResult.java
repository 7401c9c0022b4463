// Stand-in for Google Play services' ConnectionResult: the outcome handed to
// GoogleApiClient.OnConnectionFailedListener. The Play services host is not here.
package com.google.android.gms.common.api;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", errorMessage=" + errorMessage + '}';
    }
}
