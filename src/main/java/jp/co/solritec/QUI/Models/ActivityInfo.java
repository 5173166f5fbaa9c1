/*
 * A Realm record, keyed by objectId, of one typed activity entry for a user, with timestamps and
 * uploaded and removed flags.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One entry of a user's activity.
 */
public class ActivityInfo extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String userId;
    private int type;
    private Date createdAt;
    private Date updatedAt;
    private boolean uploaded;
    private boolean removed;

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
