/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. A query over one model's table (or over
 * earlier results): equalTo, like with * and ? wildcards, Date ranges, or(), link paths such as
 * "product_types.id" (a list matches when any element matches), findAll, findAllSorted,
 * findFirst and max, evaluated on the store's objects.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class RealmQuery<E extends RealmModel> {

    private abstract static class Condition {
        String[] path;

        abstract boolean test(Object value);

        boolean matches(Object row) {
            List<Object> values = new ArrayList<Object>();
            RealmStore.collect(row, path, 0, values);
            for (Object value : values) {
                if (test(value)) return true;
            }
            return false;
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmResults<E> source;
    // As realm-core builds it: conditions are ANDed, and or() turns everything so far into one
    // alternative and starts the next, so a.b.or().c.d means (a AND b) OR (c AND d).
    private final List<List<Condition>> alternatives = new ArrayList<List<Condition>>();

    RealmQuery(RealmStore store, Class<E> clazz, RealmResults<E> source) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        alternatives.add(new ArrayList<Condition>());
    }

    // A copy for RealmResults, so conditions added to this query later do not change them.
    private RealmQuery(RealmQuery<E> query) {
        this.store = query.store;
        this.clazz = query.clazz;
        this.source = query.source;
        for (List<Condition> conditions : query.alternatives) alternatives.add(new ArrayList<Condition>(conditions));
    }

    private RealmQuery<E> add(String field, Condition condition) {
        RealmStore.checkPath(clazz, field);
        condition.path = field.split("\\.");
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, final String value, final Case casing) {
        return add(field, new Condition() {
            boolean test(Object v) {
                if (v == null || value == null) return v == value;
                return casing == Case.INSENSITIVE ? ((String) v).equalsIgnoreCase(value) : v.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return equal(field, value);
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return equal(field, value);
    }

    private RealmQuery<E> equal(String field, final Object value) {
        return add(field, new Condition() {
            boolean test(Object v) {
                return RealmStore.compare(v, value) == 0;
            }
        });
    }

    // '*' matches any run of characters and '?' exactly one; everything else is literal.
    public RealmQuery<E> like(String field, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (char ch : value.toCharArray()) {
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        int flags = Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        final Pattern pattern = Pattern.compile(regex.toString(), flags);
        return add(field, new Condition() {
            boolean test(Object v) {
                return v != null && pattern.matcher((String) v).matches();
            }
        });
    }

    // Both ends are inclusive.
    public RealmQuery<E> between(String field, Date from, Date to) {
        return range(field, from, to);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return range(field, value, null);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) {
        return range(field, null, value);
    }

    private RealmQuery<E> range(String field, final Object from, final Object to) {
        return add(field, new Condition() {
            boolean test(Object v) {
                return v != null && (from == null || RealmStore.compare(v, from) >= 0)
                        && (to == null || RealmStore.compare(v, to) <= 0);
            }
        });
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(store, clazz, new RealmQuery<E>(this), null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(field, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        RealmStore.field(clazz, field);
        return new RealmResults<E>(store, clazz, new RealmQuery<E>(this), field, order);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    // Long for integer fields, Double or Float for floating ones; null when nothing matches.
    public Number max(String field) {
        Field f = RealmStore.field(clazz, field);
        Number max = null;
        for (E row : evaluate()) {
            Number v = (Number) RealmStore.get(f, row);
            if (v != null && (max == null || RealmStore.compare(v, max) > 0)) max = v;
        }
        if (max == null || max instanceof Double || max instanceof Float) return max;
        return max.longValue();
    }

    List<E> evaluate() {
        synchronized (store) {
            List<E> out = new ArrayList<E>();
            for (E row : source == null ? store.rows(clazz) : source.rows()) {
                if (matches(row)) out.add(row);
            }
            return out;
        }
    }

    private boolean matches(Object row) {
        for (List<Condition> conditions : alternatives) {
            // An empty alternative (from a leading or trailing or()) adds nothing.
            if (conditions.isEmpty() && alternatives.size() > 1) continue;
            boolean all = true;
            for (Condition condition : conditions) {
                if (!condition.matches(row)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }
}
