package es.teltadex.boveda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore.MediaColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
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
    private MediaStoreProvider media;
    private App app;
    private File photo, video;

    @Before
    public void start() throws Exception {
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(ExternalStorageDocuments.AUTHORITY);
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        app = new App();
        File dir = new File(Environment.getExternalStorageDirectory(), STATUSES);
        new File(dir, "carpeta.jpg").mkdirs();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(3300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        photo = write(dir, "foto.jpg", jpeg.toByteArray(), 1_000);
        video = write(dir, "video.mp4", new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'}, 3_000);
        write(dir, "vacio.jpg", new byte[0], 4_000);
        write(dir, "nota.txt", new byte[] {'h', 'i'}, 5_000);
    }

    private static File write(File dir, String name, byte[] bytes, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        f.setLastModified(modified);
        return f;
    }

    private String doc(File f) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + STATUSES + "/" + f.getName()).toString();
    }

    /** pickFolder, answered as the system picker would: with the chosen tree, or cancelled when null. */
    private JSObject pick(Uri chosen) throws Exception {
        app.post("pickFolder", "{}");
        ShadowActivity activity = shadowOf(app.activity);
        app.idleUntil(() -> activity.peekNextStartedActivityForResult() != null);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent,
            chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen == null ? null : new Intent().setData(chosen));
        return app.reply().getJSObject("data");
    }

    private boolean hasAccess() throws Exception {
        return app.call("hasAccess", "{}").getJSObject("data").getBoolean("granted");
    }

    private String error(String method, String options) throws Exception {
        return app.call(method, options).getJSObject("error").getString("message");
    }

    @Test
    public void pickFolderPersistsTheGrantAndHasAccessFollowsIt() throws Exception {
        assertFalse(pick(null).getBoolean("granted"));
        JSObject picked = pick(tree);
        assertTrue(picked.getBoolean("granted") && picked.getBoolean("looksRight"));
        assertTrue(hasAccess());
        app.activity.getContentResolver().releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertFalse(hasAccess());
    }

    @Test
    public void forgetFolderReleasesTheGrant() throws Exception {
        pick(tree);
        app.call("forgetFolder", "{}");
        assertTrue(app.activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertFalse(hasAccess());
    }

    @Test
    public void listGivesNonEmptyPhotosAndVideosNewestFirst() throws Exception {
        assertEquals("sin-permiso", error("list", "{}"));
        pick(tree);
        JSONArray items = app.call("list", "{}").getJSObject("data").getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("video", items.getJSONObject(0).getString("kind"));
        assertEquals(doc(photo), items.getJSONObject(1).getString("uri"));
        assertTrue(items.getJSONObject(1).getString("thumb").startsWith("data:image/jpeg;base64,"));
        items = app.call("list", "{\"thumbs\":false}").getJSObject("data").getJSONArray("items");
        assertFalse(items.getJSONObject(1).has("thumb"));
    }

    @Test
    public void saveCopiesIntoTheGalleryFolders() throws Exception {
        assertEquals("faltan-uris", error("save", "{}"));
        pick(tree);
        String gone = doc(new File(photo.getParentFile(), "borrado.jpg"));
        JSObject saved = app.call("save", "{\"uris\":[\"" + doc(photo) + "\",\"" + gone + "\",\"" + doc(video) + "\"]}").getJSObject("data");
        assertEquals(2, (int) saved.getInteger("saved"));
        assertEquals(1, (int) saved.getInteger("failed"));
        assertEquals(2, media.entries.size());
        File gallery = Environment.getExternalStorageDirectory();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(gallery, "Pictures/Boveda/foto.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(gallery, "Movies/Boveda/video.mp4").toPath()));
        for (ContentValues entry : media.entries.values()) assertEquals(0, (int) entry.getAsInteger(MediaColumns.IS_PENDING));
    }

    @Test
    public void previewGivesAJpegOfAtMost1600Pixels() throws Exception {
        assertEquals("falta-uri", error("preview", "{}"));
        pick(tree);
        String data = app.call("preview", "{\"uri\":\"" + doc(photo) + "\"}").getJSObject("data").getString("data");
        byte[] jpeg = Base64.decode(data.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        assertEquals(1600, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void openWithStartsAViewerWithTheReadGrant() throws Exception {
        assertEquals("falta-uri", error("openWith", "{}"));
        shadowOf(app.activity.getApplication()).checkActivities(true);
        String options = "{\"uri\":\"" + doc(video) + "\",\"mime\":\"video/mp4\"}";
        assertEquals("sin-app-para-abrir", error("openWith", options));

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.player";
        viewer.activityInfo.name = "org.example.player.Player";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(doc(video)), "video/mp4"), viewer);
        app.call("openWith", options);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("video/mp4", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
