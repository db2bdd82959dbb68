/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. A Realm is a handle on the in-memory
 * store (RealmStore) of one file in the app's files folder: queries, primary-key upserts,
 * detached copies and transactions. Async transactions run one at a time on a background thread
 * and report back on the main looper. The file is read the first time it is opened in this
 * process, or again when Realm.init names another files folder (a new Robolectric test).
 * A closed instance refuses further use, as Realm's does.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Realm {

    private static final Map<String, RealmStore> STORES = new HashMap<String, RealmStore>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "realm-async-transaction");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static File filesDir;

    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public void close() {
        closed = true;
    }

    private RealmStore store() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        return store;
    }

    public static synchronized void init(Context context) {
        File dir = context.getFilesDir().getAbsoluteFile();
        if (!dir.equals(filesDir)) STORES.clear();
        filesDir = dir;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (filesDir == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        File file = new File(filesDir, configuration.name);
        RealmStore store = STORES.get(file.getPath());
        // A store whose file was deleted since it was written starts over from nothing.
        if (store == null || (store.saved && !file.exists())) {
            store = new RealmStore(file, configuration.deleteRealmIfMigrationNeeded);
            store.load();
            STORES.put(file.getPath(), store);
        }
        return new Realm(store);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(store(), clazz, null);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return (E) store().upsert(object, new IdentityHashMap<Object, Object>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<Object, Object>();
        List<E> managed = new ArrayList<E>();
        for (E object : objects) managed.add((E) store().upsert(object, done));
        return managed;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        return (E) store().detach(object, new IdentityHashMap<Object, Object>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<Object, Object>();
        List<E> copies = new ArrayList<E>();
        for (E object : objects) copies.add((E) store().detach(object, done));
        return copies;
    }

    public void executeTransaction(Transaction transaction) {
        store().transaction(transaction, this);
    }

    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final RealmStore store = store();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            public void run() {
                Throwable failure = null;
                try {
                    store.transaction(transaction, new Realm(store));
                } catch (Throwable e) {
                    failure = e;
                }
                final Throwable error = failure;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) onSuccess.onSuccess();
                        } else if (onError != null) {
                            onError.onError(error);
                        }
                    }
                });
            }
        });
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
