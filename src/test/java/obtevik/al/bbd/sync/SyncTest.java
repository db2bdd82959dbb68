/*
 * Checks that a note saved while the server is stopped reaches the server with the next save. The
 * test stops the server, saves one note through the form and sees it unsynced. It then restarts
 * the server and saves a second note. Both must become synced, and the server's notes list must
 * hold both titles.
 */
package obtevik.al.bbd.sync;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;

import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;

import static obtevik.al.bbd.AppTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private HomeActivity home;

    @Before
    public void startServer() {
        AppTestSupport.startServer();
    }

    /**
     * Drives the real form: the fab opens the new-note screen, then save and back close it. The
     * idle pauses give each step time to finish before the next one.
     */
    private Note saveNote(String title) throws Exception {
        home.findViewById(R.id.fab).performClick();
        AppTestSupport.idleFor(100);
        View screen = home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer).getView();
        ((EditText) screen.findViewById(R.id.etNewNoteTitle)).setText(title);
        ((EditText) screen.findViewById(R.id.etNewNoteDescription)).setText("Shënim");
        screen.findViewById(R.id.cpbNewNoteSave).performClick();
        AppTestSupport.idleFor(1000);
        home.onBackPressed();
        AppTestSupport.idleFor(100);
        // The note is found by its title, so each save in a test needs its own title.
        return Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Note.class).equalTo("title", title).findFirst();
    }

    @Test
    public void aRecordSavedWhileTheServerIsDownGoesWithTheNextSave() throws Exception {
        home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(R.string.menu_item_notes));
        AppTestSupport.idleFor(100);

        // The server is down for this save, so the note has to stay unsynced.
        AppTestSupport.stopServer();
        final Note offline = saveNote("Pa lidhje");
        assertFalse(offline.isSync());

        AppTestSupport.startServer();
        final Note online = saveNote("Me lidhje");
        // This polls the two notes loaded earlier, so it can only pass if they show later changes
        // to the stored notes.
        waitUntil(() -> offline.isSync() && online.isSync());
        // The server serves them from then on.
        String notes = new Scanner(ObtevikEngine.retrieveStream(ObtevikEngine.getBaseUrl(home) + "/login/notes/5").getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(notes.contains("Pa lidhje") && notes.contains("Me lidhje"));
    }
}
