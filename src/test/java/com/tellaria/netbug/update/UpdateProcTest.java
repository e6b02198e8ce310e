/*
 * Checks that UpdateProc.jniInvoke launches an Update.exe from the working folder; the test writes
 * a shell script under that name which creates a marker file, which only works where /bin/sh
 * exists.
 */
package com.tellaria.netbug.update;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class UpdateProcTest {
    @Test
    public void startsUpdateExeFromWorkingFolder() throws Exception {
        Path work = Paths.get(System.getProperty("user.dir"));
        Path marker = work.resolve("update-started");
        Files.deleteIfExists(marker);
        Path exe = work.resolve("Update.exe");
        Files.write(exe, ("#!/bin/sh\ntouch '" + marker + "'\n").getBytes(StandardCharsets.UTF_8));
        exe.toFile().setExecutable(true);

        assertTrue(new UpdateProc().jniInvoke());
        // The launched process runs on its own, so the test polls up to 50 times at 100 ms (about
        // 5 s) for the marker before asserting.
        for (int i = 0; i < 50 && !Files.exists(marker); i++) Thread.sleep(100);
        assertTrue(Files.exists(marker));
    }
}
