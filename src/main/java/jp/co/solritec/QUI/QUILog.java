/*
 * A single shared logger. countUse tallies script-method calls in memory, and saveUseCountLog
 * writes the tallies to Realm and clears them. saveStatusLog writes one StatusLog at once. Both
 * paths go through save, which stamps each record with a new uppercase UUID objectId and the
 * current time in milliseconds and writes it in a transaction on the default Realm.
 */
package jp.co.solritec.QUI;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.solritec.QUI.Models.StatusLog;
import jp.co.solritec.QUI.Models.UseCountLog;

/**
 * The app's logs: status changes, and how many times each script method was called.
 */
public class QUILog {
    private static QUILog instance;

    private final Map<String, Integer> useCounts = new LinkedHashMap<>();

    private QUILog() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized QUILog getInstance(Context context) {
        if (instance == null) {
            instance = new QUILog();
        }
        return instance;
    }

    public void saveStatusLog(String status) {
        save(StatusLog.class, "status", status);
    }

    /**
     * Synchronized with saveUseCountLog, so a count can't slip in between the save and the clear
     * and be lost.
     */
    public synchronized void countUse(String name) {
        Integer count = useCounts.get(name);
        useCounts.put(name, count == null ? 1 : count + 1);
    }

    /**
     * One UseCountLog is saved per method name with its count, then the counts start again.
     */
    public synchronized void saveUseCountLog() {
        for (Map.Entry<String, Integer> useCount : useCounts.entrySet()) {
            save(UseCountLog.class, "name", useCount.getKey(), "count", useCount.getValue());
        }
        useCounts.clear();
    }

    private void save(Class<? extends RealmObject> clazz, Object... values) {
        try {
            JSONObject data = new JSONObject();
            data.put("objectId", UUID.randomUUID().toString().toUpperCase());
            data.put("createdAt", new Date().getTime());
            // values alternate key and value. For example, ("name", "x", "count", 3) yields
            // {objectId, createdAt, "name": "x", "count": 3}.
            for (int i = 0; i < values.length; i += 2) {
                data.put((String) values[i], values[i + 1]);
            }
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.createOrUpdateObjectFromJson(clazz, data);
            realm.commitTransaction();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
