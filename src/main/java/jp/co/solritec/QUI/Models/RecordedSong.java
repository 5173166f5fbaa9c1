/*
 * A Realm record of a user's recording, keyed by objectId, with its start time and uploaded and
 * removed flags.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user's recording; its file is named by objectId.
 */
public class RecordedSong extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String userId;
    private Date startAt;
    private Date createdAt;
    private Date updatedAt;
    private boolean uploaded;
    private boolean removed;

    /**
     * The only flag with a getter here, so callers can check whether the recording is marked
     * uploaded.
     */
    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
