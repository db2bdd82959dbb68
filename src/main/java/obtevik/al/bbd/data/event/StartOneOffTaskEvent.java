package obtevik.al.bbd.data.event;

/**
 * Asks for a sync of locally saved rows. The task type names what was saved: 1 client,
 * 2 meeting, 3 invoice, 4 repair, 5 note.
 */
public class StartOneOffTaskEvent {
    private int taskType;

    public StartOneOffTaskEvent(int taskType) {
        this.taskType = taskType;
    }

    public int getTaskType() {
        return taskType;
    }
}
