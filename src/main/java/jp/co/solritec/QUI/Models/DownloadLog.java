/*
 * A Realm record of a download, holding only its key and creation time.
 */
package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A download.
 */
public class DownloadLog extends RealmObject {
    @PrimaryKey
    private String objectId;
    private Date createdAt;
}
