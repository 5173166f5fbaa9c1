/*
 * A Realm record, keyed by objectId, of a user's practice start time and total lesson time, with
 * uploaded and removed flags.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A day's practice of a user.
 */
public class Activity extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String userId;
    private Date startAt;
    private int totalLessonTime;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Only setUploaded changes this flag here; removed has no accessor.
     */
    private boolean uploaded;
    private boolean removed;

    public Date getStartAt() {
        return startAt;
    }

    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
