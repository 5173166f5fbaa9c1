// Stand-in for Realm (no served Realm runs on a desktop JVM): the rows a query found, the live
// stored objects, in a plain list.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults(Collection<E> rows) {
        super(rows);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(comparator(fieldName, sortOrder));
        return sorted;
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(comparator(fieldName1, sortOrder1).thenComparing(comparator(fieldName2, sortOrder2)));
        return sorted;
    }

    /** Deletes every row found; the caller holds the transaction. */
    public boolean deleteAllFromRealm() {
        Realm realm = Realm.getDefaultInstance();
        for (E row : this) {
            realm.delete(row);
        }
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }

    private Comparator<E> comparator(String fieldName, Sort sortOrder) {
        Comparator<E> ascending = (a, b) -> Realm.compare(Realm.get(a, fieldName), Realm.get(b, fieldName));
        return sortOrder == Sort.ASCENDING ? ascending : ascending.reversed();
    }
}
