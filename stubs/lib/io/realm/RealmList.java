/*
 * Stand-in for the Realm runtime: the served realm-android-library ships only Android native
 * libraries (librealm-jni.so) that cannot load on the JVM. A to-many link of a model: a plain
 * list; Gson builds it through the public no-argument constructor.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
