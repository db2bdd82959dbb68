package obtevik.al.bbd.data.event;

/**
 * Carries the message to show. Every sender passes false for isIndefinite and no subscriber reads
 * it: the snackbar is always shown for LENGTH_LONG.
 */
public class ShowSnackBarMessageEvent {
    private String message;
    private boolean isIndefinite;

    public ShowSnackBarMessageEvent(String message, boolean isIndefinite) {
        this.message = message;
        this.isIndefinite = isIndefinite;
    }

    public String getMessage() {
        return message;
    }

    public boolean isIndefinite() {
        return isIndefinite;
    }
}
