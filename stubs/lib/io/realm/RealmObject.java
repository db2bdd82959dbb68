/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. Base class of the app's Realm models.
 * It has no fields, so Gson and the store's reflection see only the model's own fields.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
}
