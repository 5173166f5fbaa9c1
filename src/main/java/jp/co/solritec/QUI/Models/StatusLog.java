package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A change of the app's status, such as "stop".
 */
public class StatusLog extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String status;
    private Date createdAt;
}
