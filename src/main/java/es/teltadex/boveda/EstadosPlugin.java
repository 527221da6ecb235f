/*
 * Lets the web layer get read access to a user-chosen folder through the document-tree picker,
 * keep that grant across restarts, and work with the image and video documents inside it. The
 * granted tree URI is stored as a string in private preferences under a single key. savedTree
 * reads it and confirms that a persisted read grant still matches, and hasAccess, forgetFolder and
 * list all rely on that check. So list only succeeds after pickFolder and folderPicked have stored
 * a grant. list and preview build base64 JPEG data URLs through imageThumb or videoThumb, then
 * scale, then encode; save copies documents into MediaStore.
 */
package es.teltadex.boveda;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acceso a la CARPETA de estados de WhatsApp.
 *
 * El usuario concede la carpeta con el selector de documentos, vía
 * ACTION_OPEN_DOCUMENT_TREE. El permiso queda guardado de forma PERMANENTE
 * (takePersistableUriPermission) y, desde ahí, la carpeta se enumera desde
 * código nativo.
 */
@CapacitorPlugin(name = "Estados")
public class EstadosPlugin extends Plugin {

    private static final String PREFS = "boveda";
    /**
     * Name of the preference holding the tree URI string; folderPicked writes it and forgetFolder
     * removes it.
     */
    private static final String KEY_TREE = "treeUri";

    /** Dónde abre el selector la primera vez. */
    private static final String STATUSES_DOC =
        "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** URI de la carpeta concedida, o null. Comprueba que el permiso sigue vivo. */
    private Uri savedTree() {
        // Null when nothing was ever granted or after forgetFolder removed the key.
        String u = prefs().getString(KEY_TREE, null);
        if (u == null) return null;
        Uri uri = Uri.parse(u);
        boolean alive = false;
        // The stored string alone is not proof of access, because the grant can be revoked outside
        // the app. Only a read grant on exactly this URI counts, and otherwise callers see null as
        // if nothing was granted.
        for (UriPermission p : getContext().getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(uri) && p.isReadPermission()) { alive = true; break; }
        }
        return alive ? uri : null;
    }

    @PluginMethod
    public void hasAccess(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", savedTree() != null);
        call.resolve(r);
    }

    @PluginMethod
    public void pickFolder(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is required for folderPicked to call takePersistableUriPermission
        // on the returned tree.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The initial location is only a starting hint, and any exception is ignored so the
            // picker still opens at its default place.
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(STATUSES_DOC));
        } catch (Exception ignored) {}

        // The string must match the @ActivityCallback method name, because Capacitor routes the
        // picker result there together with this same call.
        startActivityForResult(call, i, "folderPicked");
    }

    @ActivityCallback
    private void folderPicked(PluginCall call, ActivityResult result) {
        // With no pending call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        // Cancelling resolves with granted false rather than rejecting, so the web side gets one
        // response shape for every outcome.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("granted", false);
            call.resolve(cancelled);
            return;
        }
        Uri tree = result.getData().getData();
        try {
            // If the grant cannot be persisted, the URI is not stored and the previously saved
            // tree, if any, stays in place.
            getContext().getContentResolver().takePersistableUriPermission(
                tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            JSObject err = new JSObject();
            err.put("granted", false);
            err.put("error", "No se pudo conservar el permiso: " + e.getMessage());
            call.resolve(err);
            return;
        }
        // The URI is saved only after the permission is taken, so savedTree finds a matching
        // persisted grant.
        prefs().edit().putString(KEY_TREE, tree.toString()).apply();

        JSObject ok = new JSObject();
        ok.put("granted", true);
        // Por si el usuario se ha equivocado de carpeta y ha elegido otra.
        ok.put("looksRight", tree.toString().contains(".Statuses"));
        call.resolve(ok);
    }

    @PluginMethod
    public void forgetFolder(PluginCall call) {
        // The grant is released only while it is still live, and errors are ignored so the key is
        // cleared regardless.
        Uri uri = savedTree();
        if (uri != null) {
            try {
                getContext().getContentResolver().releasePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
        }
        prefs().edit().remove(KEY_TREE).apply();
        call.resolve();
    }

    /**
     * Enumera las fotos y vídeos de la carpeta concedida, del más reciente al
     * más antiguo, con miniaturas opcionales.
     */
    @PluginMethod
    public void list(PluginCall call) {
        Uri tree = savedTree();
        // Error codes are plain strings that the web side matches on.
        if (tree == null) { call.reject("sin-permiso"); return; }

        DocumentFile dir = DocumentFile.fromTreeUri(getContext(), tree);
        if (dir == null || !dir.isDirectory()) { call.reject("carpeta-invalida"); return; }

        // The default is true and null also counts as true, so only an explicit false turns
        // thumbnails off.
        boolean wantThumbs = !Boolean.FALSE.equals(call.getBoolean("thumbs", true));

        List<DocumentFile> files = new ArrayList<>();
        // Only direct children are listed, with no recursion into subfolders.
        for (DocumentFile f : dir.listFiles()) {
            if (!f.isFile()) continue;
            String mime = f.getType();
            if (mime == null) continue;
            if (!(mime.startsWith("image/") || mime.startsWith("video/"))) continue;
            // Zero-length documents are skipped along with folders and anything that is not an
            // image or video.
            if (f.length() <= 0) continue;
            files.add(f);
        }

        // Comparing b before a sorts newest first: files modified at 200 and 100 come out as 200,
        // then 100.
        Collections.sort(files, new Comparator<DocumentFile>() {
            public int compare(DocumentFile a, DocumentFile b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        JSArray items = new JSArray();
        for (DocumentFile f : files) {
            JSObject it = new JSObject();
            // The filter above already required this type to start with image/ or video/.
            String mime = f.getType();
            boolean video = mime.startsWith("video/");
            Uri uri = f.getUri();
            it.put("uri", uri.toString());
            it.put("name", f.getName() == null ? "estado" : f.getName());
            it.put("mime", mime);
            it.put("kind", video ? "video" : "photo");
            it.put("size", f.length());
            it.put("modified", f.lastModified());
            if (wantThumbs) {
                // A thumbnail failure only leaves out the thumb key; the item is still listed.
                String thumb = video ? videoThumb(uri) : imageThumb(uri);
                if (thumb != null) it.put("thumb", thumb);
            }
            items.put(it);
        }

        JSObject r = new JSObject();
        r.put("items", items);
        call.resolve(r);
    }

    /**
     * Guarda los estados seleccionados en MediaStore, así salen en la galería.
     * Recibe URIs content:// de DOCUMENTO (las de `list`), no file://.
     */
    @PluginMethod
    public void save(PluginCall call) {
        // Each entry is cast to String. A non-string aborts the loop and rejects the call, and
        // copies already made stay in the gallery.
        JSArray uris = call.getArray("uris");
        if (uris == null) { call.reject("faltan-uris"); return; }
        ContentResolver cr = getContext().getContentResolver();
        int saved = 0;
        List<String> failed = new ArrayList<>();

        try {
            for (Object o : uris.toList()) {
                String sourceUri = (String) o;
                Uri src = Uri.parse(sourceUri);
                DocumentFile df = DocumentFile.fromSingleUri(getContext(), src);
                if (df == null) { failed.add(sourceUri); continue; }

                // Documents with an unknown type are treated as JPEG images, and nameless ones get
                // a millisecond timestamp name.
                String mime = df.getType() == null ? "image/jpeg" : df.getType();
                boolean video = mime.startsWith("video/");
                String name = df.getName() == null ? "estado-" + System.currentTimeMillis() : df.getName();

                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // Videos go to a Boveda subfolder of Movies and everything else to a Boveda
                // subfolder of Pictures.
                v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    video ? android.os.Environment.DIRECTORY_MOVIES + "/Boveda"
                          : android.os.Environment.DIRECTORY_PICTURES + "/Boveda");
                // The entry is marked pending while bytes are copied in, and it is cleared after a
                // successful copy.
                v.put(MediaStore.Images.Media.IS_PENDING, 1);

                Uri target = cr.insert(
                    video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                // Only the count of failures is returned, so recording the name here instead of
                // the source makes no difference to the caller.
                if (target == null) { failed.add(name); continue; }

                try (InputStream in = cr.openInputStream(src);
                     OutputStream out = cr.openOutputStream(target)) {
                    if (in == null || out == null) throw new Exception("stream nulo");
                    // The copy uses a 64 KiB buffer and stops once read reports no more bytes.
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } catch (Exception e) {
                    // The copy failed: drop the pending entry and count this source as failed.
                    cr.delete(target, null, null);
                    failed.add(sourceUri);
                    continue;
                }

                // Clearing the values first means the update changes only the pending flag and
                // does not rewrite the name or path.
                v.clear();
                v.put(MediaStore.Images.Media.IS_PENDING, 0);
                cr.update(target, v, null, null);
                // The counter only increases for documents that were fully copied and unmarked.
                saved++;
            }
        } catch (Exception e) {
            call.reject("error-al-guardar: " + e.getMessage());
            return;
        }

        JSObject r = new JSObject();
        r.put("saved", saved);
        r.put("failed", failed.size());
        call.resolve(r);
    }

    /**
     * Vista previa grande (hasta 1600 px) para ver un estado a pantalla completa.
     *
     * Decodifica con inSampleSize en vez de escalar después: carga la imagen a
     * tamaño reducido y nunca reserva el bitmap en resolución original.
     */
    @PluginMethod
    public void preview(PluginCall call) {
        String sourceUri = call.getString("uri");
        if (sourceUri == null) { call.reject("falta-uri"); return; }
        JSObject r = new JSObject();
        // Uses a 1600 px long side at quality 88. If decoding fails, data is null instead of the
        // call being rejected.
        r.put("data", imageThumb(Uri.parse(sourceUri), 1600, 88));
        call.resolve(r);
    }

    /**
     * Abre un estado en la app del sistema que lo sepa mostrar (por defecto,
     * como vídeo). Se pasa un content:// de documento, así que concede el
     * permiso de lectura a la app que lo abra.
     */
    @PluginMethod
    public void openWith(PluginCall call) {
        String uri = call.getString("uri");
        // Without a mime argument, the document is offered to apps that handle any video type.
        String mime = call.getString("mime", "video/*");
        if (uri == null) { call.reject("falta-uri"); return; }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(uri), mime);
        // NEW_TASK lets startActivity run from a non-Activity context, and the read grant lets the
        // receiving app open the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // No installed app accepts this type, or it could not be started.
            call.reject("sin-app-para-abrir");
        }
    }

    /**
     * List thumbnails use a 420 px long side at JPEG quality 78.
     */
    private String imageThumb(Uri uri) { return imageThumb(uri, 420, 78); }

    private String imageThumb(Uri uri, int target, int quality) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels. It consumes the
            // stream, which is why the URI is opened again below.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            int sample = 1;
            int side = Math.max(o.outWidth, o.outHeight);
            while (side / sample > target * 2) sample *= 2;
            try (InputStream in2 = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sample;
                Bitmap b = BitmapFactory.decodeStream(in2, null, o2);
                if (b == null) return null;
                return encode(scale(b, target), quality);
            }
        } catch (Exception e) { return null; }
    }

    private String videoThumb(Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(getContext(), uri);
            // Asks for the sync frame nearest one second, given in microseconds, and falls back to
            // any frame the retriever picks.
            Bitmap b = mmr.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b == null) b = mmr.getFrameAtTime();
            if (b == null) return null;
            return encode(scale(b, 420), 78);
        } catch (Exception e) { return null; }
        finally { try { mmr.release(); } catch (Exception ignored) {} }
    }

    private Bitmap scale(Bitmap b, int target) {
        int w = b.getWidth(), h = b.getHeight();
        int side = Math.max(w, h);
        // Smaller bitmaps are returned unchanged and are never enlarged.
        if (side <= target) return b;
        float r = (float) target / side;
        // Both sides use the same ratio: 500×375 with target 420 gives r 0.84 and a 420×315
        // result.
        return Bitmap.createScaledBitmap(b, Math.round(w * r), Math.round(h * r), true);
    }

    private String encode(Bitmap b, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
