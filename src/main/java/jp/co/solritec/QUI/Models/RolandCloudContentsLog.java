/*
 * A Realm record of a cloud content use, holding only its key and creation time.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cloud content used.
 */
public class RolandCloudContentsLog extends RealmObject {
    @PrimaryKey
    private String objectId;
    private Date createdAt;
}
