/*
 * Shows a Google map and keeps user or client markers on it current by polling a server while the
 * fragment is resumed. The setters choose what is polled: a set user id wins; otherwise
 * showClients picks between one client (when a client id is set) and all clients of the logged-in
 * user; otherwise the logged-in user's subordinates are shown. onResume starts a polling runnable
 * on a main-thread Handler and onPause removes it. Each tick starts a fresh AsyncTask that fetches
 * and parses JSON in the background, then draws markers in onPostExecute on the UI thread. The map
 * object arrives later through onMapReady, and clicks on client-tagged markers can post a pop-up
 * event.
 */
package obtevik.al.bbd.home.users;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowMarkerPopUpEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.models.api.ClientCoordinates;
import obtevik.al.bbd.data.models.api.UserCoordinates;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own map-ready and marker-click callback. Map work happens on the main thread: the
 * handler is created there, AsyncTask results are delivered there, and the map callbacks run
 * there.
 */
public class GoogleMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /* All general variables necessary for the class */
    private MapView mapView;
    /**
     * Null until onMapReady hands it over. Every drawing method dereferences it, which is why the
     * polling tick returns early while it is still null.
     */
    private GoogleMap googleMap;

    /**
     * Subordinate markers keyed by user id. The map is filled on the first non-empty response and
     * after that markers are only moved, so ids absent from that first response never get a
     * marker.
     */
    private HashMap<Integer, Marker> usersMarkers = new HashMap<>();
    /**
     * Client markers keyed by client id, filled and updated under the same first-fill-then-move
     * rule as usersMarkers.
     */
    private HashMap<Integer, Marker> clientsMarkers = new HashMap<>();
    /**
     * Single markers for the one-user and one-client modes. Each update removes the old marker and
     * adds a new one rather than moving it.
     */
    private Marker userMarker = null, clientMarker = null;

    /**
     * Created in onCreate, which runs on the main thread, so every posted tick and the AsyncTask
     * launches it makes also run there.
     */
    private Handler mHandler;
    /**
     * Current polling runnable. stopThread removes callbacks by this reference, and startThread
     * replaces it with a new instance each time.
     */
    private Runnable mThread;

    /**
     * -1 means not set. A set userId takes precedence in the polling choice, and clientId only
     * matters while showClients is true.
     */
    private int userId = -1, clientId = -1;
    private boolean showClients = false;
    /**
     * Makes the second tick run at once instead of after 60 seconds. startThread resets it to true
     * on every resume.
     */
    private boolean isFirstTime = true;
    /**
     * Despite its name, this does not touch map gestures: it decides whether a click on a
     * client-tagged marker posts the pop-up event. User updates set it false and client updates
     * set it true, so it follows whichever kind of data was drawn last.
     */
    private boolean enableGestures = true;

    /* Returns the instance of the class */
    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }

    /* Default method for the class, method is always called */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create Fabric Instance
        Fabric.with(getContext(), new Crashlytics());

        // Map related actions
        try {
            // Prepares the Maps SDK so its factories such as BitmapDescriptorFactory and
            // CameraUpdateFactory can be used; a failure is only printed and creation goes on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHandler = new Handler();
    }

    @Override // Called every time fragment is opened and the method onCreate is called
    public void onResume() {
        // Posts the toolbar title, forwards resume to the MapView and restarts polling, whose
        // first tick runs synchronously inside startThread.
        super.onResume();

        // Set Toolbar Title
        EventBus.getDefault().post(
                new SetFragmentTagEvent("google_map_details_ft",
                        getResources().getString(R.string.user_toolbar_map),
                        0)
        );

        // Required for MapView
        if (mapView != null) {
            // A MapView must receive its host's lifecycle calls; the same forwarding happens in
            // onPause, onDestroy and onLowMemory.
            mapView.onResume();
        }

        // Start Thread
        startThread();
    }

    /**
     * Polling is removed before the map pauses so no new request starts. Requests already running
     * are not cancelled and can still draw markers when they finish.
     */
    @Override
    public void onPause() {

        // Stop Thread
        stopThread();

        // Pause Map View
        if (mapView != null) {
            mapView.onPause();
        }

        // Call Super onPause()
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy Map View
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Notify Map View
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_google_map, container, false);
        // The MapView is created and asked for its map while the layout exists; onMapReady follows
        // asynchronously, after this method has returned.
        initializeMap(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checked once when the view appears; the polling tick repeats the same check and message
        // on every offline tick.
        if (!ObtevikEngine.isNetworkAvailable(getContext())) {
            EventBus.getDefault().post(
                    new ShowSnackBarMessageEvent(String.valueOf(getResources().getString(R.string.snackbar_no_internet_error_message)), false)
            );
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for the tick and marker methods, moves the camera to the default view and
        // routes marker clicks here. Until this runs, ticks return without requesting anything.
        this.googleMap = googleMap;
        initializeCamera();
        this.googleMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only client markers carry a ClientCoordinates tag, so user markers always take the else
        // branch; with enableGestures false, client markers also just show their info window.
        if (enableGestures && marker.getTag() instanceof ClientCoordinates) {
            EventBus.getDefault().post(
                    new ShowMarkerPopUpEvent((ClientCoordinates) marker.getTag())
            );
        } else {
            marker.showInfoWindow();
        }
        // Returning false keeps the map's default click handling, which centres on the marker and
        // opens its info window as well.
        return false;
    }

    private void initializeMap(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView.onCreate must receive the saved state before getMapAsync is called. onResume is
        // called here directly and again from the fragment's onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);

        // get MapsInitializer instance
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //check if google map is fetched correctly
        if (googleMap != null) {
            // googleMap is only set by onMapReady, so this runs only when this fragment instance
            // still holds a map from an earlier view.
            initializeCamera();
        }
    }

    private void initializeCamera() {

        // Hardcoded camera default position for Tirane
        CameraPosition cameraPosition =
                CameraPosition.builder()
                        .target(new LatLng(41.329099, 19.818183))
                        .zoom(14f)
                        .bearing(0f)
                        .tilt(0f)
                        .build();

        // Animates to a fixed target at zoom 14, then turns on traffic, all gestures, zoom buttons
        // and the compass, and hides the map toolbar.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
        googleMap.setTrafficEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    private void updateUserLocationOnMap(UserCoordinates userCoordinates) {
        // Marks user data as last drawn, so later clicks on client markers stop posting the
        // pop-up.
        enableGestures = false;

        // Remove previous marker before adding new one
        if (userMarker != null) {
            // Replacing the marker instead of moving it keeps exactly one tracked user marker on
            // the map.
            userMarker.remove();
        }

        // Put new user marker on the map
        userMarker = googleMap.addMarker(
                createUserMarkerOptions(
                        new LatLng(
                                userCoordinates.getLatitude(),
                                userCoordinates.getLongitude()),
                        userCoordinates.getFirstName() + " " + userCoordinates.getLastName()
                )
        );

        // Move map camera to the new position
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(userMarker.getPosition())
                .zoom(16f)
                .bearing(0f)
                .tilt(0f)
                .build();
        // Zoom 16 is closer than the default 14, so the view follows the single tracked user each
        // time a tick returns a new position.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
    }

    private void callGetUserCurrentLocationApi() {
        // Builds base URL plus /user-coordinates/ plus userId; for example, userId 7 gives
        // .../user-coordinates/7.
        String endPoint = ObtevikEngine.getBaseUrl(getContext()) + "/user-coordinates/" + userId;
        // A new task is created per request because an AsyncTask instance can only be executed
        // once; the other call methods follow the same rule.
        new HttpGetUserCurrentLocationAsync().execute(endPoint);
    }

    /**
     * Used for client markers too, so user and client markers share one icon and differ only in
     * title and tag.
     */
    private MarkerOptions createUserMarkerOptions(LatLng latLng, String title) {
        return new MarkerOptions()
                .position(latLng)
                .title(title)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_marker));
    }

    private void updateAllUsersLocationOnMap(ArrayList<UserCoordinates> usersCoordinates) {
        enableGestures = false;

        // If the first time
        if (usersMarkers.size() == 0) {

            // First non-empty response: one marker is added per entry, keyed by id. A repeated id
            // adds a second map marker, and the HashMap keeps only the later one.
            for (UserCoordinates userCoordinates : usersCoordinates) {
                // Put new user marker on the map
                usersMarkers.put(
                        userCoordinates.getId(),
                        googleMap.addMarker(
                                createUserMarkerOptions(
                                        new LatLng(
                                                userCoordinates.getLatitude(),
                                                userCoordinates.getLongitude()),
                                        userCoordinates.getFirstName() + " " + userCoordinates.getLastName()
                                )
                        )
                );
            }

        } else {

            // Later responses only move markers whose id is already known. Unknown ids are
            // skipped, and markers whose id is missing from the response stay where they were.
            for (UserCoordinates userCoordinates : usersCoordinates) {
                Marker marker = usersMarkers.get(userCoordinates.getId());
                if (marker != null) {
                    marker.setPosition(new LatLng(
                            userCoordinates.getLatitude(),
                            userCoordinates.getLongitude()));
                    usersMarkers.put(userCoordinates.getId(), marker);
                }
            }
        }
    }

    private void callGetAllUsersCurrentLocationApi() {
        // Requests the subordinates of the user from ObtevikEngine.getUser(), not userId; for
        // example, user 3 gives .../user-coordinates/3/subordinates.
        String endPoint = ObtevikEngine.getBaseUrl(getContext()) + "/user-coordinates/"
                + ObtevikEngine.getUser().getId() + "/subordinates";
        new HttpGetAllUsersCurrentLocationAsync().execute(endPoint);
    }

    private void updateAllClientsLocationOnMap(ArrayList<ClientCoordinates> clientsCoordinates) {
        // Marks client data as last drawn, so clicks on these tagged markers post the pop-up
        // event.
        enableGestures = true;

        // If the first time
        if (clientsMarkers.size() == 0) {
            for (ClientCoordinates clientCoordinates : clientsCoordinates) {
                // Put new user marker on the map
                Marker marker = googleMap.addMarker(
                        createUserMarkerOptions(
                                new LatLng(
                                        clientCoordinates.getLatitude(),
                                        clientCoordinates.getLongitude()),
                                clientCoordinates.getName()
                        )
                );

                // The tag carries the whole record to onMarkerClick, which casts it back to
                // ClientCoordinates for the event.
                marker.setTag(clientCoordinates);

                clientsMarkers.put(
                        clientCoordinates.getId(),
                        marker
                );
            }

        } else {

            // Same move-only rule as for users: only ids stored on the first fill are updated.
            for (ClientCoordinates clientCoordinates : clientsCoordinates) {
                Marker marker = clientsMarkers.get(clientCoordinates.getId());
                if (marker != null) {
                    marker.setPosition(new LatLng(
                            clientCoordinates.getLatitude(),
                            clientCoordinates.getLongitude()));

                    clientsMarkers.put(
                            clientCoordinates.getId(),
                            marker
                    );
                }
            }
        }
    }

    private void callGetAllClientsCurrentLocationApi() {
        // The client list is filtered by the logged-in user through a query parameter; for
        // example, user 3 gives .../client-coordinates?user_id=3.
        String endPoint = ObtevikEngine.getBaseUrl(getContext()) + "/client-coordinates?user_id="
                + ObtevikEngine.getUser().getId();
        new HttpGetAllClientsCurrentLocationAsync().execute(endPoint);
    }

    private void callGetClientCurrentLocationApi() {
        // The tick calls this only when clientId is not -1, so the path always ends in a real id.
        String endPoint = ObtevikEngine.getBaseUrl(getContext()) + "/client-coordinates/" + clientId;
        new HttpGetClientCurrentLocationAsync().execute(endPoint);
    }

    private void updateClientLocationOnMap(ClientCoordinates clientCoordinates) {
        // Marks client data as last drawn, so a click on this tagged marker posts the pop-up.
        enableGestures = true;

        // Remove previous marker before adding new one
        if (clientMarker != null) {
            clientMarker.remove();
        }

        // Put new user marker on the map
        clientMarker = googleMap.addMarker(
                createUserMarkerOptions(
                        new LatLng(
                                clientCoordinates.getLatitude(),
                                clientCoordinates.getLongitude()),
                        clientCoordinates.getName()
                )
        );

        // Tagging lets onMarkerClick recognise this marker as a client and pass its record on.
        clientMarker.setTag(clientCoordinates);

        // Move map camera to the new position
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(clientMarker.getPosition())
                .zoom(16f)
                .bearing(0f)
                .tilt(0f)
                .build();

        // Centres at zoom 16 on the single client, just as the single-user mode does.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
    }

    /* Class for retrieving User's current location from API */
    private class HttpGetUserCurrentLocationAsync extends AsyncTask<String, String, String> {

        // HTTP Response tempResponse
        private HttpResponse tempResponse;
        /**
         * The parsed result is handed from doInBackground to onPostExecute through this field. It
         * stays null when the status is not 0 and is set to null when an exception is caught.
         */
        private UserCoordinates tempUserCoordinates;

        @Override
        protected String doInBackground(String... uri) {
            try {
                // Make Call to Server
                tempResponse = ObtevikEngine.retrieveStream(uri[0]);

                // Check Server Http Response
                if (tempResponse.getStatus() == 0) {

                    // Get User information from server
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Dates in the JSON are read with this pattern; each task builds its own Gson
                    // with the same setting.
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    // Reads the response body straight from the stream into one UserCoordinates
                    // object.
                    tempUserCoordinates = gson.fromJson(new InputStreamReader(tempResponse.getInputStream()), UserCoordinates.class);
                }

            } catch (Exception e) {
                Log.i("bbd_log_tag", "GoogleMapFragment HttpGetUserCurrentLocationAsync doInBackground Exception: " + e.toString());
                tempUserCoordinates = null;
            }
            // The String result is unused; the outcome travels in the task's fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String tempString) {
            // Runs on the main thread, where drawing on the map is allowed. Only a status of 0
            // together with a parsed object changes the map.
            super.onPostExecute(tempString);

            // Check Server Http Response
            if (tempResponse.getStatus() == 0) {
                if (tempUserCoordinates != null) {
                    updateUserLocationOnMap(tempUserCoordinates);
                }
            }
        }
    }

    /* Class for retrieving All User's current location from API */
    private class HttpGetAllUsersCurrentLocationAsync extends AsyncTask<String, String, String> {

        // HTTP Response tempResponse
        private HttpResponse tempResponse;
        private ArrayList<UserCoordinates> tempUsersCoordinates;

        @Override
        protected String doInBackground(String... uri) {
            try {
                // Make Call to Server
                tempResponse = ObtevikEngine.retrieveStream(uri[0]);

                // Check Server Http Response
                if (tempResponse.getStatus() == 0) {

                    // Get User information from server
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    // The TypeToken carries the generic element type so Gson builds
                    // UserCoordinates items. For a Collection type, Gson's default instance is an
                    // ArrayList, which matches the field.
                    tempUsersCoordinates = gson.fromJson(
                            new InputStreamReader(tempResponse.getInputStream()),
                            new TypeToken<Collection<UserCoordinates>>() {
                            }.getType()
                    );
                }

            } catch (Exception e) {
                Log.i("bbd_log_tag", "GoogleMapFragment callGetAllUsersCurrentLocationApi doInBackground Exception: " + e.toString());
                tempUsersCoordinates = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String tempString) {
            super.onPostExecute(tempString);

            // Check Server Http Response
            if (tempResponse.getStatus() == 0) {
                // An empty list is ignored, so usersMarkers stays empty and the next non-empty
                // response is treated as the first fill.
                if (tempUsersCoordinates != null && tempUsersCoordinates.size() != 0) {
                    updateAllUsersLocationOnMap(tempUsersCoordinates);
                }
            }
        }
    }

    private class HttpGetAllClientsCurrentLocationAsync extends AsyncTask<String, String, String> {

        private HttpResponse tempResponse;
        private ArrayList<ClientCoordinates> tempClientCoordinates;

        @Override
        protected String doInBackground(String... uri) {
            try {

                // Make Call to Server
                tempResponse = ObtevikEngine.retrieveStream(uri[0]);

                if (tempResponse.getStatus() == 0) {

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();

                    // Parsed the same way as the users list, with ClientCoordinates as the element
                    // type.
                    tempClientCoordinates = gson.fromJson(
                            new InputStreamReader(tempResponse.getInputStream()),
                            new TypeToken<Collection<ClientCoordinates>>() {
                            }.getType()
                    );
                }

            } catch (Exception e) {
                Log.i("bbd_log_tag", "GoogleMapFragment HttpGetAllClientsCurrentLocationAsync doInBackground Exception: " + e.toString());
                tempClientCoordinates = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String tempString) {
            super.onPostExecute(tempString);

            // An empty or failed response leaves clientsMarkers untouched, so the first non-empty
            // response still does the first fill.
            if (tempResponse.getStatus() == 0 && tempClientCoordinates != null && tempClientCoordinates.size() != 0) {
                updateAllClientsLocationOnMap(tempClientCoordinates);
            }
        }
    }

    private class HttpGetClientCurrentLocationAsync extends AsyncTask<String, String, String> {

        // HTTP Response tempResponse
        private HttpResponse tempResponse;
        private ClientCoordinates tempClientCoordinates;

        @Override
        protected String doInBackground(String... uri) {
            try {
                // Make Call to Server
                tempResponse = ObtevikEngine.retrieveStream(uri[0]);

                // Check Server Http Response
                if (tempResponse.getStatus() == 0) {

                    // Get User information from server
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    // Reads the body straight into one ClientCoordinates object.
                    tempClientCoordinates = gson.fromJson(new InputStreamReader(tempResponse.getInputStream()), ClientCoordinates.class);
                }

            } catch (Exception e) {
                Log.i("bbd_log_tag", "GoogleMapFragment HttpGetClientCurrentLocationAsync doInBackground Exception: " + e.toString());
                tempClientCoordinates = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String tempString) {
            super.onPostExecute(tempString);

            // Check Server Http Response
            if (tempResponse.getStatus() == 0) {
                // Only a parsed client with status 0 replaces the client marker; otherwise the
                // previous marker stays.
                if (tempClientCoordinates != null) {
                    updateClientLocationOnMap(tempClientCoordinates);
                }
            }
        }
    }

    private void startThread() {
        // Reset so that each restart gets an immediate second tick before falling back to
        // 60-second spacing.
        isFirstTime = true;
        mThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // The updates draw on the map, so nothing is asked before onMapReady has given
                    // it; the finally below still schedules the next tick.
                    if (googleMap == null) return;
                    // An offline tick posts the no-internet snack bar instead of making a request,
                    // once per tick.
                    if (ObtevikEngine.isNetworkAvailable(getContext())) {
                        // Choice order: a set userId wins. Otherwise showClients selects one
                        // client or all clients depending on clientId, and if showClients is false
                        // the subordinates list is requested.
                        if (userId == -1) {
                            if (showClients) {
                                if (clientId == -1) {
                                    callGetAllClientsCurrentLocationApi();
                                } else {
                                    callGetClientCurrentLocationApi();
                                }
                            } else {
                                callGetAllUsersCurrentLocationApi();
                            }
                        } else {
                            callGetUserCurrentLocationApi();
                        }

                    } else {
                        EventBus.getDefault().post(
                                new ShowSnackBarMessageEvent(String.valueOf(getResources().getString(R.string.snackbar_no_internet_error_message)), false)
                        );
                    }
                } finally {
                    // Trace: startThread runs the first tick synchronously with isFirstTime true,
                    // which posts the next tick at once. That second tick sees false and schedules
                    // the third 60000 ms later, and ticks repeat every 60 seconds after that. This
                    // block also runs after the early return, so polling continues while the map
                    // is still missing.
                    if (isFirstTime) {
                        mHandler.post(mThread);
                        isFirstTime = false;
                    } else {
                        // 60 Seconds
                        mHandler.postDelayed(mThread, 60000);
                    }
                }
            }
        };
        // Runs the first tick directly on the calling thread, here inside onResume.
        mThread.run();
    }

    private void stopThread() {
        if (mHandler != null) {
            // Only removes ticks not yet run; a tick in progress or an AsyncTask already started
            // still completes.
            mHandler.removeCallbacks(mThread);
        }
    }

    public void setUserId(int userId) {
        // Read on every tick, so a change takes effect from the next tick. Nothing resets it, so
        // -1 must be passed to leave the single-user mode.
        this.userId = userId;
    }

    public void setClientId(int clientId) {
        // Only consulted while showClients is true and userId is -1; -1 selects the all-clients
        // request.
        this.clientId = clientId;
    }

    public void setShowClients(boolean showClients) {
        // Ignored while userId is set; with both ids at -1, false selects the subordinates list.
        this.showClients = showClients;
    }
}
