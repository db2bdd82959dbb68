package obtevik.al.bbd.data.event;

/**
 * Carries the tag of the intro fragment now on screen ("splash_ft", "log_in_ft").
 */
public class CurrentFragmentTagEvent {
    private String tag;

    public CurrentFragmentTagEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
