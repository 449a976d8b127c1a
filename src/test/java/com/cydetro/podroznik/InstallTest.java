/*
 * Exercises the JvPatch install call end to end. A local HttpServer serves zips built in memory,
 * and each manifest is signed with an EC key made at test start. The reply is read back through
 * Page. A test-only signature provider, inserted per test and removed after it, makes the
 * signature check accept that key. Each test then checks the reply message and what is left in the
 * latki directory, including that a failed install leaves no .tmp or patch directory behind.
 */
package com.cydetro.podroznik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Made once and kept across tests; TestKeyVerifier reads it statically, so it must be set
     * before any verification.
     */
    private static KeyPair keys;
    /**
     * Maps a URL path, such as /p-002.zip, to the bytes the server answers with; a path not in the
     * map gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private Page page;
    /**
     * Directory under the app's files dir that holds installed patches; the tests inspect it after
     * each install.
     */
    private File latki;

    /** Test-only: SHA256withECDSA that verifies against the key pair made here, whatever key it is given. */
    public static class TestKeyVerifier extends SignatureSpi {
        /**
         * Delegates to the SunEC implementation; only verification is supported, and the signing
         * methods throw.
         */
        private final Signature real;
        public TestKeyVerifier() throws Exception { real = Signature.getInstance("SHA256withECDSA", "SunEC"); }
        /**
         * Ignores the key passed in and verifies with the public key of keys, so the check always
         * uses the pair that signed in install().
         */
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { real.initVerify(keys.getPublic()); }
        @Override protected void engineInitSign(PrivateKey key) { throw new UnsupportedOperationException(); }
        @Override protected void engineUpdate(byte b) throws SignatureException { real.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { real.update(b, off, len); }
        @Override protected byte[] engineSign() { throw new UnsupportedOperationException(); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { return real.verify(sig); }
        @Override protected void engineSetParameter(String param, Object value) { }
        @Override protected Object engineGetParameter(String param) { return null; }
    }

    /**
     * Maps SHA256withECDSA to TestKeyVerifier. Tests insert it at position 1, so a lookup that
     * names no provider finds it first. Without it, a signature from the key made here comes back
     * as bad_signature.
     */
    private static final Provider TEST_KEY = new Provider("TestKey", "1", "test key pair") {{
        put("Signature.SHA256withECDSA", TestKeyVerifier.class.getName());
    }};

    @Before
    public void start() throws Exception {
        // Only the first test generates the pair; later tests reuse it.
        if (keys == null) keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Port 0 takes a free port, which install(manifest) reads back to build the download URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 sends no body, so a missing path gives an empty 404.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("jvpatch.testHost", "http://127.0.0.1");
        page = new Page();
        latki = new File(page.bridge().getContext().getFilesDir(), "latki");
    }

    @After
    public void stop() {
        // Removing the provider keeps each test's signature check its own, since the bad_signature
        // case relies on the provider being absent.
        Security.removeProvider("TestKey");
        System.clearProperty("jvpatch.testHost");
        server.stop(0);
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // %02x keeps a leading zero, so each byte gives two lowercase hex digits, 64 in all; byte
        // 0x0a gives "0a".
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Serves a zip of the given name/content pairs at /ID.zip; returns its manifest, listing each file with its hash. */
    private JSONObject zip(String id, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JSONObject files = new JSONObject();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come as name, content pairs; an odd count reaches past the end at entries[i
            // + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                // Each file is hashed on its own content, while zip.sha256 below covers the whole
                // archive's bytes.
                files.put(entries[i], sha256(entries[i + 1].getBytes(StandardCharsets.UTF_8)));
            }
        }
        served.put("/" + id + ".zip", bytes.toByteArray());
        // nativeMin and nativeMax of 1 bracket the version code 1 that status reports. Tests
        // change the returned manifest afterwards to build mismatches, while the served bytes stay
        // as built.
        return new JSONObject().put("id", id).put("nativeMin", 1).put("nativeMax", 1).put("files", files)
                .put("zip", new JSONObject().put("sha256", sha256(bytes.toByteArray())));
    }

    private JSONObject install(JSONObject manifest, String url) throws Exception {
        // SunEC is named explicitly, so the inserted TestKey provider never handles signing.
        Signature s = Signature.getInstance("SHA256withECDSA", "SunEC");
        s.initSign(keys.getPrivate());
        // The string signed is exactly the one sent as manifest, so fields changed after zip() are
        // covered by the signature and fail only in later checks.
        s.update(manifest.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject options = new JSONObject().put("manifest", manifest.toString())
                .put("sig", Base64.getEncoder().encodeToString(s.sign())).put("url", url);
        return page.reply("{pluginId:'JvPatch',methodName:'install',options:" + options + "}");
    }

    private JSONObject install(JSONObject manifest) throws Exception {
        // The URL path follows the manifest id, so changing the id after zip() points at a path
        // that is not served.
        return install(manifest, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + manifest.getString("id") + ".zip");
    }

    private String error(JSONObject manifest) throws Exception {
        JSONObject reply = install(manifest);
        assertFalse(reply.getBoolean("success"));
        // A failed install must leave no ID.tmp directory in latki.
        assertFalse(new File(latki, manifest.getString("id") + ".tmp").exists());
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void installTakesTheChangedFilesFromTheZipAndTheRestFromTheBundle() throws Exception {
        Security.insertProviderAt(TEST_KEY, 1);
        page.patch("p-000");
        page.patch("p-001");
        // p-001 is applied for the next start, so it becomes active while the bundled public files
        // keep running.
        page.reply("{pluginId:'JvPatch',methodName:'apply',options:{id:'p-001'}}");
        // The zip holds only js/app.js. index.html is listed with the hash of the bundled
        // public/index.html, and the install is expected to copy it from the app's assets.
        JSONObject manifest = zip("p-002", "js/app.js", "go()");
        byte[] index = page.bridge().getContext().getAssets().open("public/index.html").readAllBytes();
        manifest.getJSONObject("files").put("index.html", sha256(index));

        assertEquals("{\"ok\":true,\"id\":\"p-002\"}", install(manifest).getJSONObject("data").toString());
        assertEquals("go()", Files.readString(new File(latki, "p-002/js/app.js").toPath()));
        assertTrue(Arrays.equals(index, Files.readAllBytes(new File(latki, "p-002/index.html").toPath())));
        assertTrue(new File(latki, "p-002/.jv-ok").exists());
        // p-000, installed but never applied, is gone after the install; only the active patch and
        // the new one remain.
        assertEquals("[p-001, p-002]", Arrays.toString(Arrays.stream(latki.list()).sorted().toArray()));
        JSONObject status = page.reply("{pluginId:'JvPatch',methodName:'status'}").getJSONObject("data");
        // Installing does not apply, so p-001 stays active.
        assertEquals("p-001", status.getString("active"));
        assertEquals("public", status.getString("running"));
    }

    @Test
    public void installChecksTheSignatureIdVersionAndUrlBeforeDownloading() throws Exception {
        // Without the test provider, the signature is rejected.
        assertEquals("bad_signature", error(zip("p-002", "index.html", "x")));
        Security.insertProviderAt(TEST_KEY, 1);
        // P_2 has an uppercase letter and an underscore, which the id check refuses.
        assertEquals("bad_id", error(zip("P_2", "index.html", "x")));
        // The ranges 2..9 and 0..0 both leave out version code 1.
        assertEquals("wrong_version", error(zip("p-002", "index.html", "x").put("nativeMin", 2).put("nativeMax", 9)));
        assertEquals("wrong_version", error(zip("p-002", "index.html", "x").put("nativeMin", 0).put("nativeMax", 0)));
        JSONObject reply = install(zip("p-002", "index.html", "x"), "http://127.0.0.2/p-002.zip");
        assertEquals("bad_url", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void installRejectsADownloadThatDoesNotMatchItsManifest() throws Exception {
        Security.insertProviderAt(TEST_KEY, 1);
        // The id change is signed, so the signature check passes, but the URL becomes /p-003.zip,
        // which the server does not have.
        assertEquals("download_404", error(zip("p-002", "index.html", "x").put("id", "p-003")));
        // The zip hash is set to the hash of zero bytes, which does not match the served archive.
        assertEquals("bad_zip_hash", error(zip("p-002", "index.html", "x").put("zip", new JSONObject().put("sha256", sha256(new byte[0])))));
        // extra.js is in the zip but missing from the manifest's files.
        JSONObject extra = zip("p-002", "index.html", "x", "extra.js", "y");
        extra.getJSONObject("files").remove("extra.js");
        assertEquals("unexpected_file", error(extra));
        // A name that leads out of the patch directory counts as unexpected, and no evil.js
        // appears in latki.
        assertEquals("unexpected_file", error(zip("p-002", "index.html", "x", "../evil.js", "y")));
        assertFalse(new File(latki, "evil.js").exists());
        JSONObject badHash = zip("p-002", "index.html", "x");
        badHash.getJSONObject("files").put("index.html", sha256(new byte[0]));
        // The message names the file whose hash differs.
        assertEquals("bad_file_hash:index.html", error(badHash));
        // A patch with no index.html, in either the zip or the manifest, is refused.
        assertEquals("no_index", error(zip("p-002", "app.js", "x")));
        // None of the failures above leaves a p-002 directory.
        assertFalse(new File(latki, "p-002").exists());
    }

    @Test
    public void anInstalledIdAnswersOkWithoutADownload() throws Exception {
        Security.insertProviderAt(TEST_KEY, 1);
        // page.patch writes p-002 with its .jv-ok marker, so it counts as installed.
        page.patch("p-002");
        JSONObject manifest = zip("p-002", "index.html", "x");
        // With nothing served, any download would get a 404, so an ok reply shows none was made.
        served.clear();
        assertTrue(install(manifest).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void aRefusedDownloadClosesItsConnection() throws Exception {
        Security.insertProviderAt(TEST_KEY, 1);
        // A raw socket with a backlog of 1 answers the request by hand, so the test can see
        // whether the client closes the connection.
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket s = listen.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // A 500 with a 5-byte body; the install should fail with download_500.
                    s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".getBytes(StandardCharsets.US_ASCII));
                    // The read below returns -1 once the client closes. If the connection stays
                    // open for 3 seconds, the timeout is thrown and afterReply.get() fails.
                    s.setSoTimeout(3000);
                    return s.getInputStream().read();
                } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            JSONObject reply = install(zip("p-002", "index.html", "x"), "http://127.0.0.1:" + listen.getLocalPort() + "/p-002.zip");
            assertEquals("download_500", reply.getJSONObject("error").getString("message"));
            assertEquals(-1, (int) afterReply.get());
        }
    }
}
