package obtevik.al.bbd.data.event;

/**
 * The photo id is the online id, or the local id when the photo has none online yet.
 */
public class DeleteCarPhotoEvent {
    private int photoId;
    private int position;

    public DeleteCarPhotoEvent(int photoId, int position) {
        this.photoId = photoId;
        this.position = position;
    }

    public int getPhotoId() {
        return photoId;
    }

    public int getPosition() {
        return position;
    }
}
