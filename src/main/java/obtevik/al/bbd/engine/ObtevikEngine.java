package obtevik.al.bbd.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import io.realm.RealmConfiguration;
import io.realm.RealmList;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.MSharedPreferences;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.MarketingInvoice;
import obtevik.al.bbd.data.models.api.Photos;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.data.models.app.HttpResponse;

/**
 * App-wide helpers and the state screens hand to each other: the signed-in user, the Realm
 * configuration, the server address and the items chosen on one screen for the next one.
 */
public class ObtevikEngine {

    /**
     * Searches that start earlier than this many days before today go to the server; the
     * newer data is on the device.
     */
    private static final int LOCAL_DATA_DAYS = 30;

    //DATA MODELS.
    private static User user;
    private static User selectedUser;
    private static MarketingInvoice selectedMarketing;
    private static Invoice selectedInvoice;

    //VARIABLES.
    private static RealmConfiguration realmConfig;
    private static int selectedDayOfWeek = -1;
    private static int selectedClientId;
    private static int selectedMeetingId;
    private static String marketingClientUUID;

    public static RealmConfiguration getRealmConfig() {
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .name("bbd.realm")
                    .schemaVersion(1)
                    .deleteRealmIfMigrationNeeded()
                    .build();
        }
        return realmConfig;
    }

    /**
     * The server address, without a trailing slash.
     */
    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }

    /**
     * Blocking GET, for background threads. Status 0 with the body stream on HTTP 200; otherwise
     * the HTTP code, or -1 when the request failed. Never null.
     */
    public static HttpResponse retrieveStream(String url) {
        HttpResponse httpResponse = new HttpResponse();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                httpResponse.setStatus(0);
                httpResponse.setInputStream(connection.getInputStream());
            } else {
                httpResponse.setStatus(code);
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.i("bbd_log_tag", "ObtevikEngine retrieveStream Exception: " + e.toString());
            httpResponse.setStatus(-1);
        }
        return httpResponse;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Builds the signed-in user from what sign-in stored in "obtevik_shared_prefs" and keeps it
     * for getUser(). HomeActivity calls it when it starts. Gson fills the fields by name, as it
     * does for the user in the login answer.
     */
    public static User loadUser(Context context) {
        MSharedPreferences prefs = new MSharedPreferences(context, "obtevik_shared_prefs");
        JsonObject json = new JsonObject();
        json.addProperty("id", prefs.getInt("id"));
        json.addProperty("firstName", prefs.getString("first_name"));
        json.addProperty("lastName", prefs.getString("last_name"));
        json.addProperty("email", prefs.getString("email"));
        json.addProperty("mobile", prefs.getString("mobile"));
        json.addProperty("debitLimit", prefs.getFloat("debit_limit"));
        json.addProperty("actualDebit", prefs.getFloat("actual_debit"));
        json.addProperty("sectorId", prefs.getInt("sector_id"));
        json.addProperty("type", prefs.getInt("type"));
        json.addProperty("supervisorId", prefs.getInt("supervisor_id"));
        json.addProperty("status", prefs.getString("status"));
        json.addProperty("statusId", prefs.getInt("status_id"));
        user = new Gson().fromJson(json, User.class);
        return user;
    }

    /**
     * The user from the last loadUser call; null before it.
     */
    public static User getUser() {
        return user;
    }

    public static boolean isAdmin() {
        return getUser().getType() == 1;
    }

    public static boolean isManager() {
        return getUser().getType() == 2;
    }

    public static boolean isFinance() {
        return getUser().getType() == 3;
    }

    public static boolean isSupervisor() {
        return getUser().getType() == 4;
    }

    public static boolean isDeliveryUser() {
        return getUser().getType() == 6;
    }

    /**
     * -1 means no day chosen; 1..7 (Monday..Sunday) makes the clients list show that day's plan.
     */
    public static int getSelectedDayOfWeek() {
        return selectedDayOfWeek;
    }

    public static void setSelectedDayOfWeek(int dayOfWeek) {
        selectedDayOfWeek = dayOfWeek;
    }

    public static int getSelectedClientId() {
        return selectedClientId;
    }

    public static void setSelectedClientId(int clientId) {
        selectedClientId = clientId;
    }

    public static User getSelectedUser() {
        return selectedUser;
    }

    public static void setSelectedUser(User user) {
        selectedUser = user;
    }

    public static MarketingInvoice getSelectedMarketing() {
        return selectedMarketing;
    }

    public static void setSelectedMarketing(MarketingInvoice marketingInvoice) {
        selectedMarketing = marketingInvoice;
    }

    public static Invoice getSelectedInvoice() {
        return selectedInvoice;
    }

    public static void setSelectedInvoice(Invoice invoice) {
        selectedInvoice = invoice;
    }

    public static int getSelectedMeetingId() {
        return selectedMeetingId;
    }

    public static void setSelectedMeetingId(int meetingId) {
        selectedMeetingId = meetingId;
    }

    public static String getMarketingClientUUID() {
        return marketingClientUUID;
    }

    public static void setMarketingClientUUID(String clientUUID) {
        marketingClientUUID = clientUUID;
    }

    /**
     * Two decimals with grouping, e.g. 1234.5 gives "1,234.50"; callers append the currency.
     */
    public static String formatAmount(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Style 1, the only one in use, is day/month/year, e.g. "05/03/2024".
     */
    public static String getDateToString(Context context, DateTime dateTime, int style) {
        return DateTimeFormat.forPattern("dd/MM/yyyy").print(dateTime);
    }

    public static String getTimeFromDate(DateTime dateTime) {
        return DateTimeFormat.forPattern("HH:mm").print(dateTime);
    }

    /**
     * Midnight at the start of that day, for Realm date comparisons.
     */
    public static Date getDateWithoutTime(DateTime dateTime) {
        return dateTime.withTimeAtStartOfDay().toDate();
    }

    /**
     * True when a search must go to the server: another agent's data, or a start date older than
     * the last LOCAL_DATA_DAYS days. A null start date or an agent id of 0 stays local.
     */
    public static boolean proceedWithOnlineSearch(DateTime startDate, int agentId) {
        if (agentId != 0 && agentId != getUser().getId()) {
            return true;
        }
        return startDate != null
                && startDate.isBefore(new DateTime().withTimeAtStartOfDay().minusDays(LOCAL_DATA_DAYS));
    }

    /**
     * Status label for the status ids the app uses.
     */
    public static String getStatusString(int statusId) {
        switch (statusId) {
            case 1:
                return "Aktiv";
            case 6:
                return "Paguar";
            case 8:
                return "Dorëzuar";
            case 9:
                return "Për t'u dorëzuar";
            case 10:
                return "Paguar pjesërisht";
            case 11:
                return "Papaguar";
            default:
                return "E panjohur";
        }
    }

    /**
     * Role label for a user type.
     */
    public static String getTypeString(int type) {
        switch (type) {
            case 1:
                return "Administrator";
            case 2:
                return "Menaxher";
            case 3:
                return "Financë";
            case 4:
                return "Supervizor";
            case 5:
                return "Agjent";
            case 6:
                return "Shpërndarës";
            default:
                return "I panjohur";
        }
    }

    /**
     * Takes a photo out of a record's photos, inside a transaction. The id is the photo's online
     * id, or its local id when it has none, as PhotosAdapter posts it.
     */
    public static void removePhoto(RealmList<Photos> photos, int photoId) {
        for (Photos photo : photos) {
            if ((photo.getOnlineId() != 0 ? photo.getOnlineId() : photo.getId()) == photoId) {
                photos.remove(photo);
                return;
            }
        }
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Shakes a field to point at it, e.g. when it is empty.
     */
    public static void playYoyo(View view) {
        YoYo.with(Techniques.Shake).duration(700).playOn(view);
    }

    /**
     * A colour picked by row position, so a row keeps its colour when it is redrawn.
     */
    public static int getStripeColor(Context context, int position) {
        int[] colors = {R.color.colorPrimary, R.color.colorAccent, R.color.green_A400, R.color.red_200};
        return ContextCompat.getColor(context, colors[position % colors.length]);
    }

    /**
     * A client can be sold to when it has the fields the client form requires: name, contact
     * name, business and industry type, street, city, and a NUIS that is empty or 10 characters.
     */
    public static boolean isClientOk(Client client) {
        return !isEmpty(client.getName())
                && !isEmpty(client.getContactName())
                && client.getBusinessTypeId() != 0
                && client.getIndustryTypeId() != 0
                && client.getStreetId() != 0
                && !isEmpty(client.getCity())
                && (isEmpty(client.getNuis()) || client.getNuis().length() == 10);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * While rows slide into the place of a removed row, fills the gap they leave with red, so the
     * red swipe background seems to close up instead of blinking away.
     */
    public static void setUpAnimationDecoratorHelper(final Context context, RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final ColorDrawable background = new ColorDrawable(ContextCompat.getColor(context, R.color.red_A700));

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (parent.getItemAnimator() != null && parent.getItemAnimator().isRunning()) {
                    // Rows above the gap move down (negative translation), rows below move up.
                    View lastComingDown = null;
                    View firstComingUp = null;
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            lastComingDown = child;
                        } else if (child.getTranslationY() > 0 && firstComingUp == null) {
                            firstComingUp = child;
                        }
                    }
                    int top = 0;
                    int bottom = 0;
                    if (lastComingDown != null) {
                        top = lastComingDown.getBottom() + (int) lastComingDown.getTranslationY();
                        bottom = firstComingUp != null ? firstComingUp.getTop() + (int) firstComingUp.getTranslationY()
                                : lastComingDown.getBottom();
                    } else if (firstComingUp != null) {
                        top = firstComingUp.getTop();
                        bottom = firstComingUp.getTop() + (int) firstComingUp.getTranslationY();
                    }
                    background.setBounds(0, top, parent.getWidth(), bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }
        });
    }
}
