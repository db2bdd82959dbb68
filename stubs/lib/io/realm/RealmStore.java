/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. This is the object store behind every
 * Realm opened on one file: a table of managed objects per model class, primary-key upserts that
 * also store linked objects and RealmList elements, deep detached copies, transactions that are
 * rolled back when they throw, and the committed tables written to the file as JSON (Gson) and
 * read back the first time the file is opened. Field names are the models' Java field names.
 * All access goes through this object's monitor.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

final class RealmStore {

    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeSpecialFloatingPointValues()
            .create();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

    private static final class Table {
        final List<Object> rows = new ArrayList<Object>();
        final Map<Object, Object> byKey = new HashMap<Object, Object>();
    }

    private static final class Snapshot {
        final Map<Class<?>, List<Object>> rows = new LinkedHashMap<Class<?>, List<Object>>();
        final Map<Object, Object[]> values = new IdentityHashMap<Object, Object[]>();
        final Map<Object, List<Object>> lists = new IdentityHashMap<Object, List<Object>>();
    }

    private final File file;
    private final boolean deleteIfMigrationNeeded;
    private final Map<Class<?>, Table> tables = new LinkedHashMap<Class<?>, Table>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private Thread writer;
    private boolean loading;
    // Bumped on every write, commit and rollback; RealmResults re-run their query when it moved.
    long version;
    boolean saved;

    RealmStore(File file, boolean deleteIfMigrationNeeded) {
        this.file = file;
        this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
    }

    // ---- transactions ----

    synchronized void transaction(Realm.Transaction transaction, Realm realm) {
        // The store's monitor is held for the whole transaction, so reads on other threads wait
        // until it commits or rolls back. In Realm, readers on other threads keep seeing the last
        // committed version while a write transaction runs.
        Snapshot snapshot = snapshot();
        writer = Thread.currentThread();
        try {
            transaction.execute(realm);
            save();
            version++;
        } catch (IOException e) {
            restore(snapshot);
            throw new IllegalStateException("Could not write " + file, e);
        } catch (RuntimeException | Error e) {
            restore(snapshot);
            throw e;
        } finally {
            writer = null;
        }
    }

    private Snapshot snapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, Table> e : tables.entrySet()) {
            s.rows.put(e.getKey(), new ArrayList<Object>(e.getValue().rows));
            for (Object row : e.getValue().rows) {
                Collection<Field> fields = fields(row.getClass());
                Object[] values = new Object[fields.size()];
                int i = 0;
                for (Field f : fields) {
                    Object v = get(f, row);
                    values[i++] = v;
                    if (v instanceof List) s.lists.put(v, new ArrayList<Object>((List<?>) v));
                }
                s.values.put(row, values);
            }
        }
        return s;
    }

    // Puts the old values back into the same instances, so managed objects the app holds stay valid.
    @SuppressWarnings("unchecked")
    private void restore(Snapshot s) {
        for (Map.Entry<Object, Object[]> e : s.values.entrySet()) {
            int i = 0;
            for (Field f : fields(e.getKey().getClass())) set(f, e.getKey(), e.getValue()[i++]);
        }
        for (Map.Entry<Object, List<Object>> e : s.lists.entrySet()) {
            List<Object> list = (List<Object>) e.getKey();
            list.clear();
            list.addAll(e.getValue());
        }
        tables.clear();
        managed.clear();
        for (Map.Entry<Class<?>, List<Object>> e : s.rows.entrySet()) {
            Table table = table(e.getKey());
            Field pk = primaryKey(e.getKey());
            for (Object row : e.getValue()) {
                table.rows.add(row);
                managed.add(row);
                if (pk != null) table.byKey.put(get(pk, row), row);
            }
        }
        version++;
    }

    // ---- writes ----

    synchronized Object upsert(Object object, Map<Object, Object> done) {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copyIn(object, done, false);
    }

    // Finds the row by primary key (or adds one) and copies every field into it; linked models
    // and list elements are stored the same way. Rows without a primary key are always added.
    @SuppressWarnings("unchecked")
    private Object copyIn(Object object, Map<Object, Object> done, boolean nested) {
        if (object == null || managed.contains(object)) return object;
        Object target = done.get(object);
        if (target != null) return target;
        Class<?> c = object.getClass();
        Field pk = primaryKey(c);
        // While reading the file, key-less children stay inside their parent: their own table
        // in the file already holds them.
        if (nested && pk == null && loading) return object;
        Table table = table(c);
        Object key = pk == null ? null : get(pk, object);
        target = pk == null ? null : table.byKey.get(key);
        if (target == null) {
            target = newInstance(c);
            table.rows.add(target);
            managed.add(target);
            if (pk != null) table.byKey.put(key, target);
        }
        done.put(object, target);
        for (Field f : fields(c)) {
            Object v = get(f, object);
            if (v instanceof RealmModel) {
                v = copyIn(v, done, true);
            } else if (v instanceof List) {
                List<Object> items = new ArrayList<Object>();
                for (Object item : (List<?>) v) items.add(item instanceof RealmModel ? copyIn(item, done, true) : item);
                List<Object> list = (List<Object>) get(f, target);
                if (list == null) list = new RealmList<Object>();
                list.clear();
                list.addAll(items);
                v = list;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            set(f, target, v);
        }
        version++;
        return target;
    }

    // ---- reads ----

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> c) {
        Table table = tables.get(c);
        return table == null ? new ArrayList<E>() : new ArrayList<E>((List<E>) table.rows);
    }

    synchronized Object detach(Object object, Map<Object, Object> done) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        if (!managed.contains(object)) throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return copyOut(object, done);
    }

    private Object copyOut(Object object, Map<Object, Object> done) {
        Object copy = done.get(object);
        if (copy != null) return copy;
        copy = newInstance(object.getClass());
        done.put(object, copy);
        for (Field f : fields(object.getClass())) {
            Object v = get(f, object);
            if (v instanceof RealmModel) {
                v = copyOut(v, done);
            } else if (v instanceof List) {
                RealmList<Object> list = new RealmList<Object>();
                for (Object item : (List<?>) v) list.add(item instanceof RealmModel ? copyOut(item, done) : item);
                v = list;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            set(f, copy, v);
        }
        return copy;
    }

    private Table table(Class<?> c) {
        Table table = tables.get(c);
        if (table == null) {
            table = new Table();
            tables.put(c, table);
        }
        return table;
    }

    // ---- the file: {"model class name": [objects], ...} ----

    private void save() throws IOException {
        // Realm keeps its data in its own binary file format. This stub instead rewrites every
        // table as a single JSON document on each committed transaction.
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, Table> e : tables.entrySet()) {
            root.add(e.getKey().getName(), GSON.toJsonTree(e.getValue().rows));
        }
        file.getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            GSON.toJson(root, out);
        } finally {
            out.close();
        }
        saved = true;
    }

    synchronized void load() {
        // The whole file is parsed into memory at the first open, and every stored object is built
        // again through copyIn.
        if (!file.exists()) return;
        loading = true;
        try {
            Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                JsonObject root = GSON.fromJson(in, JsonObject.class);
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    Class<?> c = Class.forName(e.getKey());
                    for (JsonElement element : e.getValue().getAsJsonArray()) {
                        copyIn(GSON.fromJson(element, c), new IdentityHashMap<Object, Object>(), false);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            if (!deleteIfMigrationNeeded) throw new IllegalStateException("Could not read " + file, e);
            tables.clear();
            managed.clear();
            file.delete();
        } finally {
            loading = false;
        }
    }

    // ---- reflection ----

    static Collection<Field> fields(Class<?> c) {
        return fieldMap(c).values();
    }

    // The persisted fields of a model, its superclasses' included; static, transient and
    // @Ignore fields are not stored, as in Realm.
    private static Map<String, Field> fieldMap(Class<?> c) {
        Map<String, Field> map = FIELDS.get(c);
        if (map == null) {
            map = new LinkedHashMap<String, Field>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class) || map.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    map.put(f.getName(), f);
                }
            }
            FIELDS.put(c, map);
        }
        return map;
    }

    static Field field(Class<?> c, String name) {
        Field f = fieldMap(c).get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + c.getSimpleName() + "'.");
        }
        return f;
    }

    // Checks a field path such as "product_types.products.name" against the model classes.
    static void checkPath(Class<?> c, String path) {
        for (String name : path.split("\\.")) {
            Field f = field(c, name);
            c = List.class.isAssignableFrom(f.getType())
                    ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0]
                    : f.getType();
        }
    }

    // The values at the end of a field path; a list on the way contributes all its elements.
    static void collect(Object o, String[] path, int i, List<Object> out) {
        if (i == path.length) {
            out.add(o);
        } else if (o instanceof List) {
            for (Object item : (List<?>) o) collect(item, path, i, out);
        } else if (o != null) {
            collect(get(field(o.getClass(), path[i]), o), path, i + 1, out);
        }
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + c.getName(), e);
        }
    }

    // Orders nulls first; numbers by value, dates by time; strings ignoring case first, then
    // lower case before upper case (Realm's "aAbB" order).
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
        if (a instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) b).compareTo((String) a);
        }
        if (a instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        Number x = (Number) a;
        Number y = (Number) b;
        if (integral(x) && integral(y)) return Long.compare(x.longValue(), y.longValue());
        double p = x.doubleValue();
        double q = y.doubleValue();
        return p == q ? 0 : Double.compare(p, q);
    }

    private static boolean integral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
