/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. The in-memory object store lives in
 * RealmStore; this marker interface only bounds the generic Realm methods, as in Realm.
 */
package io.realm;

public interface RealmModel {
}
