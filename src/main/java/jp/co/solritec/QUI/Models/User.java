package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user of the app: a guest, or one signed in with a cloud id.
 */
public class User extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String rolandCloudId;
    private boolean isGuest;
    private Date lastLoginedAt;
    private String locale;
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
