/*
 * Carries one Meeting whose details should be shown, set at construction and read through its
 * getter.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Meeting;

public class OpenMeetingDetailsEvent {
    private Meeting meeting;

    public OpenMeetingDetailsEvent(Meeting meeting) {
        this.meeting = meeting;
    }

    public Meeting getMeeting() {
        return meeting;
    }
}
