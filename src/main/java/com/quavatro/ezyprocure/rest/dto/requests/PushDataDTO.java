/*
 * Gson request body for device registration. SplashActivity and EzyProcureMessagingService both
 * build it with their token and the device type android.
 */
package com.quavatro.ezyprocure.rest.dto.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushDataDTO {

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    @Expose
    @SerializedName("deviceType")
    private String deviceType;

    public PushDataDTO(String deviceToken, String deviceType) {
        this.deviceToken = deviceToken;
        this.deviceType = deviceType;
    }
}
