/*
 * Carries one Note whose details should be shown, stored at construction.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Note;

public class OpenNoteDetailsEvent {
    private Note note;

    public OpenNoteDetailsEvent(Note note) {
        this.note = note;
    }

    public Note getNote() {
        return note;
    }
}
