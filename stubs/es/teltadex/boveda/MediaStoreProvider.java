// Stand-in for Android's media store (authority "media"), which Robolectric lacks: insert adds an
// entry to a collection such as external/images/media, update changes its columns (IS_PENDING),
// delete removes it, and its bytes live in a real file at RELATIVE_PATH/DISPLAY_NAME in external storage.
package es.teltadex.boveda;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    final Map<Uri, ContentValues> entries = new LinkedHashMap<>();
    private long lastId;

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(collection, ++lastId);
        entries.put(uri, new ContentValues(values));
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
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues entry = entries.get(uri);
        if (entry == null) throw new FileNotFoundException(uri.toString());
        File dir = new File(Environment.getExternalStorageDirectory(), entry.getAsString(MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, entry.getAsString(MediaColumns.DISPLAY_NAME)),
            ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override
    public synchronized int delete(Uri uri, String where, String[] args) {
        ContentValues entry = entries.remove(uri);
        if (entry == null) return 0;
        new File(new File(Environment.getExternalStorageDirectory(), entry.getAsString(MediaColumns.RELATIVE_PATH)),
            entry.getAsString(MediaColumns.DISPLAY_NAME)).delete();
        return 1;
    }
}
