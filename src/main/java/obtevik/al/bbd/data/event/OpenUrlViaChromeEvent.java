/*
 * Carries one URL string to be opened, given at construction.
 */
package obtevik.al.bbd.data.event;

public class OpenUrlViaChromeEvent {
    private String url;

    public OpenUrlViaChromeEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
