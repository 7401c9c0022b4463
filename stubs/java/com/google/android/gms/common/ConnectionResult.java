// Stand-in for Google Play services' ConnectionResult: the type handed to
// GoogleApiClient.OnConnectionFailedListener. The Play services host is not here, and the
// stand-in GoogleApiClient never fails to connect, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
