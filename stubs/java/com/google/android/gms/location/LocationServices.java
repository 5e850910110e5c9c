// Stand-in for com.google.android.gms.location.LocationServices (Play services location): a settings check through a client that did not connect answers API_NOT_CONNECTED.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final SettingsApi SettingsApi = (client, request) -> new PendingResult<>(new LocationSettingsResult(
            new Status(client.isConnected() ? LocationSettingsStatusCodes.SUCCESS : Status.API_NOT_CONNECTED)));

    private LocationServices() {
    }
}
