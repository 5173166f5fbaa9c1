/*
 * Bridges script requests to the app's Realm database: each public method takes a JSON request,
 * reads, writes or deletes model records, and reports the outcome through the base class's
 * scriptCallback with the method name and a result string. Create and update calls first remove
 * the taskId from the request, then pass the rest through createOrUpdateObjectFromJson, which
 * stamps ids, timestamps and an uploaded=false flag. The backup methods read records whose
 * uploaded flag is false and later set it to true. Restore writes records back with the flag set
 * to true, so they are not sent again. Results are detached with copyFromRealm and turned into
 * JSON text by one shared Gson instance.
 */
package jp.co.solritec.QUI.Scripts;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.QUI.Models.Activity;
import jp.co.solritec.QUI.Models.ActivityInfo;
import jp.co.solritec.QUI.Models.DownloadLog;
import jp.co.solritec.QUI.Models.MyList;
import jp.co.solritec.QUI.Models.OneWeekMasterStatus;
import jp.co.solritec.QUI.Models.Originals;
import jp.co.solritec.QUI.Models.RecordedSong;
import jp.co.solritec.QUI.Models.RolandCloudContentsLog;
import jp.co.solritec.QUI.Models.StatusLog;
import jp.co.solritec.QUI.Models.StyleLog;
import jp.co.solritec.QUI.Models.UseCountLog;
import jp.co.solritec.QUI.Models.User;
import jp.co.solritec.QUI.QUILog;
import jp.co.solritec.QUI.QUIScripts;
import jp.co.solritec.quattro.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBScripts extends ScriptsBase {

    /**
     * Activity used only for the log store and for locating the storage directory that holds
     * recorded MIDI files.
     */
    private final MainActivity context;

    /**
     * A single Gson instance serializes every detached record and list placed into the callback
     * result strings.
     */
    private Gson gson = new GsonBuilder().create();

    public DBScripts(MainActivity activity, IQUIScriptCallback callback) {
        // The callback goes to the base class, which sends each result through scriptCallback.
        super(callback);
        context = activity;
    }

    // region dbCreateOrUpdateModels Scripts

    public void dbCreateOrUpdateActivity(JSONObject data) throws JSONException {
        // The taskId is removed before the JSON reaches the model, so the saved record only gets
        // model fields; a request without taskId throws JSONException here, before anything is
        // written.
        String taskId = popTaskId(data);
        // The record is saved and committed inside createOrUpdateObjectFromJson, then copied out
        // of Realm so Gson serializes plain field values; the result has the form "item: {...}".
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                Realm.getDefaultInstance().copyFromRealm(
                                        createOrUpdateObjectFromJson(Activity.class, data)
                                )
                        )
                )
        );
    }

    public void dbCreateOrUpdateActivityInfo(JSONObject data) throws JSONException {
        // Same flow as dbCreateOrUpdateActivity, applied to ActivityInfo records.
        String taskId = popTaskId(data);
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                Realm.getDefaultInstance().copyFromRealm(
                                        createOrUpdateObjectFromJson(ActivityInfo.class, data)
                                )
                        )
                )
        );
    }


    public void dbCreateOrUpdateMyList(JSONObject data) throws JSONException {
        String taskId = popTaskId(data);

        // Without an objectId, userId, type and songId are required, and a missing one throws
        // JSONException before any write.
        Realm realm = Realm.getDefaultInstance();
        // objectId が指定されていないケース
        if (!data.has("objectId")) {
            // Looks for an entry this user marked removed for the same type and song, so re-adding
            // it revives that record instead of creating a second one.
            MyList myList = realm.where(MyList.class)
                    .equalTo("userId", data.getString("userId"))
                    .equalTo("type", data.getInt("type"))
                    .equalTo("songId", data.getString("songId"))
                    .equalTo("removed", true)
                    .findFirst();
            if (myList != null) {
                // Reusing the old objectId makes the later save update the existing row, and
                // removed is cleared so the entry shows up again.
                data.put("objectId", myList.getObjectId());
                data.put("removed", false);
            }
        }

        // The same realm instance is used for the lookup above and for detaching the saved result.
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                realm.copyFromRealm(
                                        createOrUpdateObjectFromJson(MyList.class, data)
                                )
                        )
                )
        );
    }

    public void dbCreateOrUpdateOneWeekMasterStatus(JSONObject data) throws JSONException {
        // Same flow as dbCreateOrUpdateActivity, applied to OneWeekMasterStatus records.
        String taskId = popTaskId(data);
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                Realm.getDefaultInstance().copyFromRealm(
                                        createOrUpdateObjectFromJson(OneWeekMasterStatus.class, data)
                                )
                        )
                )
        );
    }

    public void dbCreateOrUpdateOriginals(JSONObject data) throws JSONException {
        // Same flow as dbCreateOrUpdateActivity, applied to Originals records.
        String taskId = popTaskId(data);
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                Realm.getDefaultInstance().copyFromRealm(
                                        createOrUpdateObjectFromJson(Originals.class, data)
                                )
                        )
                )
        );
    }

    public void dbCreateOrUpdateRecordedSong(JSONObject data) throws JSONException {
        // Same flow as dbCreateOrUpdateActivity, applied to RecordedSong records.
        String taskId = popTaskId(data);
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                Realm.getDefaultInstance().copyFromRealm(
                                        createOrUpdateObjectFromJson(RecordedSong.class, data)
                                )
                        )
                )
        );
    }

    public void dbCreateOrUpdateUser(JSONObject data) throws JSONException {
        String taskId = popTaskId(data);
        // The locale is overwritten on every save with the device's current default, so a user
        // record always holds the locale from its latest update.
        data.put("locale", Locale.getDefault().toString());
        // isGuest defaults to false only when the request leaves it out; an explicit value is
        // kept.
        if (!data.has("isGuest")) {
            data.put("isGuest", false);
        }
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                Realm.getDefaultInstance().copyFromRealm(
                                        createOrUpdateObjectFromJson(User.class, data)
                                )
                        )
                )
        );
    }

    // endregion

    /**
     * objectId / createdAt / updatedAt / uploaded を補ってから JSON でモデルを作成または更新する
     */
    private <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject data) throws JSONException {
        // New records get an upper-case random UUID as objectId; a given objectId makes the Realm
        // call update that row instead.
        if (!data.has("objectId")) {
            data.put("objectId", UUID.randomUUID().toString().toUpperCase());
        }
        // createdAt is only filled in when absent, so an update that leaves it out keeps the value
        // the caller sends as missing rather than resetting it through this step.
        if (!data.has("createdAt")) {
            data.put("createdAt", (new Date()).getTime());
        }
        // updatedAt is always set to now, and backupCompleted compares it with the upload
        // timestamp to decide which records have changed since.
        data.put("updatedAt", (new Date()).getTime());
        // Every save marks the record as not uploaded, so dbRequestBackupData will include it in
        // the next backup.
        data.put("uploaded", false);

        Realm realm = Realm.getDefaultInstance();
        // The write is committed before returning, so the returned object is managed by Realm and
        // callers copy it out before serializing it.
        realm.beginTransaction();
        E obj = realm.createOrUpdateObjectFromJson(clazz, data);
        realm.commitTransaction();
        return obj;
    }

    // region dbRequest*Scripts Scripts

    public void dbRequestActivityOnToday(JSONObject data) throws JSONException {
        // Requires userId and startAt (milliseconds since epoch); either missing throws
        // JSONException.
        String userId = data.getString("userId");
        Date startAt = new Date();
        startAt.setTime(data.getLong("startAt"));

        // 指定日の 0 時から 23:59:59 までを検索範囲にする
        Calendar cal = Calendar.getInstance();
        // Clearing the time fields gives local midnight of the requested day, for example day D
        // 14:30 becomes day D 00:00:00.000.
        cal.setTime(startAt);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date dayStart = cal.getTime();
        // Moving to the next day and then setting SECOND to -1 lets the lenient Calendar roll back
        // to day D 23:59:59.000, which is the inclusive upper bound of the range.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
        cal.set(Calendar.SECOND, -1);
        Date dayEnd = cal.getTime();

        Realm realm = Realm.getDefaultInstance();
        // Only the first matching, non-removed activity of that day is used, even when several
        // exist.
        Activity activity = realm.where(Activity.class)
                .equalTo("userId", userId)
                .between("startAt", dayStart, dayEnd)
                .equalTo("removed", false)
                .findFirst();

        // アクティビティがなければ新しく作成し、startAt が 0 時ちょうどなら指定の startAt に更新する
        if (activity == null) {
            // A new day record starts with the exact requested startAt and a total lesson time of
            // zero, and gets its id and timestamps from createOrUpdateObjectFromJson.
            JSONObject activityObject = new JSONObject();
            activityObject.put("userId", userId);
            activityObject.put("startAt", startAt.getTime());
            activityObject.put("totalLessonTime", 0);
            activity = createOrUpdateObjectFromJson(Activity.class, activityObject);
        } else {
            // The time of day is formatted in the local time zone; "000000000" means the stored
            // startAt is exactly midnight, for example a record saved with only a date.
            SimpleDateFormat formatter = new SimpleDateFormat("HHmmssSSS", Locale.US);
            String time = formatter.format(activity.getStartAt());
            if (time.equals("000000000")) {
                // This direct setter change does not touch updatedAt or uploaded, unlike saves
                // through createOrUpdateObjectFromJson.
                realm.beginTransaction();
                activity.setStartAt(startAt);
                realm.commitTransaction();
            }
        }

        // Read requests pass the whole request object to the callback, not a popped taskId.
        scriptCallback(
                getMethodName(),
                data,
                String.format("item: %s",
                        gson.toJson(
                                realm.copyFromRealm(activity)
                        )
                )
        );
    }

    public void dbRequestActivityInfo(JSONObject data) throws JSONException {
        int limit = data.getInt("limit");
        int offset = data.getInt("offset");
        String userId = data.getString("userId");
        // excludeTypes is a comma-separated list of integer type codes; an empty string splits
        // into one empty entry, which fails to parse and is skipped below.
        String[] excludeTypes = data.getString("excludeTypes").split(",");

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<ActivityInfo> query = realm.where(ActivityInfo.class)
                .equalTo("userId", userId)
                .equalTo("removed", false);
        for (String type : excludeTypes) {
            try {
                // Each parsed code adds its own not-equal condition, so all listed types are
                // excluded; entries that are not numbers only print a stack trace and exclude
                // nothing.
                query.notEqualTo("type", Integer.parseInt(type));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Results are newest first by createdAt, which the offset and limit below page through.
        RealmResults<ActivityInfo> infos = query.findAll().sort("createdAt", Sort.DESCENDING);
        // An offset at or past the end gives an empty list instead of an invalid subList range,
        // for example offset 30 when there are 30 items.
        if (infos.size() <= offset) {
            scriptCallback(
                    getMethodName(),
                    data,
                    "items: []"
            );
            return;
        }

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(
                                        infos.subList(offset, Math.min(infos.size(), limit+offset))
                                )
                        )
                )
        );
    }

    public void dbRequestActivityInfoByDate(JSONObject data) throws JSONException {
        String userId = data.getString("userId");
        Date date = new Date();
        // date is a millisecond timestamp whose local calendar day chooses the records.
        date.setTime(data.getLong("date"));

        // 指定日の 0 時から 23:59:59 までを検索範囲にする
        Calendar cal = Calendar.getInstance();
        // Same day bounds as in dbRequestActivityOnToday: local midnight through 23:59:59.000 of
        // that day.
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date dayStart = cal.getTime();
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
        cal.set(Calendar.SECOND, -1);
        Date dayEnd = cal.getTime();

        Realm realm = Realm.getDefaultInstance();
        // Here the day range is checked against createdAt, not startAt, and results are sorted
        // newest first.
        RealmResults<ActivityInfo> infos = realm.where(ActivityInfo.class)
                .equalTo("userId", userId)
                .between("createdAt", dayStart, dayEnd)
                .equalTo("removed", false)
                .findAll()
                .sort("createdAt", Sort.DESCENDING);

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(infos)
                        )
                )
        );
    }

    public void dbRequestOriginals(JSONObject data) throws JSONException {
        Realm realm = Realm.getDefaultInstance();
        // Non-removed originals of the user, sorted by title in ascending order.
        RealmResults<Originals> originals =
                realm.where(Originals.class)
                        .equalTo("userId", data.getString("userId"))
                        .equalTo("removed", false)
                        .findAll()
                        .sort("title", Sort.ASCENDING);

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(originals)
                        )
                )
        );
    }

    public void dbRequestRecordedSongByObjectId(JSONObject data) throws JSONException {
        Realm realm = Realm.getDefaultInstance();
        // Looks up one song by objectId, and skips it if it is marked removed.
        RecordedSong recordedSong = realm.where(RecordedSong.class)
                        .equalTo("objectId", data.getString("objectId"))
                        .equalTo("removed", false)
                        .findFirst();
        if (recordedSong == null) {
            // A missing or removed song is reported as the literal text "item: null" rather than
            // an error.
            scriptCallback(
                    getMethodName(),
                    data,
                    "item: null"
            );
            return;
        }

        scriptCallback(
                getMethodName(),
                data,
                String.format("item: %s",
                        gson.toJson(
                                realm.copyFromRealm(recordedSong)
                        )
                )
        );
    }

    public void dbRequestRecordedSongs(JSONObject data) throws JSONException {
        Realm realm = Realm.getDefaultInstance();
        // Non-removed songs of the user, with the most recent startAt first.
        RealmResults<RecordedSong> songs = realm.where(RecordedSong.class)
                .equalTo("userId", data.getString("userId"))
                .equalTo("removed", false)
                .findAll()
                .sort("startAt", Sort.DESCENDING);

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(songs)
                        )
                )
        );
    }

    public void dbRequestMyList(JSONObject data) throws JSONException {
        Realm realm = Realm.getDefaultInstance();
        // Unlike the other list queries, this one has no removed filter, so entries marked removed
        // are returned too, ordered by type.
        RealmResults<MyList> myLists = realm.where(MyList.class)
                .equalTo("userId", data.getString("userId"))
                .findAll()
                .sort("type", Sort.ASCENDING);

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(myLists)
                        )
                )
        );
    }

    public void dbRequestOneWeekMasterStatuses(JSONObject data) throws JSONException {
        Realm realm = Realm.getDefaultInstance();
        // Non-removed statuses of the user, returned in no particular order.
        RealmResults<OneWeekMasterStatus> oneWeekMasterStatuses = realm.where(OneWeekMasterStatus.class)
                .equalTo("userId", data.getString("userId"))
                .equalTo("removed", false)
                .findAll();

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(oneWeekMasterStatuses)
                        )
                )
        );
    }

    public void dbRequestOneWeekMasterStatusBySongId(JSONObject data) throws JSONException {
        // This read pops taskId and reports with it, the same way the create/update methods do,
        // not with the request object.
        String taskId = popTaskId(data);
        Realm realm = Realm.getDefaultInstance();
        // userId and songId together pick the status; only the first non-removed match is
        // returned.
        OneWeekMasterStatus status = realm.where(OneWeekMasterStatus.class)
                .equalTo("userId", data.getString("userId"))
                .equalTo("songId", data.getString("songId"))
                .equalTo("removed", false)
                .findFirst();
        if (status == null) {
            scriptCallback(
                    getMethodName(),
                    taskId,
                    "item: null"
            );
            return;
        }
        scriptCallback(
                getMethodName(),
                taskId,
                String.format("item: %s",
                        gson.toJson(
                                realm.copyFromRealm(status)
                        )
                )
        );
    }

    // endregion

    // region Backup Scripts

    public void dbRequestUsers(JSONObject data) throws JSONException {
        String rolandCloudId = data.getString("rolandCloudId");
        Realm realm = Realm.getDefaultInstance();

        // The group makes the query (cloud id matches OR guest) AND not removed, so guest users
        // are listed whatever their cloud id.
        RealmResults<User> users = realm.where(User.class)
                .beginGroup()
                .equalTo("rolandCloudId", rolandCloudId)
                .or()
                .equalTo("isGuest", true)
                .endGroup()
                .equalTo("removed", false)
                .findAll()
                .sort("isGuest", Sort.DESCENDING, "lastLoginedAt", Sort.DESCENDING);

        scriptCallback(
                getMethodName(),
                data,
                String.format("items: %s",
                        gson.toJson(
                                realm.copyFromRealm(users)
                        )
                )
        );
    }

    public void dbRequestBackupData(JSONObject data) throws JSONException {
        String rolandCloudId = data.getString("rolandCloudId");
        Realm realm =  Realm.getDefaultInstance();

        // 引数の rolandCloudId から users を取得しておく
        RealmResults<User> rolandCloudUsers = realm.where(User.class)
                .equalTo("isGuest", false)
                .equalTo("rolandCloudId", rolandCloudId)
                .findAll();

        // バックアップ対象のデータは userId で絞り込む
        // in に渡す配列が空にならないようダミーのオブジェクトIDを一つ追加しておく
        String[] userIds = new String[rolandCloudUsers.size() + 1];
        // With two matching users the array is [placeholder, id1, id2], so its length is always
        // the user count plus one.
        userIds[0] = "__DUMMY__";
        int count = 1;
        for (User user : rolandCloudUsers) {
            userIds[count] = user.getObjectId();
            ++count;
        }

        // 今回のアップロード対象は uploaded が false のデータのみ
        RealmResults<User> users = realm.where(User.class)
                .equalTo("isGuest", false)
                .equalTo("rolandCloudId", rolandCloudId)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<Activity> activities = realm.where(Activity.class)
                .in("userId", userIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<RecordedSong> songs = realm.where(RecordedSong.class)
                .in("userId", userIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<ActivityInfo> activityInfos = realm.where(ActivityInfo.class)
                .in("userId", userIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<MyList> myLists = realm.where(MyList.class)
                .in("userId", userIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<OneWeekMasterStatus> oneWeekMasterStatuses = realm.where(OneWeekMasterStatus.class)
                .in("userId", userIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<Originals> originals = realm.where(Originals.class)
                .in("userId", userIds)
                .equalTo("uploaded", false)
                .findAll();

        // Seven JSON arrays are returned under fixed keys in one string; each may be empty when
        // nothing is pending for that table.
        scriptCallback(
                getMethodName(),
                data,
                String.format("user: %s, activity: %s, recordedSong: %s, activityInfo: %s, myList: %s, oneWeekMasterStatus: %s, originals: %s",
                        gson.toJson(realm.copyFromRealm(users)),
                        gson.toJson(realm.copyFromRealm(activities)),
                        gson.toJson(realm.copyFromRealm(songs)),
                        gson.toJson(realm.copyFromRealm(activityInfos)),
                        gson.toJson(realm.copyFromRealm(myLists)),
                        gson.toJson(realm.copyFromRealm(oneWeekMasterStatuses)),
                        gson.toJson(realm.copyFromRealm(originals))
                )
        );
    }

    public void dbBackupCompleted(JSONObject data) throws JSONException {
        // timestamp is in milliseconds, table is a simple model class name, and objectIds is a
        // comma-separated list of the records that were sent.
        Date timestamp = new Date(data.getLong("timestamp"));
        String table = data.getString("table");
        String[] objectIds = data.getString("objectIds").split(",");
        try {
            // An unknown table name only prints a stack trace; the callback below still reports
            // completion with a null result.
            Class<? extends RealmObject> clazz = getModelClass(table);
            backupCompleted(
                    clazz,
                    objectIds,
                    timestamp
            );
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        scriptCallback(
                getMethodName(),
                data,
                null
        );
    }

    private void backupCompleted(Class<? extends RealmObject> clazz, String[] objectIds, Date timestamp) {
        // "".split(",") gives one empty element, so an empty objectIds string is handled as no ids
        // and nothing is marked.
        if (objectIds.length == 0 || (objectIds.length == 1 && TextUtils.isEmpty(objectIds[0]))) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        // Only records not updated after the upload timestamp are marked; a record edited after
        // the snapshot keeps uploaded=false and goes out again in the next backup.
        RealmResults<? extends RealmObject> objects = realm.where(clazz)
                .in("objectId", objectIds)
                .equalTo("uploaded", false)
                .lessThanOrEqualTo("updatedAt", timestamp)
                .findAll();
        realm.beginTransaction();
        // The flag is set through each model's own setter in one transaction; a class outside this
        // chain is queried but left unchanged.
        for (RealmObject object :objects) {
            if (object instanceof Activity) {
                ((Activity)object).setUploaded(true);
            } else if (object instanceof RecordedSong) {
                ((RecordedSong)object).setUploaded(true);
            } else if (object instanceof User) {
                ((User)object).setUploaded(true);
            } else if (object instanceof ActivityInfo) {
                ((ActivityInfo)object).setUploaded(true);
            } else if (object instanceof MyList) {
                ((MyList)object).setUploaded(true);
            } else if (object instanceof OneWeekMasterStatus){
                ((OneWeekMasterStatus)object).setUploaded(true);
            }else if (object instanceof Originals){
                ((Originals)object).setUploaded(true);
            }
        }
        realm.commitTransaction();
    }

    // endregion

    // region Logs

    public void dbRequestAllLogs(JSONObject data) {
        // Runs before the queries below, so whatever it stores can be among the UseCountLog rows
        // returned.
        QUILog.getInstance(context).saveUseCountLog();

        Realm realm = Realm.getDefaultInstance();
        // Every row of each log type is returned without filtering; dbDeleteLogs later removes
        // rows by objectId.
        RealmResults<DownloadLog> downloadLogs = realm.where(DownloadLog.class).findAll();
        RealmResults<StatusLog> statusLogs = realm.where(StatusLog.class).findAll();
        RealmResults<StyleLog> styleLogs = realm.where(StyleLog.class).findAll();
        RealmResults<UseCountLog> useCountLogs = realm.where(UseCountLog.class).findAll();
        RealmResults<RolandCloudContentsLog> rolandCloudContentsLogs = realm.where(RolandCloudContentsLog.class).findAll();

         scriptCallback(
                 getMethodName(),
                 data,
                 String.format("DownloadLog: %s, StatusLog: %s, StyleLog: %s, UseCountLog: %s, RolandCloudContentsLog: %s",
                         gson.toJson(realm.copyFromRealm(downloadLogs)),
                         gson.toJson(realm.copyFromRealm(statusLogs)),
                         gson.toJson(realm.copyFromRealm(styleLogs)),
                         gson.toJson(realm.copyFromRealm(useCountLogs)),
                         gson.toJson(realm.copyFromRealm(rolandCloudContentsLogs))
                 )
         );
    }

    public void dbDeleteOldData(JSONObject data) {
        Realm realm = Realm.getDefaultInstance();

        // Only the first guest user found is pruned.
        User guestUser = realm.where(User.class)
                .equalTo("isGuest", true)
                .findFirst();

        Calendar calendar = Calendar.getInstance();
        // The cutoff is 30 days before the current moment, not local midnight; it is used both for
        // activities and for file ages.
        calendar.add(Calendar.DATE, -30);
        Date thirtyDaysAgo = calendar.getTime();

        if (guestUser != null ){
            // remove old activity
            RealmResults<Activity> activities = realm.where(Activity.class)
                    .equalTo("userId", guestUser.getObjectId())
                    .lessThan("startAt", thirtyDaysAgo)
                    .findAll();
            realm.beginTransaction();
            activities.deleteAllFromRealm();
            realm.commitTransaction();
        }

        File midDir = QUIScripts.getStorageDir(context);
        // remove old midi
        for (File file : midDir.listFiles()) {
            // Only .mid files are candidates; other files in the storage directory are skipped.
            if (!file.getName().endsWith(".mid")) {
                continue;
            }
            if (file.lastModified() < thirtyDaysAgo.getTime()) {
                // The objectId is the file name up to the first dot, for example "ABC123.mid"
                // gives "ABC123".
                String objectId = file.getName().split("\\.")[0];
                RecordedSong song = realm.where(RecordedSong.class)
                        .equalTo("objectId", objectId)
                        .findFirst();
                // A file is deleted only when its song record exists and is uploaded; files with
                // no matching record are kept, and the record itself is not changed.
                if (song != null && song.isUploaded()) {
                    file.delete();
                }
            }
        }

        scriptCallback(
                getMethodName(),
                data,
                null
        );
    }

    public void dbDeleteLogs(JSONObject data) throws JSONException {
        String table = data.getString("table");
        // The table name picks any model class, and objectIds is a comma-separated list whose
        // empty form is handled by the guard below.
        String[] deletables = data.getString("objectIds").split(",");

        if (deletables.length != 0 && !(deletables.length == 1 && TextUtils.isEmpty(deletables[0]))) {
            try {
                Class<? extends RealmObject> clazz = getModelClass(table);
                Realm realm = Realm.getDefaultInstance();
                // These records are hard-deleted, not marked removed.
                RealmResults<? extends RealmObject> objects = realm
                        .where(clazz)
                        .in("objectId", deletables)
                        .findAll();
                for (RealmObject object : objects) {
                    // Each record gets its own transaction, so records deleted before a failure
                    // stay deleted.
                    realm.beginTransaction();
                    object.deleteFromRealm();
                    realm.commitTransaction();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        scriptCallback(
                getMethodName(),
                data,
                null
        );
    }

    // endregion

    // region Other

    public void dbDeleteUser(JSONObject data) throws JSONException {
        String userId = data.getString("userId");
        Realm realm = Realm.getDefaultInstance();
        // All seven deletions share one transaction, so they are committed together at the end.
        realm.beginTransaction();
        RealmResults<Activity> activities = realm.where(Activity.class)
                .equalTo("userId", userId)
                .findAll();
        activities.deleteAllFromRealm();
        RealmResults<ActivityInfo> activityInfos = realm.where(ActivityInfo.class)
                .equalTo("userId", userId)
                .findAll();
        activityInfos.deleteAllFromRealm();
        RealmResults<MyList> myLists = realm.where(MyList.class)
                .equalTo("userId", userId)
                .findAll();
        myLists.deleteAllFromRealm();
        // The user row is matched by its own objectId, while the other tables are matched by their
        // userId field.
        RealmResults<User> users = realm.where(User.class)
                .equalTo("objectId", userId)
                .findAll();
        users.deleteAllFromRealm();
        RealmResults<RecordedSong> recordedSongs = realm.where(RecordedSong.class)
                .equalTo("userId", userId)
                .findAll();
        recordedSongs.deleteAllFromRealm();
        RealmResults<OneWeekMasterStatus> oneWeekMasterStatuses = realm.where(OneWeekMasterStatus.class)
                .equalTo("userId", userId)
                .findAll();
        oneWeekMasterStatuses.deleteAllFromRealm();
        RealmResults<Originals> originals = realm.where(Originals.class)
                .equalTo("userId", userId)
                .findAll();
        originals.deleteAllFromRealm();
        realm.commitTransaction();

        scriptCallback(
                getMethodName(),
                data,
                null
        );
    }

    public void dbRestore(JSONObject data) throws JSONException {
        String table = data.getString("table");
        // items comes as a JSON string that holds an array; text that is not a valid array throws
        // JSONException before anything is written.
        JSONArray items = new JSONArray(data.getString("items"));
        if (items.length() > 0) {
            try {
                Realm realm = Realm.getDefaultInstance();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Restored records are marked uploaded so the next backup does not send them
                    // back; their timestamps are kept as given, because this path skips the
                    // stamping in createOrUpdateObjectFromJson.
                    item.put("uploaded", true);
                    // An unknown table name throws on the first item, which ends the loop with
                    // nothing written, and the callback still runs.
                    Class<? extends RealmObject> clazz = getModelClass(table);
                    // Each item is committed in its own transaction, so items written before a
                    // failing item stay stored.
                    realm.beginTransaction();
                    realm.createOrUpdateObjectFromJson(clazz, item);
                    realm.commitTransaction();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        scriptCallback(
                getMethodName(),
                data,
                null
        );
    }

    private String popTaskId(JSONObject data) throws JSONException {
        // Reads taskId and then removes it from the request; the object passed in is changed in
        // place.
        String taskId = data.getString("taskId");
        data.remove("taskId");
        return taskId;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends RealmObject> getModelClass(String table) throws ClassNotFoundException {
        // The table name is added to the models package name, so "User" resolves to the User
        // model; a name with no such class throws ClassNotFoundException, which every caller
        // catches.
        return (Class<? extends RealmObject>)Class.forName("jp.co.solritec.QUI.Models." + table);
    }

    // endregion

}
