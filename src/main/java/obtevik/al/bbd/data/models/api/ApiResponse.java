/*
 * Generic wrapper that pairs a status code with a list payload of type T; nothing in the class
 * assigns its fields.
 */
package obtevik.al.bbd.data.models.api;

import java.util.ArrayList;

public class ApiResponse<T> {

    private int responseStatus;
    private String responseMessage;
    private ArrayList<T> responseData;

    public int getResponseStatus() {
        return responseStatus;
    }

    public ArrayList<T> getResponseData() {
        return responseData;
    }
}
