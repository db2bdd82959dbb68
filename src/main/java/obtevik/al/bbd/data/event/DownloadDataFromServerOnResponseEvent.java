/*
 * Reports the outcome of a download from a server: a success flag plus a modelBroken string, both
 * passed to the constructor and only read afterwards.
 */
package obtevik.al.bbd.data.event;

public class DownloadDataFromServerOnResponseEvent {
    private boolean successfullyAdded;
    private String modelBroken;

    public DownloadDataFromServerOnResponseEvent(boolean successfullyAdded, String modelBroken) {
        this.successfullyAdded = successfullyAdded;
        this.modelBroken = modelBroken;
    }

    public boolean isSuccessfullyAdded() {
        return successfullyAdded;
    }

    public String getModelBroken() {
        return modelBroken;
    }
}
