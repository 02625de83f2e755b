/*
 * Gson request body for the badge update, pairing a push id, which is sent under the JSON key id,
 * with the device token.
 */
package com.quavatro.ezyprocure.rest.dto.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BadgeCountUpdateDTO {

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    @Expose
    @SerializedName("id")
    private int pushId;

    public BadgeCountUpdateDTO(int pushId, String deviceToken){
        this.pushId = pushId;
        this.deviceToken  = deviceToken;
    }

}
