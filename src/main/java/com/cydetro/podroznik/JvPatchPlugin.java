/*
 * Installs and switches signed web-content bundles that the Capacitor WebView serves in place of
 * the packaged public/ assets. install() verifies a signed JSON manifest, downloads and hashes a
 * zip, checks each file's hash, fills unchanged files from the packaged assets, and renames a
 * staging folder into latki/<id> with a .jv-ok marker. apply() then points Capacitor's
 * serverBasePath preference at that folder. guard() runs before the bridge is created: it counts
 * starts in a tries counter that bootOk() resets, and falls back to the packaged assets after
 * three unconfirmed starts or when the folder is incomplete.
 */
package com.cydetro.podroznik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

@CapacitorPlugin(name = "JvPatch")
public class JvPatchPlugin extends Plugin {

    // Klucz publiczny do weryfikacji podpisu manifestu latki.
    static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+/Y9vey5bl1s86oh9o8tVgzcZjKgOyNpACUoZs3epn0a7Mcg2/uxaKOkPMpza6RUyxwPrIa9fnR+csLM1dWMeQ==";

    /**
     * Own preferences: tries counts unconfirmed starts, bad holds comma-separated ids of reverted
     * bundles, and reverted holds the last reverted id until status() reads it.
     */
    static final String PREFS = "JvPatch";
    /**
     * Capacitor's preferences file and key holding the absolute folder path to serve; an empty or
     * missing value means the packaged public/ assets.
     */
    static final String CAP_PREFS = "CapWebViewSettings";
    static final String CAP_PATH = "serverBasePath";
    /**
     * Download cap of 40 MiB (41,943,040 bytes), checked while streaming so an oversized zip is
     * abandoned mid-transfer.
     */
    static final long MAX_ZIP = 40L * 1024 * 1024;

    /** Wołane z MainActivity.onCreate – decyduje, z czego serwuje WebView. */
    static void guard(Context ctx) {
        SharedPreferences cap = ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences jp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String p = cap.getString(CAP_PATH, "");
        // With the packaged assets configured there is nothing to guard, so the counter is simply
        // reset.
        if (p == null || p.isEmpty()) { jp.edit().putInt("tries", 0).apply(); return; }
        // This start is counted before the page can call bootOk(); e.g. a stored 2 becomes 3 here
        // and reverts, so a bundle gets two unconfirmed starts.
        int tries = jp.getInt("tries", 0) + 1;
        File dir = new File(p);
        // A folder missing index.html or the .jv-ok marker is reverted at once, whatever the
        // counter says.
        boolean broken = !new File(dir, "index.html").exists() || !new File(dir, ".jv-ok").exists();
        if (tries >= 3 || broken) {
            String bad = jp.getString("bad", "");
            // The folder name is the bundle id; it is appended to the bad list, e.g. "a1" then
            // "a1,b2".
            String id = dir.getName();
            cap.edit().putString(CAP_PATH, "").apply();   // serwuj z wgrywki
            jp.edit().putInt("tries", 0)
               .putString("bad", bad.isEmpty() ? id : bad + "," + id)
               .putString("reverted", id).apply();        // raportowane przez status()
        } else {
            jp.edit().putInt("tries", tries).apply();
        }
    }

    /**
     * Installed bundles live in files/latki/<id>, and staging folders sit beside them as <id>.tmp.
     */
    private File root() { return new File(getContext().getFilesDir(), "latki"); }

    private long versionCode() {
        try {
            PackageInfo p = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // Compared with the manifest's nativeMin/nativeMax; getLongVersionCode exists only
            // from API 28, so older devices use the int field. Returns 0 if the lookup fails.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** Id aktywnej latki wyciągnięty ze ścieżki serwowania. */
    private String activeId() {
        String p = getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).getString(CAP_PATH, "");
        // Returns the folder name of the configured path, or null when the packaged assets are
        // configured.
        return (p == null || p.isEmpty()) ? null : new File(p).getName();
    }

    @PluginMethod
    public void status(PluginCall call) {
        SharedPreferences jp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject r = new JSObject();
        r.put("active", activeId());                         // z czego serwuje disk (następny start)
        r.put("running", bridge.getServerBasePath());        // z czego serwuje WebView TERAZ
        r.put("code", versionCode());
        r.put("bad", jp.getString("bad", ""));
        r.put("reverted", jp.getString("reverted", ""));
        jp.edit().remove("reverted").apply();                // raportowane jednorazowo
        call.resolve(r);
    }

    /** Potwierdza udany start – zeruje licznik prób. */
    @PluginMethod
    public void bootOk(PluginCall call) {
        // The web page has to call this after each good start; otherwise guard() keeps counting
        // toward the revert.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("tries", 0).apply();
        call.resolve();
    }

    /** Wróć do wgranego public/ bez czekania 3 razy. */
    @PluginMethod
    public void reset(PluginCall call) {
        // Clearing the path takes effect on the next start; with now=true the running bridge also
        // switches to the packaged public folder immediately.
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit().putString(CAP_PATH, "").apply();
        if (call.getBoolean("now", false)) bridge.setServerAssetPath("public");
        call.resolve();
    }

    /** Przełącza aktywną latkę na już zainstalowaną. now=true: bez restartu apki. */
    @PluginMethod
    public void apply(PluginCall call) {
        String id = call.getString("id", "");
        // Same pattern as install(): 3 to 60 lowercase letters, digits or hyphens, so an id cannot
        // contain path separators or dots.
        if (!id.matches("[a-z0-9-]{3,60}")) { call.reject("bad_id"); return; }
        File dir = new File(root(), id);
        // Only folders finished by install() carry the marker, so a staging folder can never be
        // selected.
        if (!new File(dir, ".jv-ok").exists()) { call.reject("not_installed"); return; }
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit().putString(CAP_PATH, dir.getAbsolutePath()).apply();
        // Resetting tries gives the chosen bundle a full set of starts before guard() reverts it.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("tries", 0).apply();
        if (call.getBoolean("now", false)) bridge.setServerBasePath(dir.getAbsolutePath());
        call.resolve();
    }

    /**
     * Pobiera zip, weryfikuje kwitek (podpis+hash), wypakowuje. Sama NIE przełącza.
     * args: manifest (string), sig, url
     */
    @PluginMethod
    public void install(PluginCall call) {
        String manifest = call.getString("manifest", "");
        String sig = call.getString("sig", "");
        String url = call.getString("url", "");

        // Network and disk work runs on a new thread; each path through it ends by resolving or
        // rejecting the call from that thread.
        new Thread(() -> {
            File tmp = null, zip = null;
            HttpURLConnection c = null;
            try {
                // --- 1. kwitek ---
                Signature s = Signature.getInstance("SHA256withECDSA");
                KeyFactory kf = KeyFactory.getInstance("EC");
                PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(
                        Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
                s.initVerify(pk);
                s.update(manifest.getBytes(StandardCharsets.UTF_8));
                // The signature covers the exact manifest string bytes, so the JSON is parsed only
                // after it is verified.
                if (!s.verify(Base64.decode(sig, Base64.DEFAULT))) throw new Exception("bad_signature");

                JSONObject m = new JSONObject(manifest);
                String id = m.getString("id");
                if (!id.matches("[a-z0-9-]{3,60}")) throw new Exception("bad_id");

                long code = versionCode();
                // The range is inclusive: with nativeMin 10 and nativeMax 12, code 12 passes and
                // code 13 fails.
                if (code < m.getLong("nativeMin") || code > m.getLong("nativeMax"))
                    throw new Exception("wrong_version");

                // url musi być z naszej domeny – test: właściwość jvpatch.testHost, domyślnie 10.0.2.2
                if (!url.startsWith("https://latki.example/") && !url.startsWith(System.getProperty("jvpatch.testHost", "http://10.0.2.2")))
                    throw new Exception("bad_url");

                JSONObject files = m.getJSONObject("files");
                File dir = new File(root(), id);
                // An already completed id counts as success without downloading; the rest of the
                // manifest is not compared with the installed copy.
                if (new File(dir, ".jv-ok").exists()) {  // już zainstalowane
                    JSObject r = new JSObject(); r.put("ok", true); r.put("id", id);
                    call.resolve(r); return;
                }

                // --- 2. pobierz zip, licząc hash w trakcie ---
                zip = new File(getContext().getCacheDir(), "latka-" + id + ".zip");
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                // Any non-200 status rejects with download_<status>, e.g. download_404.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("download_" + c.getResponseCode());
                MessageDigest dig = MessageDigest.getInstance("SHA-256");
                long n = 0;
                try (InputStream in = new BufferedInputStream(c.getInputStream());
                     OutputStream out = new FileOutputStream(zip)) {
                    byte[] b = new byte[65536]; int k;
                    // Each chunk is hashed and written in the same pass, and n accumulates the
                    // total size checked against MAX_ZIP.
                    while ((k = in.read(b)) > 0) {
                        n += k; if (n > MAX_ZIP) throw new Exception("too_big");
                        dig.update(b, 0, k); out.write(b, 0, k);
                    }
                }
                // The manifest's zip.sha256 has to be lowercase hex to match hex()'s output.
                if (!hex(dig.digest()).equals(m.getJSONObject("zip").getString("sha256")))
                    throw new Exception("bad_zip_hash");

                // --- 3. wypakuj do tmp, hashując każdy plik ---
                tmp = new File(root(), id + ".tmp");
                // A staging folder left by an earlier failed attempt is wiped first.
                delete(tmp); tmp.mkdirs();
                Set<String> done = new HashSet<>();
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null) {
                        if (e.isDirectory()) continue;
                        String name = e.getName();
                        // The manifest's files map lists every allowed path, and its values are
                        // the expected per-file SHA-256 hashes.
                        if (!files.has(name) || name.contains("..") || name.startsWith("/"))
                            throw new Exception("unexpected_file"); // zip z nadmiarowym/wrogim plikiem
                        // closeIn=false: the ZipInputStream stays open so the loop can reach the
                        // next entry.
                        write(zin, new File(tmp, name), files.getString(name), false);
                        done.add(name);
                    }
                }
                // --- 4. dobierz pliki niezmienione z bazy ---
                AssetManager am = getContext().getAssets();
                // Listed files absent from the zip come from the packaged public/ assets, so a zip
                // can carry only changed files; each must still match its hash.
                for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                    String name = it.next();
                    if (done.contains(name)) continue;
                    if (name.contains("..") || name.startsWith("/")) throw new Exception("unexpected_file");
                    // A listed file found in neither the zip nor the assets makes open() throw,
                    // which rejects the install.
                    try (InputStream in = am.open("public/" + name)) {
                        write(in, new File(tmp, name), files.getString(name), true);
                    }
                }
                // index.html is required here because guard() treats a bundle without it as
                // broken.
                if (!new File(tmp, "index.html").exists()) throw new Exception("no_index");

                // --- 5. znacznik „skompletowane" (bez niego latka jest niewidoczna) ---
                try (OutputStream o = new FileOutputStream(new File(tmp, ".jv-ok"))) {
                    // The marker stores the full signed manifest text.
                    o.write(manifest.getBytes(StandardCharsets.UTF_8));
                }
                // --- 6. rename tmp → dir ---
                delete(dir);
                if (!tmp.renameTo(dir)) throw new Exception("rename_failed");

                // --- 7. sprzątanie: zostaje nowa i aktywna ---
                String act = activeId();
                File[] all = root().listFiles();
                if (all != null) for (File f : all)
                    if (!f.getName().equals(id) && !f.getName().equals(act)) delete(f);

                JSObject r = new JSObject(); r.put("ok", true); r.put("id", id);
                call.resolve(r);
            } catch (Exception e) {
                // Removing the staging folder lets the next attempt start clean.
                if (tmp != null) delete(tmp);
                call.reject(e.getMessage() == null ? "error" : e.getMessage());
            } finally {
                // The downloaded zip is removed whether the install succeeded or failed.
                if (zip != null) zip.delete();
                if (c != null) c.disconnect();
            }
        }).start();
    }

    private static void write(InputStream in, File f, String sha, boolean closeIn)
            throws Exception {
        f.getParentFile().mkdirs();
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[65536]; int k;
            while ((k = in.read(b)) > 0) { d.update(b, 0, k); out.write(b, 0, k); }
        }
        if (!hex(d.digest()).equals(sha)) throw new Exception("bad_file_hash:" + f.getName());
    }

    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, e.g. bytes 0x0a, 0xff give "0aff"; a SHA-256 digest
        // gives 64 characters.
        for (byte x : d) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Recursive delete, children first because File.delete() fails on a non-empty folder; null or
     * missing paths are ignored.
     */
    private static void delete(File f) {
        if (f == null || !f.exists()) return;
        File[] ch = f.listFiles();
        if (ch != null) for (File c : ch) delete(c);
        f.delete();
    }
}
