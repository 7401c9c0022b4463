// Stand-in for Google Play services' Api token (com.google.android.gms.common.api.Api):
// names an API that GoogleApiClient.Builder.addApi is given. The Play services host is not here.
package com.google.android.gms.common.api;

public final class Api<O> {
}
