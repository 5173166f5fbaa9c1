/*
 * Exercises the local database scripts through the page bridge. Each call sends JSON carrying a
 * taskId, and the answer is parsed from the receiver script back into a JSONObject. Rows are made
 * through the create-or-update scripts and read back through the request scripts, so most tests
 * check ordering, the filtering of removed rows and the fields the scripts set on their own. Dates
 * go into calls as epoch milliseconds and come back as the strings Gson writes. One test restarts
 * the activity to check that rows persist, and another checks files in the app's storage
 * directory.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.solritec.QUI.QUIScripts;

/**
 * The local database scripts, called through the QUI bridge.
 */
public class DBScriptsTest extends AppTestBase {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * A fixed local noon. MIDNIGHT is half a day earlier, the start of that same day, while NOON -
     * DAY falls on the previous day.
     */
    private static final long NOON = new Calendar.Builder().setDate(2026, 2, 10).setTimeOfDay(12, 0, 0).build().getTimeInMillis();
    private static final long MIDNIGHT = NOON - DAY / 2;

    /** The answer's object literal, as the page's receiver gets it. */
    private JSONObject db(String method, String json) throws JSONException {
        String script = call(method, json);
        assertNotNull(method + " sent no answer", script);
        // Every helper call sends taskId 't', so each answer must begin with the method name and
        // that id. The rest of the script, minus the closing parenthesis, is the object literal.
        assertTrue(script, script.startsWith("receiver(\"" + method + "\", \"t\", {"));
        return new JSONObject(script.substring(script.indexOf(", {") + 2, script.length() - 1));
    }

    private String create(String table, String fields) throws JSONException {
        // Returns the created row's objectId, which later calls use to update the row or look it
        // up.
        return db("dbCreateOrUpdate" + table, "{taskId: 't', " + fields + "}").getJSONObject("item").getString("objectId");
    }

    private List<Object> column(JSONArray rows, String name) throws JSONException {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // opt gives null for a missing field instead of throwing, so rows lacking the field
            // still keep their position in the list.
            values.add(rows.getJSONObject(i).opt(name));
        }
        return values;
    }

    private List<Object> items(String method, String fields, String name) throws JSONException {
        return column(db(method, "{taskId: 't', " + fields + "}").getJSONArray("items"), name);
    }

    /** A date as the answers write it. */
    private static String date(long time) {
        // Gson writes a Date as a quoted string; with the quotes removed, it matches the date
        // fields in the answers.
        return new Gson().toJson(new Date(time)).replace("\"", "");
    }

    @Test
    public void createOrUpdateEveryTable() throws Exception {
        for (String table : Arrays.asList("Activity", "ActivityInfo", "MyList", "OneWeekMasterStatus", "Originals", "RecordedSong", "User")) {
            // The same fields go to every table, and each table still creates the row; the User
            // check below shows that a table can ignore a field.
            String id = create(table, "userId: 'u1', type: 1, songId: 's9', createdAt: 1000");
            // Updating by objectId with removed true keeps createdAt as sent, and the updated row
            // reports uploaded false.
            JSONObject updated = db("dbCreateOrUpdate" + table, "{taskId: 't', objectId: '" + id + "', createdAt: 1000, removed: true}").getJSONObject("item");
            assertEquals(table, date(1000), updated.getString("createdAt"));
            assertTrue(table, updated.getBoolean("removed"));
            assertFalse(table, updated.getBoolean("uploaded"));
            // User answers carry no userId, so optString gives the empty string there.
            assertEquals(table, table.equals("User") ? "" : "u1", updated.optString("userId"));
        }
        String removed = create("MyList", "userId: 'u1', type: 2, songId: 's1', removed: true");
        // A MyList create that matches the user, type and song of a removed row revives that row:
        // same objectId, removed false.
        JSONObject revived = db("dbCreateOrUpdateMyList", "{taskId: 't', userId: 'u1', type: 2, songId: 's1'}").getJSONObject("item");
        assertEquals(removed, revived.getString("objectId"));
        assertFalse(revived.getBoolean("removed"));

        JSONObject user = db("dbCreateOrUpdateUser", "{taskId: 't', locale: 'xx'}").getJSONObject("item");
        // The locale sent is not kept. The answer holds the device's default locale, and isGuest
        // defaults to false.
        assertEquals(Arrays.asList(Locale.getDefault().toString(), false), Arrays.asList(user.get("locale"), user.get("isGuest")));
        assertTrue(db("dbCreateOrUpdateUser", "{taskId: 't', isGuest: true}").getJSONObject("item").getBoolean("isGuest"));
        // Without a taskId, the script sends nothing back to the page.
        assertNull("no taskId, no answer", call("dbCreateOrUpdateActivity", "{userId: 'u1'}"));
    }

    @Test
    public void activityOnTodayIsFoundOrCreatedAndAMidnightStartMoves() throws Exception {
        // With no activity yet for the day, one is created at the given start with zero lesson
        // time.
        JSONObject first = db("dbRequestActivityOnToday", "{taskId: 't', userId: 'u1', startAt: " + NOON + "}").getJSONObject("item");
        assertEquals(Arrays.asList(date(NOON), 0), Arrays.asList(first.get("startAt"), first.get("totalLessonTime")));
        // An hour later on the same day, the same row comes back with its start unchanged.
        JSONObject again = db("dbRequestActivityOnToday", "{taskId: 't', userId: 'u1', startAt: " + (NOON + 3600000) + "}").getJSONObject("item");
        assertEquals(Arrays.asList(first.get("objectId"), date(NOON)), Arrays.asList(again.get("objectId"), again.get("startAt")));

        String atMidnight = create("Activity", "userId: 'u2', startAt: " + MIDNIGHT);
        // A row starting exactly at midnight is found for a later time that day, and its start is
        // moved to the requested time.
        JSONObject moved = db("dbRequestActivityOnToday", "{taskId: 't', userId: 'u2', startAt: " + NOON + "}").getJSONObject("item");
        assertEquals(Arrays.asList(atMidnight, date(NOON)), Arrays.asList(moved.get("objectId"), moved.get("startAt")));
    }

    @Test
    public void activityInfoPagesAndDays() throws Exception {
        for (int type = 1; type <= 3; type++) {
            // Types 1 to 3 are created one minute apart after noon, so type 3 is the newest; a
            // fourth row, of type 1, lies a day earlier.
            create("ActivityInfo", "userId: 'u1', type: " + type + ", createdAt: " + (NOON + type * 60000));
        }
        create("ActivityInfo", "userId: 'u1', type: 1, createdAt: " + (NOON - DAY));
        // Newest first with type 3 excluded, the rows read 2, 1 (today), 1 (the day before); limit
        // 2 from offset 0 gives 2, 1.
        assertEquals(Arrays.asList(2, 1), items("dbRequestActivityInfo", "userId: 'u1', limit: 2, offset: 0, excludeTypes: '3'", "type"));
        // Offset 1 skips the type 2 row and leaves both type 1 rows. The unknown x in the exclude
        // list does not stop the filter.
        assertEquals(Arrays.asList(1, 1), items("dbRequestActivityInfo", "userId: 'u1', limit: 5, offset: 1, excludeTypes: 'x,3'", "type"));
        // There are four rows in all, so offset 4 leaves none, and the empty list is written as
        // items: [].
        assertEquals("receiver(\"dbRequestActivityInfo\", \"t\", {items: []})",
                call("dbRequestActivityInfo", "{taskId: 't', userId: 'u1', limit: 5, offset: 4, excludeTypes: ''}"));
        // The by-date request keeps only rows on the given day, newest first, so the earlier row
        // drops out.
        assertEquals(Arrays.asList(3, 2, 1), items("dbRequestActivityInfoByDate", "userId: 'u1', date: " + NOON, "type"));
    }

    @Test
    public void requestsOfSongsListsAndStatuses() throws Exception {
        create("Originals", "userId: 'u1', title: 'B'");
        create("Originals", "userId: 'u1', title: 'A'");
        create("Originals", "userId: 'u1', title: 'C', removed: true");
        // Titles come back in ascending order, and the removed row is left out.
        assertEquals(Arrays.asList("A", "B"), items("dbRequestOriginals", "userId: 'u1'", "title"));

        String older = create("RecordedSong", "userId: 'u1', startAt: 1000");
        String newer = create("RecordedSong", "userId: 'u1', startAt: 2000");
        // Recorded songs are listed by start time, latest first.
        assertEquals(Arrays.asList(newer, older), items("dbRequestRecordedSongs", "userId: 'u1'", "objectId"));
        assertEquals(older, db("dbRequestRecordedSongByObjectId", "{taskId: 't', objectId: '" + older + "'}").getJSONObject("item").get("objectId"));
        // An unknown objectId answers a null item rather than an error.
        assertTrue(db("dbRequestRecordedSongByObjectId", "{taskId: 't', objectId: 'unknown'}").isNull("item"));

        create("MyList", "userId: 'u1', type: 2, songId: 's1', removed: true");
        create("MyList", "userId: 'u1', type: 1, songId: 's2'");
        // Both MyList rows come back, the one marked removed included, with s2 before s1.
        assertEquals(Arrays.asList("s2", "s1"), items("dbRequestMyList", "userId: 'u1'", "songId"));

        String status = create("OneWeekMasterStatus", "userId: 'u1', songId: 's1'");
        create("OneWeekMasterStatus", "userId: 'u1', songId: 's2', removed: true");
        // Removed statuses are left out of the list.
        assertEquals(Arrays.asList(status), items("dbRequestOneWeekMasterStatuses", "userId: 'u1'", "objectId"));
        assertEquals(status, db("dbRequestOneWeekMasterStatusBySongId", "{taskId: 't', userId: 'u1', songId: 's1'}").getJSONObject("item").get("objectId"));
    }

    @Test
    public void usersOfTheCloudIdAndEveryGuest() throws Exception {
        String member = create("User", "rolandCloudId: 'c1'");
        String guest = create("User", "isGuest: true");
        create("User", "rolandCloudId: 'c2'");
        create("User", "rolandCloudId: 'c1', removed: true");
        // The live user of the cloud id and every guest come back, guest first. The other id's
        // user and the removed row are left out.
        assertEquals(Arrays.asList(guest, member), items("dbRequestUsers", "rolandCloudId: 'c1'", "objectId"));
    }

    @Test
    public void backupSendsRowsNotUploadedAndMarksThemWhenCompleted() throws Exception {
        String user = create("User", "rolandCloudId: 'c1'");
        String saved = create("Activity", "userId: '" + user + "'");
        String edited = create("Activity", "userId: '" + user + "'");
        create("Activity", "userId: 'someone else'");
        create("User", "rolandCloudId: 'c2'");
        JSONObject backup = db("dbRequestBackupData", "{taskId: 't', rolandCloudId: 'c1'}");
        assertEquals(Arrays.asList(user), column(backup.getJSONArray("user"), "objectId"));
        // Only the rows tied to the cloud id's user go into the backup; another user's activity
        // and another id's user stay out.
        assertEquals(Arrays.asList(saved, edited), column(backup.getJSONArray("activity"), "objectId"));

        long timestamp = System.currentTimeMillis();
        // The sleep puts the next edit strictly after the timestamp, so the edit counts as changed
        // after the backup.
        Thread.sleep(5);
        create("Activity", "objectId: '" + edited + "', userId: '" + user + "'");
        String ids = saved + "," + edited;
        // Marking by timestamp: the listed rows become uploaded unless they changed after it. An
        // empty id list and an unknown table still answer an empty object.
        for (String table : Arrays.asList("'Activity', objectIds: '" + ids + "'", "'Activity', objectIds: ''", "'Nothing', objectIds: '" + ids + "'")) {
            assertEquals(0, db("dbBackupCompleted", "{taskId: 't', timestamp: " + timestamp + ", table: " + table + "}").length());
        }
        // Only the row edited after the timestamp is sent again.
        assertEquals(Arrays.asList(edited), column(db("dbRequestBackupData", "{taskId: 't', rolandCloudId: 'c1'}").getJSONArray("activity"), "objectId"));
    }

    @Test
    public void restoredRowsAreUploadedAndSurviveARestart() throws Exception {
        // An unknown table answers an empty object.
        assertEquals(0, db("dbRestore", "{taskId: 't', table: 'Nothing', items: '[{\"objectId\": \"o1\"}]'}").length());
        db("dbRestore", "{taskId: 't', table: 'Originals', items: '[{\"objectId\": \"o1\", \"userId\": \"u1\", \"title\": \"Song\"}]'}");
        // Destroying the activity and starting it again shows that the restored row is stored, and
        // it stays marked as uploaded.
        restart();
        assertEquals(Arrays.asList(true), items("dbRequestOriginals", "userId: 'u1'", "uploaded"));
    }

    @Test
    public void logsCountScriptCallsAndAreDeleted() throws Exception {
        // Log rows from earlier calls are noted first, so only the rows added by these calls are
        // compared.
        List<Object> before = column(db("dbRequestAllLogs", "{taskId: 't'}").getJSONArray("UseCountLog"), "objectId");
        call("dbRequestUsers", "{taskId: 't', rolandCloudId: 'c1'}");
        call("dbRequestUsers", "{taskId: 't', rolandCloudId: 'c1'}");
        JSONArray counts = db("dbRequestAllLogs", "{taskId: 't'}").getJSONArray("UseCountLog");
        List<String> added = new ArrayList<>();
        for (int i = 0; i < counts.length(); i++) {
            JSONObject count = counts.getJSONObject(i);
            if (!before.contains(count.get("objectId"))) {
                added.add(count.getString("name") + "=" + count.getInt("count"));
            }
        }
        // Each script name gets one row holding its call count: two for the user requests, and one
        // log request among the new rows.
        assertEquals(Arrays.asList("dbRequestUsers=2", "dbRequestAllLogs=1"), added);

        before.addAll(column(counts, "objectId"));
        // Deleting every known log id leaves only the rows that count the delete call itself and
        // the request that follows it.
        db("dbDeleteLogs", "{taskId: 't', table: 'UseCountLog', objectIds: '" + android.text.TextUtils.join(",", before) + "'}");
        assertEquals(Arrays.asList("dbDeleteLogs", "dbRequestAllLogs"), column(db("dbRequestAllLogs", "{taskId: 't'}").getJSONArray("UseCountLog"), "name"));
    }

    @Test
    public void oldGuestActivitiesAndUploadedRecordingsAreDeleted() throws Exception {
        String guest = create("User", "isGuest: true");
        // Forty days back counts as old to dbDeleteOldData, as the deletions below show.
        long old = System.currentTimeMillis() - 40 * DAY;
        String oldActivity = create("Activity", "userId: '" + guest + "', startAt: " + old);
        String recent = create("Activity", "userId: '" + guest + "', startAt: " + System.currentTimeMillis());
        // A restored recording is marked uploaded; the one created next is not.
        db("dbRestore", "{taskId: 't', table: 'RecordedSong', items: '[{\"objectId\": \"up\"}]'}");
        create("RecordedSong", "objectId: 'kept'");
        File dir = QUIScripts.getStorageDir(activity);
        File uploaded = new File(dir, "up.mid");
        File notUploaded = new File(dir, "kept.mid");
        for (File file : Arrays.asList(uploaded, notUploaded)) {
            // Both files get the same old time, so only the uploaded state decides which file is
            // deleted.
            assertTrue(file.createNewFile() && file.setLastModified(old));
        }

        db("dbDeleteOldData", "{taskId: 't'}");
        assertFalse(uploaded.exists());
        assertTrue(notUploaded.exists());
        // The old guest activity is gone, so a request for its day creates a new row.
        assertNotEquals(oldActivity, db("dbRequestActivityOnToday", "{taskId: 't', userId: '" + guest + "', startAt: " + old + "}").getJSONObject("item").get("objectId"));
        // The recent activity survives and is found again.
        assertEquals(recent, db("dbRequestActivityOnToday", "{taskId: 't', userId: '" + guest + "', startAt: " + System.currentTimeMillis() + "}").getJSONObject("item").get("objectId"));
    }

    @Test
    public void deleteUserDeletesAllItsRows() throws Exception {
        String user = create("User", "rolandCloudId: 'c1'");
        for (String table : Arrays.asList("Activity", "ActivityInfo", "MyList", "OneWeekMasterStatus", "RecordedSong")) {
            create(table, "userId: '" + user + "', type: 1, songId: 's1'");
        }
        // Deleting the user removes its rows from every table, so the backup for its cloud id has
        // all six lists empty.
        db("dbDeleteUser", "{taskId: 't', userId: '" + user + "'}");
        JSONObject backup = db("dbRequestBackupData", "{taskId: 't', rolandCloudId: 'c1'}");
        for (String table : Arrays.asList("user", "activity", "recordedSong", "activityInfo", "myList", "oneWeekMasterStatus")) {
            assertEquals(table, 0, backup.getJSONArray(table).length());
        }
    }
}
