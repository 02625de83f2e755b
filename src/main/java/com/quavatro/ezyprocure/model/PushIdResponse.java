package com.quavatro.ezyprocure.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushIdResponse {

    /**
     * The server sends the push id under the JSON key "id".
     */
    @Expose
    @SerializedName("id")
    private int pushId;

    /**
     * Stays 0 when the reply has no "id".
     */
    public int getPushId() {
        return pushId;
    }
}
