package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Repair;

/**
 * Carries the repair whose row was tapped.
 */
public class OpenRepairDetailsEvent {
    private Repair repair;

    public OpenRepairDetailsEvent(Repair repair) {
        this.repair = repair;
    }

    public Repair getRepair() {
        return repair;
    }
}
