// Stand-in for Realm (no served Realm runs on a desktop JVM): a query over one model's rows.
// Conditions join with AND, or() joins the next one with OR, left to right; a group is one
// condition.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();

    private static final class Group {
        Predicate<Object> condition = row -> true;
        boolean orNext;

        void add(Predicate<Object> next) {
            condition = orNext ? condition.or(next) : condition.and(next);
            orNext = false;
        }
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    /**
     * A wrong field name throws only once findAll tests a row, not here as in Realm.
     */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        groups.peek().add(row -> test.test(Realm.get(row, fieldName)));
        return this;
    }

    /**
     * Null never equals here, so equalTo null finds nothing; Realm finds rows holding null.
     */
    private static boolean equal(Object value, Object other) {
        return value != null && other != null && Realm.compare(value, other) == 0;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> !equal(v, value));
    }

    public RealmQuery<E> between(String fieldName, Object from, Object to) {
        return add(fieldName, v -> v != null && Realm.compare(v, from) >= 0 && Realm.compare(v, to) <= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Object value) {
        return add(fieldName, v -> v != null && Realm.compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && Realm.compare(v, value) <= 0);
    }

    public RealmQuery<E> in(String fieldName, Object[] values) {
        List<Object> list = Arrays.asList(values);
        return add(fieldName, v -> list.stream().anyMatch(other -> equal(v, other)));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().orNext = true;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Object> group = groups.pop().condition;
        groups.peek().add(group);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (groups.peekLast().condition.test(row)) {
                found.add(row);
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }
}
