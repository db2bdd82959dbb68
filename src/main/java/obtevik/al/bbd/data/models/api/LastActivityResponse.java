/*
 * Envelope wrapping one LastActivity; the status code has no getter.
 */
package obtevik.al.bbd.data.models.api;

public class LastActivityResponse {

    private int responseStatus;
    private LastActivity responseData;

    public LastActivity getResponseData() {
        return responseData;
    }
}
