// Stand-in for Realm (no served Realm runs on a desktop JVM): the order of a sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
