/*
 * Starts the activity once and checks that the JvPatch, JvNative and JvBilling plugins are
 * registered and that, with no patch, the bundled public index.html is served.
 */
package com.cydetro.podroznik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginsAndServesTheBundledPage() throws Exception {
        Page page = new Page();
        for (String plugin : new String[] {"JvPatch", "JvNative", "JvBilling"}) assertNotNull(plugin, page.bridge().getPlugin(plugin));
        assertEquals("public", page.bridge().getServerBasePath());
        assertTrue(page.served().contains("<h1>Podróżnik</h1>"));
    }
}
