/*
 * A Realm record, keyed by objectId, of a titled song of a user, with timestamps and uploaded and
 * removed flags.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user's own song.
 */
public class Originals extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String userId;
    private String title;
    private Date createdAt;
    private Date updatedAt;
    private boolean uploaded;
    private boolean removed;

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
