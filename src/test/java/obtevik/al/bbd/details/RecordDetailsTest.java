/*
 * Robolectric tests that open the meetings, repairs and cars sections and check each details
 * screen: its fields, its sub-lists, and how deleting a photo changes both the list and the stored
 * Realm record. row measures and lays out a list at a width of 1080 px before it looks up a
 * position, so that rows beyond the first laid-out ones have view holders. count checks that a
 * list and its "none" text are always shown in opposite states.
 */
package obtevik.al.bbd.details;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.SearchMeetingEvent;
import obtevik.al.bbd.data.models.api.Car;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;

import static obtevik.al.bbd.AppTestSupport.idleFor;
import static obtevik.al.bbd.AppTestSupport.text;
import static obtevik.al.bbd.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailsTest {

    /**
     * Set at the start of each test by signInToHome.
     */
    private HomeActivity home;

    @Before
    public void startServer() {
        AppTestSupport.startServer();
    }

    /**
     * Returns the view of the screen the menu item opened.
     */
    private View open(int section) throws Exception {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(section));
        idleFor(300);
        return screen();
    }

    private View screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer).getView();
    }

    /** The row at a position of a list of the screen, laid out as the screen shows it. */
    private View row(int list, int position) {
        RecyclerView rv = (RecyclerView) screen().findViewById(list);
        // The width is exactly 1080 and the height spec is 0, which is UNSPECIFIED mode. This lets
        // the list measure itself tall enough to lay out every row before a view holder is looked
        // up by position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int list, int position) throws Exception {
        row(list, position).performClick();
        idleFor(300);
    }

    private void deletePhoto(int list, int position) throws Exception {
        // The delete icon inside the row, not the row itself, receives the click.
        row(list, position).findViewById(R.id.ivDeletePhoto).performClick();
        idleFor(100);
    }

    private Realm realm() {
        return Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    /** The rows of a list, or 0 when the screen shows its "none" text instead. */
    private int count(int list, int none) {
        RecyclerView rv = (RecyclerView) screen().findViewById(list);
        // Exactly one of the list and the "none" text may be visible. For example, a gone list
        // with a visible "none" text counts as 0.
        assertEquals(rv.getVisibility() != View.VISIBLE, screen().findViewById(none).getVisibility() == View.VISIBLE);
        // Counts adapter items rather than laid-out children.
        return rv.getVisibility() == View.VISIBLE ? rv.getAdapter().getItemCount() : 0;
    }

    @Test
    public void meetingRowOpensItsOffersAndPhotosAndAPhotoOpensLargeOrIsDeleted() throws Exception {
        home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        open(R.string.menu_item_meetings);
        // The toolbar search of the last ten days: meetings 1, 3, 4 and 6 (two offers, two photos).
        EventBus.getDefault().post(new SearchMeetingEvent(0, new DateTime().minusDays(10), new DateTime(), false));
        idleFor(300);
        // Position 3 of the search result is meeting 6, the one with two offers and two photos.
        tap(R.id.rvMeetings, 3);
        assertEquals("Bar Kafe Sky", text(screen(), R.id.tvMeetingDetailsClient));
        // The date is eight days ago in format style 1, followed by the meeting's time.
        assertEquals(ObtevikEngine.getDateToString(home, new DateTime().minusDays(8), 1) + " 10:15", text(screen(), R.id.tvMeetingDetailsDate));
        assertEquals("Degustim i kafesë Classic", text(screen(), R.id.tvMeetingDetailsNotes));
        assertEquals(2, count(R.id.rvMeetingDetailsOffers, R.id.tvMeetingDetailsNoOffers));
        assertEquals("Kafe Espresso Gold 1kg", text(row(R.id.rvMeetingDetailsOffers, 1), R.id.meetingOfferProduct));
        assertEquals("2,200.00 L", text(row(R.id.rvMeetingDetailsOffers, 1), R.id.meetingOfferPrice));
        assertEquals(2, count(R.id.rvMeetingDetailsPhotos, R.id.tvMeetingDetailsNoPhotos));
        assertEquals("takim_6_2.png", text(row(R.id.rvMeetingDetailsPhotos, 1), R.id.photoName));

        // The tapped photo fills the screen with the server's picture (320 x 240). Picasso's
        // dispatcher delivers in timed batches: the looper's clock must move.
        tap(R.id.rvMeetingDetailsPhotos, 1);
        // The large image view sits in the dialog that the photo tap opened.
        final ImageView large = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.ivPhotoView);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return large.getDrawable() instanceof BitmapDrawable;
        });
        // The bitmap's width of 320 must match the server's picture.
        assertEquals(320, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());

        // A deleted photo leaves the list and the meeting.
        deletePhoto(R.id.rvMeetingDetailsPhotos, 0);
        // After position 0 is deleted, the second photo moves up to position 0.
        assertEquals(1, count(R.id.rvMeetingDetailsPhotos, R.id.tvMeetingDetailsNoPhotos));
        assertEquals("takim_6_2.png", text(row(R.id.rvMeetingDetailsPhotos, 0), R.id.photoName));
        // The deletion must also reach meeting 6 as stored in Realm.
        assertEquals(1, realm().where(Meeting.class).equalTo("id", 6).findFirst().getPhotos().size());
    }

    @Test
    public void repairRowOpensItsPartsPeopleAndPhotosAndAPhotoIsDeleted() throws Exception {
        home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        open(R.string.menu_item_repairs);
        // Row 2 is repair 4, whose stored record is checked after its photo is deleted.
        tap(R.id.rvRepairs, 2);
        assertEquals("Pizzeria Napoli", text(screen(), R.id.tvRepairDetailsClient));
        assertEquals("Rregullim i presionit", text(screen(), R.id.tvRepairDetailsNotes));
        assertEquals("Aktiv", text(screen(), R.id.tvRepairDetailsStatus));
        assertEquals(2, count(R.id.rvRepairDetailsParts, R.id.tvRepairDetailsNoParts));
        assertEquals("Valvul sigurie", text(row(R.id.rvRepairDetailsParts, 1), R.id.sparePartName));
        assertEquals(1, count(R.id.rvRepairDetailsPeople, R.id.tvRepairDetailsNoPeople));
        assertEquals("Klodian", text(row(R.id.rvRepairDetailsPeople, 0), R.id.userHorizontalFirstName));
        assertEquals(1, count(R.id.rvRepairDetailsPhotos, R.id.tvRepairDetailsNoPhotos));
        // Its only photo deleted, the repair shows it has none.
        deletePhoto(R.id.rvRepairDetailsPhotos, 0);
        assertEquals(0, count(R.id.rvRepairDetailsPhotos, R.id.tvRepairDetailsNoPhotos));
        // Repair 4 in Realm must have no photos left.
        assertEquals(0, realm().where(Repair.class).equalTo("id", 4).findFirst().getPhotos().size());

        // A repair with no parts and no photos.
        home.onBackPressed();
        idleFor(300);
        // Row 4 is a repair with neither parts nor photos, so both "none" texts must show.
        tap(R.id.rvRepairs, 4);
        assertEquals("Hotel Diplomat", text(screen(), R.id.tvRepairDetailsClient));
        assertEquals(0, count(R.id.rvRepairDetailsParts, R.id.tvRepairDetailsNoParts));
        assertEquals(0, count(R.id.rvRepairDetailsPhotos, R.id.tvRepairDetailsNoPhotos));
    }

    @Test
    public void carRowOpensItsPhotosAndADeletedPhotoLeavesTheCar() throws Exception {
        // Signs in as an admin before opening the cars section.
        home = AppTestSupport.signInToHome("admin@bbd.al", "admin123");
        open(R.string.menu_item_cars);
        tap(R.id.rvCars, 0);
        assertEquals("AA 123 BB", text(screen(), R.id.tvCarDetailsPlate));
        assertEquals("Doblo", text(screen(), R.id.tvCarDetailsModel));
        assertEquals("154000", text(screen(), R.id.tvCarDetailsKm));
        assertEquals("Klodian Meta", text(screen(), R.id.tvCarDetailsOwner));
        assertEquals(2, count(R.id.rvCarDetailsPhotos, R.id.tvCarDetailsNoPhotos));

        deletePhoto(R.id.rvCarDetailsPhotos, 0);
        assertEquals(1, count(R.id.rvCarDetailsPhotos, R.id.tvCarDetailsNoPhotos));
        assertEquals("makina_1_2.png", text(row(R.id.rvCarDetailsPhotos, 0), R.id.photoName));
        Car car = realm().where(Car.class).equalTo("id", 1).findFirst();
        // One photo is left on car 1 in Realm, and it must be the one with id 8.
        assertEquals(1, car.getPhotos().size());
        assertEquals(8, car.getPhotos().get(0).getId());

        // A car with no photos.
        home.onBackPressed();
        idleFor(300);
        // Row 1 is a car with no photos.
        tap(R.id.rvCars, 1);
        assertEquals("AB 456 CD", text(screen(), R.id.tvCarDetailsPlate));
        assertEquals(0, count(R.id.rvCarDetailsPhotos, R.id.tvCarDetailsNoPhotos));
    }
}
