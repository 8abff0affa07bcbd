/*
 * Gson-mapped reply that carries a missed-call image as one string under the image key. It stays
 * null unless it is deserialized or set.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UCFMessageGetMissedCallImageResponse extends UCFMessageResponse {

    public static final String TYPE = "get_missed_call_image_resp";

    @Expose
    @SerializedName("image")
    private String image;

    public UCFMessageGetMissedCallImageResponse() {
        super(TYPE);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
