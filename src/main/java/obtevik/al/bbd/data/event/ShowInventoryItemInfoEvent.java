/*
 * Carries one CustomInventoryItem from the app model package whose information should be shown. It
 * is set at construction and read through its getter.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.app.CustomInventoryItem;

public class ShowInventoryItemInfoEvent {
    private CustomInventoryItem customInventoryItem;

    public ShowInventoryItemInfoEvent(CustomInventoryItem customInventoryItem) {
        this.customInventoryItem = customInventoryItem;
    }

    public CustomInventoryItem getCustomInventoryItem() {
        return customInventoryItem;
    }
}
