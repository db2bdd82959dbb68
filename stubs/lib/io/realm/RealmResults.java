/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. The managed objects a query found, in
 * table order or sorted by one field. Like Realm's results they stay live: after a later write the
 * same object re-runs its query on next use. Read-only; add() throws as in Realm.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort order;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmStore store, Class<E> clazz, RealmQuery<E> query, String sortField, Sort order) {
        this.store = store;
        this.clazz = clazz;
        this.query = query;
        this.sortField = sortField;
        this.order = order;
    }

    List<E> rows() {
        synchronized (store) {
            if (version != store.version) {
                List<E> fresh = query.evaluate();
                if (sortField != null) {
                    final Field f = RealmStore.field(clazz, sortField);
                    final int sign = order == Sort.DESCENDING ? -1 : 1;
                    Collections.sort(fresh, new Comparator<E>() {
                        public int compare(E a, E b) {
                            return sign * RealmStore.compare(RealmStore.get(f, a), RealmStore.get(f, b));
                        }
                    });
                }
                rows = fresh;
                version = store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    // Iterates the rows as they were when iteration started, as Realm's snapshot iterators do.
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(store, clazz, this);
    }
}
