package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user's progress on a song of the one-week course.
 */
public class OneWeekMasterStatus extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String userId;
    private String songId;
    private Date createdAt;
    private Date updatedAt;
    private boolean uploaded;
    private boolean removed;

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
