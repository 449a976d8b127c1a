/*
 * Drives the JvPatch status, apply, reset and bootOk calls through Page, against patches written
 * straight into app storage. The activity is restarted to check what runs at the next start. The
 * served index.html heading tells the bundled page (Podróżnik) apart from a patch (its id).
 */
package com.cydetro.podroznik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JvPatchTest {
    private final Page page = new Page();

    /**
     * Builds the message that Page posts; options is pasted in as object text, such as
     * {id:'p-001'}.
     */
    private JSONObject call(String method, String options) throws Exception {
        return page.reply("{pluginId:'JvPatch',methodName:'" + method + "',options:" + options + "}");
    }

    private JSONObject status() throws Exception {
        return call("status", "{}").getJSONObject("data");
    }

    private String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void statusTellsTheActivePatchWhatRunsTheVersionCodeAndReverts() throws Exception {
        // With nothing applied there is no active key, and the bundled public files run. The
        // version code is 1, and bad and reverted are empty.
        assertEquals("{\"running\":\"public\",\"code\":1,\"bad\":\"\",\"reverted\":\"\"}", status().toString());
        page.patch("p-001");
        call("apply", "{id:'p-001'}");
        JSONObject s = status();
        // apply without now only records p-001 as active; running stays public until a restart.
        assertEquals("p-001", s.getString("active"));
        assertEquals("public", s.getString("running"));
    }

    @Test
    public void applySwitchesFromTheNextStartOrAtOnce() throws Exception {
        File dir = page.patch("p-001");
        // Without now, the bundled page is still served until the restart.
        assertTrue(call("apply", "{id:'p-001'}").getBoolean("success"));
        assertTrue(page.served().contains("<h1>Podróżnik</h1>"));
        page.restart();
        // After the restart, running is the patch directory's absolute path.
        assertEquals(dir.getAbsolutePath(), status().getString("running"));
        assertTrue(page.served().contains("<h1>p-001</h1>"));

        page.patch("p-002");
        // now:true switches the served page at once.
        call("apply", "{id:'p-002',now:true}");
        assertTrue(page.served().contains("<h1>p-002</h1>"));
        assertEquals("p-002", status().getString("active"));
    }

    @Test
    public void applyRejectsABadIdAndAPatchNotInstalled() throws Exception {
        // An id containing ../ is refused as bad_id.
        assertEquals("bad_id", error(call("apply", "{id:'../latki'}")));
        // Without .jv-ok, the directory is not taken as installed.
        new File(page.patch("p-001"), ".jv-ok").delete();
        assertEquals("not_installed", error(call("apply", "{id:'p-001'}")));
    }

    @Test
    public void resetGoesBackToTheBundledFilesFromTheNextStartOrAtOnce() throws Exception {
        page.patch("p-001");
        call("apply", "{id:'p-001',now:true}");
        // reset without now drops active but leaves p-001 running until the next start.
        call("reset", "{}");
        JSONObject s = status();
        assertFalse(s.has("active"));
        assertTrue(s.getString("running").endsWith("p-001"));
        page.restart();
        assertEquals("public", status().getString("running"));

        call("apply", "{id:'p-001',now:true}");
        call("reset", "{now:true}");
        assertEquals("public", status().getString("running"));
        assertTrue(page.served().contains("<h1>Podróżnik</h1>"));
    }

    @Test
    public void theStartGuardRevertsABrokenPatchAtOnceAndAnUnconfirmedOneAtTheThirdStart() throws Exception {
        // p-001 has no index.html, so it cannot start.
        new File(page.patch("p-001"), "index.html").delete();
        File dir = page.patch("p-002");
        call("apply", "{id:'p-001'}");
        page.restart();
        JSONObject s = status();
        assertEquals("public", s.getString("running"));
        // The failed start puts p-001 into both bad and reverted.
        assertEquals("p-001", s.getString("bad"));
        assertEquals("p-001", s.getString("reverted"));
        // reverted is reported once and then cleared.
        assertEquals("", status().getString("reverted"));

        call("apply", "{id:'p-002'}");
        page.restart();
        // Two starts without bootOk still run p-002; the third reverts it and adds it to bad after
        // p-001.
        page.restart();
        assertEquals(dir.getAbsolutePath(), status().getString("running"));
        page.restart();
        s = status();
        assertEquals("public", s.getString("running"));
        assertEquals("p-001,p-002", s.getString("bad"));
        assertEquals("p-002", s.getString("reverted"));
    }

    @Test
    public void bootOkStartsTheCountAgain() throws Exception {
        page.patch("p-001");
        call("apply", "{id:'p-001'}");
        page.restart();
        page.restart();
        // bootOk after two starts resets the count, so two more starts still keep p-001 active.
        call("bootOk", "{}");
        page.restart();
        page.restart();
        assertEquals("p-001", status().getString("active"));
    }
}
