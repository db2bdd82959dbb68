/*
 * Empty marker event with no fields; its type is the request.
 */
package obtevik.al.bbd.data.event;

public class RequestUserLocationEvent {
}
