/*
 * Carries what ObtevikEngine.retrieveStream got: status 0 and the body stream on HTTP 200, or else
 * the HTTP code, or -1 after an exception.
 */
package obtevik.al.bbd.data.models.app;

import java.io.InputStream;

public class HttpResponse {

    // 0 when the request succeeded and inputStream holds the body.
    private int status;
    /**
     * This stays null unless status is 0, and the caller reads and closes it.
     */
    private InputStream inputStream;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
