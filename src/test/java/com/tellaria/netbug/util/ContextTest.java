/*
 * Checks that Context.init reads config/config.properties under the working folder, with the
 * version and updateurl keys filling the static currentVersion and updateUrl fields.
 */
package com.tellaria.netbug.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ContextTest {
    @Test
    public void initReadsConfigFromWorkingFolder() throws Exception {
        Path config = Paths.get(System.getProperty("user.dir"), "config", "config.properties");
        Files.createDirectories(config.getParent());
        // Port 9 is never contacted here; the test only compares the URL string.
        Files.write(config, "version=2.3\nupdateurl=http://localhost:9\n".getBytes(StandardCharsets.UTF_8));

        Context.init();
        assertEquals("2.3", Context.currentVersion);
        assertEquals("http://localhost:9", Context.updateUrl);
    }
}
