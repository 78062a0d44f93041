// Host stand-in: the system media provider (authority "media"), which Robolectric lacks. SQLite rows
// for the pictures and audio files under the device storage, served at the MediaStore.Images and
// MediaStore.Audio URIs (content://media/external/{images,audio}/media[/id]) with the columns the
// app reads: _id, _data, mime_type, bucket_display_name, _display_name, date_modified.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private static final int IMAGE = 1;
    private static final int AUDIO = 2;
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "amr");

    private static MediaProvider current;
    private SQLiteDatabase db;

    /** Registers a new provider holding the media of every mounted volume, as the media scanner had indexed them. */
    public static void install() {
        current = Robolectric.setupContentProvider(MediaProvider.class, "media");
        index(Storage.internal());
        for (File volume : new File[] {Storage.sd, Storage.usb}) {
            if (volume != null) {
                index(volume);
            }
        }
    }

    /** Indexes the pictures and audio files under dir, as the media scanner does for new files. */
    public static void index(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                index(child);
                continue;
            }
            String name = child.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            int type = IMAGES.contains(ext) ? IMAGE : AUDIOS.contains(ext) ? AUDIO : 0;
            if (type == 0) {
                continue;
            }
            ContentValues row = new ContentValues();
            row.put("_data", child.getAbsolutePath());
            row.put("_display_name", name);
            row.put("mime_type", (type == IMAGE ? "image/" : "audio/") + (ext.equals("jpg") ? "jpeg" : ext.equals("mp3") ? "mpeg" : ext));
            row.put("bucket_display_name", child.getParentFile().getName());
            row.put("date_modified", child.lastModified() / 1000);
            row.put("media_type", type);
            current.db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The content Uri other apps share for an indexed file, e.g. content://media/external/images/media/3. */
    public static Uri uriOf(File file) {
        try (Cursor row = current.db.query("files", new String[] {"_id", "media_type"}, "_data = ?",
                new String[] {file.getAbsolutePath()}, null, null, null)) {
            row.moveToFirst();
            String kind = row.getInt(1) == IMAGE ? "images" : "audio";
            return Uri.parse("content://media/external/" + kind + "/media/" + row.getLong(0));
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " mime_type TEXT, bucket_display_name TEXT, date_modified INTEGER, media_type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        int type = path.size() < 3 ? 0 : path.get(1).equals("images") ? IMAGE : path.get(1).equals("audio") ? AUDIO : 0;
        if (type == 0) {
            return null;
        }
        dropDeleted();
        StringBuilder where = new StringBuilder("media_type = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(type));
        if (path.size() > 3) {
            where.append(" AND _id = ?");
            args.add(path.get(3));
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query("files", projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
    }

    /** A file deleted from the storage leaves the index, as it does on the device. */
    private void dropDeleted() {
        try (Cursor rows = db.query("files", new String[] {"_data"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                if (!new File(rows.getString(0)).exists()) {
                    db.delete("files", "_data = ?", new String[] {rows.getString(0)});
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
