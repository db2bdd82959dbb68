package obtevik.al.bbd.data.event;

/**
 * Carries no data; the home screen stops its refresh spinner.
 */
public class StopRefreshingEvent {
}
