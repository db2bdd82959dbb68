/*
 * Carries a list of Photos and the selected index within it. The list reference is stored as
 * given, so later changes the sender makes to that list are visible through the getter.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Photos;

import java.util.ArrayList;

public class OpenFrescoImageViewEvent {
    private ArrayList<Photos> photoImages;
    private int selectedPosition;

    public OpenFrescoImageViewEvent(ArrayList<Photos> photoImages, int selectedPosition) {
        this.photoImages = photoImages;
        this.selectedPosition = selectedPosition;
    }

    public ArrayList<Photos> getPhotoImages() {
        return photoImages;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
