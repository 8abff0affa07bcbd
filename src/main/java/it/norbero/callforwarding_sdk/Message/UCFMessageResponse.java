/*
 * Base for replies. It holds the integer result code read from the result key, and isResultSuccess
 * compares that code with the success value from the base result types.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UCFMessageResponse extends UCFMessageBase {

    @Expose
    @SerializedName("result")
    private int result;

    public UCFMessageResponse(String type){
        super(type);
    }

    public boolean isResultSuccess(){
        return result == UCFMessageBase.ResultType.UCFW_SUCCESS.getValue();
    }

}
