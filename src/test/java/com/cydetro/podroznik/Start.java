/*
 * Runs the app as Page does and replays a scripted list of calls, printing each raw reply script;
 * a restart line rebuilds the activity on the same storage.
 */
package com.cydetro.podroznik;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): MainActivity under Robolectric, with the page's calls read from the
 * file named by -Dcalls, one a line, or "restart"; each reply that the bridge sends back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped; any other line must be a call that Page can post.
            if (line.trim().equals("restart")) page.restart();
            else if (!line.isBlank()) System.out.println(page.call(line));
        }
    }
}
