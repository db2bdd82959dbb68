/*
 * Envelope for a single-client reply: a status code, a message and one Client, all read-only, with
 * no constructor or setters.
 */
package obtevik.al.bbd.data.models.api;

public class ClientResponse {

    private int responseStatus;
    private String responseMessage;
    private Client responseData;

    public int getResponseStatus() {
        return responseStatus;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Client getResponseData() {
        return responseData;
    }
}
