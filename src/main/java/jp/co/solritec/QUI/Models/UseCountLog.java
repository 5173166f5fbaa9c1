package jp.co.solritec.QUI.Models;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * How many times a script was called.
 */
public class UseCountLog extends RealmObject {
    @PrimaryKey
    private String objectId;
    private String name;
    private int count;
    private Date createdAt;
}
