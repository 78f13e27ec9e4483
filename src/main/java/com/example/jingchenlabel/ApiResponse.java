/*
 * Holds a Gson-parsed reply: the success flag plus the DeliveryData object found under the data
 * key.
 */
package com.example.jingchenlabel;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private DeliveryData data;

    public boolean isSuccess() {
        return success;
    }

    public DeliveryData getData() {
        return data;
    }
}
