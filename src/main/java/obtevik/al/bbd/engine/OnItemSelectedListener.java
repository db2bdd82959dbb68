package obtevik.al.bbd.engine;

/**
 * Hands the chosen row's object back to the screen that owns the list.
 */
public interface OnItemSelectedListener {
    void onItemSelected(Object o);
}
