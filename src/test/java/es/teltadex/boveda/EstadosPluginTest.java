package es.teltadex.boveda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class EstadosPluginTest {
    private static final String STATUSES = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:" + STATUSES);
    private App app;
    private ContentResolver resolver;
    private File photo, video;

    @Before
    public void start() throws Exception {
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(ExternalStorageDocuments.AUTHORITY);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        app = new App();
        resolver = app.activity.getContentResolver();
        File dir = new File(Environment.getExternalStorageDirectory(), STATUSES);
        dir.mkdirs();
        photo = write(dir, "foto.jpg", jpeg(3300, 200), 1_000);
        video = write(dir, "video.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, 3_000);
        write(dir, "vacio.jpg", new byte[0], 4_000);
        write(dir, "nota.txt", new byte[] {'h', 'i'}, 5_000);
        new File(dir, "carpeta.jpg").mkdir();
    }

    private static File write(File dir, String name, byte[] bytes, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        f.setLastModified(modified);
        return f;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Uri doc(File f) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + STATUSES + "/" + f.getName());
    }

    /** pickFolder, answered as the system picker would: with the chosen tree, or cancelled when null. */
    private JSObject pick(Uri chosen) throws Exception {
        app.post("pickFolder", "{}");
        ShadowActivity activity = shadowOf(app.activity);
        app.idleUntil(() -> activity.peekNextStartedActivityForResult() != null);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        activity.receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            chosen == null ? null : new Intent().setData(chosen));
        return app.reply().getJSObject("data");
    }

    private static String error(JSObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSObject("error").getString("message");
    }

    @Test
    public void pickFolderPersistsTheGrantAndHasAccessFollowsIt() throws Exception {
        assertFalse(pick(null).getBoolean("granted"));
        JSObject picked = pick(tree);
        assertTrue(picked.getBoolean("granted"));
        assertTrue(picked.getBoolean("looksRight"));
        assertEquals(tree, resolver.getPersistedUriPermissions().get(0).getUri());
        assertTrue(app.call("hasAccess", "{}").getJSObject("data").getBoolean("granted"));

        resolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertFalse(app.call("hasAccess", "{}").getJSObject("data").getBoolean("granted"));
    }

    @Test
    public void forgetFolderReleasesTheGrant() throws Exception {
        pick(tree);
        assertTrue(app.call("forgetFolder", "{}").getBoolean("success"));
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
        assertFalse(app.call("hasAccess", "{}").getJSObject("data").getBoolean("granted"));
    }

    @Test
    public void listGivesNonEmptyPhotosAndVideosNewestFirst() throws Exception {
        assertEquals("sin-permiso", error(app.call("list", "{}")));
        pick(tree);
        JSONArray items = app.call("list", "{}").getJSObject("data").getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0), second = items.getJSONObject(1);
        assertEquals("video.mp4", first.getString("name"));
        assertEquals("video", first.getString("kind"));
        assertEquals(doc(photo).toString(), second.getString("uri"));
        assertEquals("photo", second.getString("kind"));
        assertTrue(second.getString("thumb").startsWith("data:image/jpeg;base64,"));

        items = app.call("list", "{\"thumbs\":false}").getJSObject("data").getJSONArray("items");
        assertFalse(items.getJSONObject(1).has("thumb"));
    }

    @Test
    public void saveCopiesIntoTheGalleryFolders() throws Exception {
        assertEquals("faltan-uris", error(app.call("save", "{}")));
        pick(tree);
        JSObject saved = app.call("save", "{\"uris\":[\"" + doc(photo) + "\",\"" + doc(video) + "\"]}").getJSObject("data");
        assertEquals(2, saved.getInteger("saved").intValue());
        assertEquals(0, saved.getInteger("failed").intValue());
        File gallery = Environment.getExternalStorageDirectory();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(gallery, "Pictures/Boveda/foto.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(gallery, "Movies/Boveda/video.mp4").toPath()));
        try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("video/mp4", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
    }

    @Test
    public void previewGivesAJpegOfAtMost1600Pixels() throws Exception {
        assertEquals("falta-uri", error(app.call("preview", "{}")));
        pick(tree);
        String data = app.call("preview", "{\"uri\":\"" + doc(photo) + "\"}").getJSObject("data").getString("data");
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(1600, preview.getWidth());
    }

    @Test
    public void openWithStartsAViewerWithTheReadGrant() throws Exception {
        assertEquals("falta-uri", error(app.call("openWith", "{}")));
        shadowOf(app.activity.getApplication()).checkActivities(true);
        String options = "{\"uri\":\"" + doc(video) + "\",\"mime\":\"video/mp4\"}";
        assertEquals("sin-app-para-abrir", error(app.call("openWith", options)));

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.player";
        viewer.activityInfo.name = "org.example.player.Player";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW).setDataAndType(doc(video), "video/mp4"), viewer);
        assertTrue(app.call("openWith", options).getBoolean("success"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/mp4", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
