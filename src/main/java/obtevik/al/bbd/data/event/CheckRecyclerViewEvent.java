/*
 * Empty marker event posted by the horizontal users adapter after each add or remove.
 */
package obtevik.al.bbd.data.event;

public class CheckRecyclerViewEvent {
}
