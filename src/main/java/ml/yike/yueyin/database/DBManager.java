/*
 * Keeps the song library in one SQLite table behind a process-wide singleton that holds a single
 * writable connection open. Songs enter through insertMusicInfoToMusicTable, which lets SQLite
 * assign the id. Reads either fetch one row by id as strings in COLUMNS order or fetch all rows as
 * MusicInfo ordered by id, which matches insertion order because ids autoincrement.
 */
package ml.yike.yueyin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ml.yike.yueyin.entity.MusicInfo;

/**
 * The song library: one SQLite table, rows in the order they were added.
 */
public class DBManager {
    private static final String TABLE = "music";
    /**
     * Index order matters: getMusicPath takes path at index 3, and getAllMusicFromMusicTable reads
     * every column by position.
     */
    private static final String[] COLUMNS = {"id", "name", "singer", "path", "parent_path", "first_letter"};
    private static DBManager instance;
    private final SQLiteDatabase db;

    private DBManager(Context context) {
        // The application context keeps the long-lived singleton from holding the caller's
        // activity. onUpgrade does nothing, so raising the version alone leaves the table as it
        // is.
        db = new SQLiteOpenHelper(context.getApplicationContext(), "yueyin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " singer TEXT, path TEXT, parent_path TEXT, first_letter TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Synchronized so two threads cannot each open a connection. The first caller's context
     * decides the database, and later contexts are ignored.
     */
    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
        return instance;
    }

    /**
     * id is not put, so AUTOINCREMENT assigns it. The MusicInfo's own id is ignored and is not
     * updated with the new row id.
     */
    public void insertMusicInfoToMusicTable(MusicInfo music) {
        ContentValues values = new ContentValues();
        values.put("name", music.getName());
        values.put("singer", music.getSinger());
        values.put("path", music.getPath());
        values.put("parent_path", music.getParentPath());
        values.put("first_letter", music.getFirstLetter());
        db.insert(TABLE, null, values);
    }

    /**
     * The song's path, or null when no row has this id.
     */
    public String getMusicPath(int id) {
        List<String> info = getMusicInfo(id);
        return info.isEmpty() ? null : info.get(3);
    }

    /**
     * id, name, singer, path, parent path and first letter of one song; empty when there is none.
     */
    public List<String> getMusicInfo(int id) {
        // Try-with-resources closes the cursor even if reading throws. The id column comes back as
        // a string like the others.
        try (Cursor cursor = db.query(TABLE, COLUMNS, "id = ?", new String[]{String.valueOf(id)},
                null, null, null)) {
            List<String> info = new ArrayList<>();
            // For an unknown id moveToFirst is false and the list stays empty, which getMusicPath
            // turns into null.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < COLUMNS.length; i++) {
                    info.add(cursor.getString(i));
                }
            }
            return info;
        }
    }

    public List<MusicInfo> getAllMusicFromMusicTable() {
        List<MusicInfo> list = new ArrayList<>();
        // Ordered by id so list positions follow insertion order. playNextMusic and the pop-up
        // list map positions back to songs through this order.
        try (Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                MusicInfo music = new MusicInfo();
                music.setId(cursor.getInt(0));
                music.setName(cursor.getString(1));
                music.setSinger(cursor.getString(2));
                music.setPath(cursor.getString(3));
                music.setParentPath(cursor.getString(4));
                music.setFirstLetter(cursor.getString(5));
                list.add(music);
            }
        }
        return list;
    }
}
