/*
 * Displays one car from the local Realm database. onViewCreated opens Realm, looks the car up by
 * the id given through setCarId, fills the text fields and the owner's name, and feeds the car's
 * photos into a horizontal list. While the fragment is started it listens on EventBus. A
 * photo-delete event removes the photo from the stored car in a Realm write and from the adapter,
 * and a check event toggles between the list and the no-photos text. setCarId has to be called
 * before the view is created, since the lookup happens only there.
 */
package obtevik.al.bbd.home.cars;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.PhotosAdapter;
import obtevik.al.bbd.data.event.CheckRecyclerViewEvent;
import obtevik.al.bbd.data.event.DeleteCarPhotoEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.Car;
import obtevik.al.bbd.data.models.api.Photos;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the car whose id is handed in by setCarId, read from Realm, with its photos. A photo's
 * delete button takes it off the car.
 */
public class CarDetailsFragment extends Fragment {

    //DATA MODELS.
    private Realm realm;
    /**
     * Filled by loadCarIntoView and then given to the adapter; when no car matches it stays empty,
     * so the no-photos text shows.
     */
    private ArrayList<Photos> photosList = new ArrayList<>();

    //WIDGETS.
    private TextView tvPlate, tvManufacturer, tvModel, tvYear, tvKm, tvOwner, tvNoPhotos;
    private RecyclerView rvPhotos;
    private PhotosAdapter photosAdapter;

    //VARIABLES.
    private int carId = 0;

    public CarDetailsFragment() {
        // Required empty public constructor
    }

    public static CarDetailsFragment newInstance() {
        return new CarDetailsFragment();
    }

    /**
     * The id of the car to show; set before the fragment is opened.
     */
    public void setCarId(int carId) {
        this.carId = carId;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetFragmentTagEvent("car_details_ft", getResources().getString(R.string.details2_car_title), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so both onMessage handlers get events only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Realm.init must run before Realm.getInstance. Realm instances are confined to the thread
        // that opens them, and the handlers below use this one on the main thread.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());

        tvPlate = (TextView) view.findViewById(R.id.tvCarDetailsPlate);
        tvManufacturer = (TextView) view.findViewById(R.id.tvCarDetailsManufacturer);
        tvModel = (TextView) view.findViewById(R.id.tvCarDetailsModel);
        tvYear = (TextView) view.findViewById(R.id.tvCarDetailsYear);
        tvKm = (TextView) view.findViewById(R.id.tvCarDetailsKm);
        tvOwner = (TextView) view.findViewById(R.id.tvCarDetailsOwner);
        rvPhotos = (RecyclerView) view.findViewById(R.id.rvCarDetailsPhotos);
        tvNoPhotos = (TextView) view.findViewById(R.id.tvCarDetailsNoPhotos);

        // If no car has this id, the text fields keep their layout content and the photo list
        // stays empty.
        Car car = realm.where(Car.class).equalTo("id", carId).findFirst();
        if (car != null) {
            loadCarIntoView(car);
        }
        rvPhotos.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Created after loadCarIntoView, so the list it is given already holds the car's photos.
        photosAdapter = new PhotosAdapter(photosList);
        rvPhotos.setAdapter(photosAdapter);
        checkPhotosRecyclerView();
    }

    private void loadCarIntoView(Car car) {
        tvPlate.setText(car.getPlate());
        tvManufacturer.setText(car.getManufacturer());
        tvModel.setText(car.getModel());
        // Year and kilometres go through String.valueOf because TextView.setText with an int looks
        // up a string resource instead.
        tvYear.setText(String.valueOf(car.getYear()));
        tvKm.setText(String.valueOf(car.getKm()));
        // The owner is the User matched on the car's userId; with no such user, the not-specified
        // label is shown.
        User owner = realm.where(User.class).equalTo("id", car.getUserId()).findFirst();
        if (owner != null) {
            tvOwner.setText(owner.getFirstName() + " " + owner.getLastName());
        } else {
            tvOwner.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
        }
        if (car.getPhotos() != null) photosList.addAll(car.getPhotos());
    }

    private void checkPhotosRecyclerView() {
        rvPhotos.setVisibility(photosList.isEmpty() ? View.GONE : View.VISIBLE);
        tvNoPhotos.setVisibility(photosList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes the photo off the car in Realm, then out of the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final DeleteCarPhotoEvent event) {
        if (event != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The parameter realm is the one inside the write transaction. The car is read
                    // again by carId so the photo, matched by the event's photo id, is removed
                    // from its stored list.
                    ObtevikEngine.removePhoto(realm.where(Car.class).equalTo("id", carId).findFirst().getPhotos(), event.getPhotoId());
                }
            });
            // The row at the event's position leaves the adapter only after the Realm write has
            // finished. This handler does not toggle the empty text itself; that happens only in
            // the CheckRecyclerViewEvent handler.
            photosAdapter.remove(event.getPosition());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CheckRecyclerViewEvent event) {
        if (event != null) {
            checkPhotosRecyclerView();
        }
    }
}
