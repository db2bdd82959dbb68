/*
 * Drives the app through Robolectric against a test server restarted before each test. The tests
 * cover a wrong password, an empty field, a full sign-in with download, a stored user id that
 * skips login, and the home search filtering invoices by client. Sign-ins go through
 * AppTestSupport, which swaps in a new default EventBus each time.
 */
package obtevik.al.bbd;

import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.joda.time.DateTime;
import org.robolectric.shadows.ShadowDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import io.realm.Realm;
import obtevik.al.bbd.data.MSharedPreferences;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.Sector;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;
import obtevik.al.bbd.intro.IntroActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startServer() {
        AppTestSupport.startServer();
    }

    @Test
    public void wrongPasswordIsRefusedWithAMessage() throws Exception {
        // The refusal comes back from an HTTP callback, so the test polls until a snackbar text
        // view exists.
        final ActivityController<IntroActivity> intro = AppTestSupport.startAndSignIn("agent@bbd.al", "wrong");
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbarText(intro.get()) != null;
            }
        });
        assertEquals(intro.get().getString(R.string.login_refused), snackbarText(intro.get()));
        // After a refusal, the stored user id must still read 0.
        assertEquals(0, new MSharedPreferences(intro.get(), "obtevik_shared_prefs").getInt("id"));
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        ActivityController<IntroActivity> intro = AppTestSupport.startAndSignIn("agent@bbd.al", "");
        // The empty-field check happens inside onClick with no network call, so one idle pass is
        // enough.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(intro.get().getString(R.string.login_empty_fields), snackbarText(intro.get()));
    }

    @Test
    public void signInDownloadsTheDataAndOpensHome() throws Exception {
        HomeActivity home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        // Both the stored preference and ObtevikEngine's user must carry id 5, the id this test
        // account gets from the data file.
        assertEquals(5, new MSharedPreferences(home, "obtevik_shared_prefs").getInt("id"));
        assertEquals(5, ObtevikEngine.getUser().getId());
        Realm realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        assertTrue(realm.where(Sector.class).findAll().size() > 0);
        assertTrue(realm.where(Client.class).findAll().size() > 0);
        assertTrue(realm.where(Invoice.class).findAll().size() > 0);
    }

    @Test
    public void storedUserGoesStraightHome() throws Exception {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class);
        // The id is stored before setup, so IntroActivity finds it on start. Idling 2 seconds
        // covers the splash's 1500 ms delay.
        new MSharedPreferences(RuntimeEnvironment.getApplication(), "obtevik_shared_prefs").putInt("id", 5);
        intro.setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(HomeActivity.class.getName(), shadowOf(intro.get()).getNextStartedActivity().getComponent().getClassName());
    }

    static String snackbarText(android.app.Activity activity) {
        // Returns null while no snackbar is on screen.
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void toolbarSearchPostsTheSearchOfTheOpenSection() throws Exception {
        HomeActivity home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        shadowOf(home).clickMenuItem(R.id.action_search);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        MaterialSpinner clients = dialog.getCustomView().findViewById(R.id.sClient);
        // The client is chosen by the position of its name in the spinner's items.
        clients.setSelectedIndex(clients.getItems().indexOf("Kafe Blloku"));
        ((EditText) dialog.getCustomView().findViewById(R.id.etStartDate)).setText(new DateTime().minusDays(20).toString("yyyy-MM-dd"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppTestSupport.idleFor(300);
        RecyclerView invoices = home.findViewById(R.id.rvInvoices);
        assertTrue(invoices.getAdapter().getItemCount() > 0);
        // Only child views attached to the RecyclerView are checked, not every item the adapter
        // holds.
        for (int i = 0; i < invoices.getChildCount(); i++) {
            assertEquals("Kafe Blloku", AppTestSupport.text(invoices.getChildAt(i), R.id.invoiceClientName));
        }
    }
}
