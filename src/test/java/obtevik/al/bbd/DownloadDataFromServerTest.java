/*
 * Runs DownloadDataFromServer against a freshly started test server for user id 999 and records
 * every result event it posts. It waits for 21 events, then checks that each one reports a failure
 * with a model tag ending in two asterisks. Finally it checks that no Sector was written to Realm.
 */
package obtevik.al.bbd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.realm.Realm;
import obtevik.al.bbd.data.event.DownloadDataFromServerOnResponseEvent;
import obtevik.al.bbd.data.models.api.Sector;
import obtevik.al.bbd.engine.DownloadDataFromServer;
import obtevik.al.bbd.engine.ObtevikEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadDataFromServerTest {

    /**
     * Access is synchronized because events are delivered on the posting thread, while waitUntil
     * reads the list from the test thread.
     */
    private final List<DownloadDataFromServerOnResponseEvent> events = new ArrayList<>();

    @Before
    public void startServer() {
        AppTestSupport.startServer();
    }

    @Subscribe
    public void onMessage(DownloadDataFromServerOnResponseEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Test
    public void rejectedAnswersPostTheServerTagAndWriteNothing() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        // Registered before the download starts, so no early event is missed.
        EventBus.getDefault().register(this);
        // The server answers responseStatus 1 for a user it does not know.
        new DownloadDataFromServer(RuntimeEnvironment.getApplication(), realm,
                ObtevikEngine.getBaseUrl(RuntimeEnvironment.getApplication()), 999).downloadData();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (events) {
                    // 21 is the number of events the downloader posts, the same count
                    // LogInFragment waits for.
                    return events.size() == 21;
                }
            }
        });
        EventBus.getDefault().unregister(this);
        for (DownloadDataFromServerOnResponseEvent event : events) {
            // The pattern needs a non-asterisk followed by exactly two asterisks at the end, so
            // "Sector**" passes and "Sector***" fails.
            assertTrue(!event.isSuccessfullyAdded() && event.getModelBroken().matches(".*[^*][*]{2}"));
        }
        // Realm is checked only after all 21 answers are in, so no write can still be pending.
        assertEquals(0, realm.where(Sector.class).findAll().size());
    }
}
