// Stand-in for Realm (no served Realm runs on a desktop JVM): the called members only. It keeps
// the rows of each model in memory, keyed by the @PrimaryKey field, and writes them all as JSON
// to default.realm.json in the app's files folder at each commit; Realm.init reads them back, so
// they survive a restart. Objects that queries return are the stored ones: changing them inside a
// transaction changes the row. copyFromRealm gives detached copies.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Realm {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static Realm defaultInstance;

    private final File file;
    private final Map<Class<?>, Map<Object, RealmObject>> tables = new LinkedHashMap<>();

    private Realm(File file) {
        this.file = file;
    }

    /** Opens the default realm of the app, with the rows saved before. */
    public static synchronized void init(Context context) {
        defaultInstance = new Realm(new File(context.getFilesDir(), "default.realm.json"));
        defaultInstance.load();
    }

    /**
     * Gives the one instance set by init, on any thread and with nothing to close, while Realm
     * hands out a counted instance confined to its thread that must be closed.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return defaultInstance;
    }

    /**
     * Does nothing: writes are neither locked nor checked, so nesting transactions or writing
     * outside one never throws here as it does in Realm.
     */
    public void beginTransaction() {
    }

    /**
     * Saves every table to the file even when no transaction was begun, where Realm throws.
     */
    public void commitTransaction() {
        save();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Creates the row of the JSON's primary key, or updates it: only the keys given change,
     * numbers become Dates for Date fields, and keys the model lacks are ignored.
     */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        Field key = primaryKey(clazz);
        if (!json.has(key.getName())) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + key.getName() + "'.");
        }
        try {
            E row = clazz.cast(table(clazz).get(json.get(key.getName())));
            if (row == null) {
                row = clazz.getDeclaredConstructor().newInstance();
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                Field field = field(clazz, name);
                if (field != null) {
                    field.set(row, fromJson(field.getType(), json.isNull(name) ? null : json.get(name)));
                }
            }
            table(clazz).put(key.get(row), row);
            return row;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Copies any object, managed or not, and shallowly apart from Dates, where Realm throws unless
     * the object is valid and managed.
     */
    public <E extends RealmObject> E copyFromRealm(E row) {
        try {
            @SuppressWarnings("unchecked")
            E copy = (E) row.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(row.getClass())) {
                Object value = field.get(row);
                field.set(copy, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> rows) {
        List<E> copies = new ArrayList<>();
        for (E row : rows) {
            copies.add(copyFromRealm(row));
        }
        return copies;
    }

    // region the store

    @SuppressWarnings("unchecked")
    <E extends RealmObject> Collection<E> rows(Class<E> clazz) {
        return new ArrayList<>((Collection<E>) table(clazz).values());
    }

    void delete(RealmObject row) {
        table(row.getClass()).remove(get(row, primaryKey(row.getClass()).getName()));
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = saved.keys(); names.hasNext(); ) {
                String name = names.next();
                Class<? extends RealmObject> clazz = Class.forName(name).asSubclass(RealmObject.class);
                JSONArray rows = saved.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    createOrUpdateObjectFromJson(clazz, rows.getJSONObject(i));
                }
            }
        } catch (IOException | JSONException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void save() {
        try {
            JSONObject saved = new JSONObject();
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject row : table.getValue().values()) {
                    JSONObject json = new JSONObject();
                    for (Field field : fields(table.getKey())) {
                        Object value = field.get(row);
                        json.put(field.getName(), value instanceof Date ? ((Date) value).getTime() : value);
                    }
                    rows.put(json);
                }
                saved.put(table.getKey().getName(), rows);
            }
            Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    // endregion

    // region fields

    /** A model's stored fields, looked up once per class. */
    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no primary key.");
    }

    static Object get(Object row, String fieldName) {
        Field field = field(row.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'.");
        }
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fromJson(Class<?> type, Object value) {
        if (value == null) {
            // A JSON null sets a primitive field to 0 or false here, while Realm throws for a null
            // on a non-nullable field.
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? fromJson(type, 0) : null;
        }
        if (type == Date.class) {
            // Only a number becomes a Date here; Realm also parses date strings.
            return new Date(((Number) value).longValue());
        } else if (type == String.class) {
            return value.toString();
        } else if (type == boolean.class || type == Boolean.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        throw new IllegalArgumentException("Unsupported field type " + type.getName());
    }

    /** Orders two field values: null first, dates by time, numbers by value. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        @SuppressWarnings("unchecked")
        Comparable<Object> comparable = (Comparable<Object>) a;
        return comparable.compareTo(b);
    }

    // endregion
}
