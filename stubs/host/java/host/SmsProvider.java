// Host stand-in: the system SMS provider (authority "sms", content://sms/), which Robolectric
// lacks. One SQLite table of messages with the columns the app's SMS backup and restore read and
// write (address, type, date, body, subject, read); drafts are type 3.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmsProvider extends ContentProvider {
    public static final Uri SMS = Uri.parse("content://sms/");

    private SQLiteDatabase db;

    /** Registers a new, empty provider. */
    public static void install() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /** Stores a message as the phone's messaging app does (type 1 received, 2 sent, 3 draft). */
    public static void add(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " date INTEGER, type INTEGER, body TEXT, subject TEXT, read INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(SMS, db.insertOrThrow("sms", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("sms", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("sms", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
