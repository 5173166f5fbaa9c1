/*
 * A Realm record linking a user to a song under a list type, keyed by objectId, with uploaded and
 * removed flags.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A song in one of a user's lists.
 */
public class MyList extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String userId;
    /**
     * The list kind, stored as a number.
     */
    private int type;
    private String songId;
    private Date createdAt;
    private Date updatedAt;
    private boolean uploaded;
    private boolean removed;

    public String getObjectId() {
        return objectId;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
