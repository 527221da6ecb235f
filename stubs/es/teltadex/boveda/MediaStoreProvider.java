// Stand-in for Android's media store (authority "media"), which Robolectric lacks: insert adds an
// entry to a collection such as external/images/media, its bytes live in a real file at
// RELATIVE_PATH/DISPLAY_NAME in external storage, update changes its columns (IS_PENDING) and
// query lists a collection's entries.
package es.teltadex.boveda;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaColumns._ID, MediaColumns.DISPLAY_NAME,
        MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING};
    private final Map<Uri, ContentValues> entries = new LinkedHashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(collection, entries.size() + 1);
        ContentValues entry = new ContentValues(values);
        entry.put(MediaColumns._ID, entries.size() + 1);
        entries.put(uri, entry);
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
        ContentValues entry = entries.get(uri);
        if (entry == null) return 0;
        entry.putAll(values);
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri collection, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(columns);
        for (Map.Entry<Uri, ContentValues> e : entries.entrySet()) {
            if (!e.getKey().equals(collection) && !e.getKey().toString().startsWith(collection + "/")) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = e.getValue().get(columns[i]);
            c.addRow(row);
        }
        return c;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues entry = entries.get(uri);
        if (entry == null) throw new FileNotFoundException(uri.toString());
        File dir = new File(Environment.getExternalStorageDirectory(), entry.getAsString(MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, entry.getAsString(MediaColumns.DISPLAY_NAME)),
            ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
}
