/*
 * Carries a single int day-of-week value given at construction.
 */
package obtevik.al.bbd.data.event;

public class ChooseDayOfWeekEvent {
    private int dayOfWeek;

    public ChooseDayOfWeekEvent(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }
}
