// Stand-in for Realm (no served Realm runs on a desktop JVM): the base of the stored models. It
// holds no fields, so that gson writes a model's own fields alone.
package io.realm;

public abstract class RealmObject {
    /** Removes this row from the default realm; the caller holds the transaction. */
    public final void deleteFromRealm() {
        Realm.getDefaultInstance().delete(this);
    }
}
