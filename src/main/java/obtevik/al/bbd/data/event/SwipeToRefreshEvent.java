package obtevik.al.bbd.data.event;

/**
 * Carries no data; the screen on show reloads its list.
 */
public class SwipeToRefreshEvent {
}
