/*
 * Drives HttpUpdate end to end against a local HttpServer that serves files from a temporary site
 * folder, with MainUpdate's static server address and current version pointing at it. Each test
 * publishes update.ini, per-version updateInf.xml descriptors and zip packages, then runs the
 * transaction synchronously through a Recorder that collects statuses and errors. When the
 * download succeeds, the Recorder calls back into updateLocalFile, so installed is null if the
 * install never started. Assertions on the working folder (app/, backup/, temp/) pin the install,
 * backup and rollback results. Before each test, setup deletes everything in the working folder,
 * so tests must run in a scratch directory.
 */
package com.tellaria.netbug.update.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tellaria.netbug.update.MainUpdate;
import com.tellaria.netbug.update.interfaces.MainUpdateInf;
import com.tellaria.netbug.update.interfaces.UpdateConfigInf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUpdateTest {
    private final Path work = Paths.get(System.getProperty("user.dir"));
    /**
     * Synchronized because the HTTP handler adds to it on the server's thread while the test
     * thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private Path site;
    private HttpServer server;

    /** Stands where MainUpdate does: records what the transaction reports, and installs on success. */
    static class Recorder implements MainUpdateInf {
        HttpUpdate update;
        List<Integer> statuses = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        String newVersion;
        Boolean installed;

        public void setCurrentStatus(int current) { statuses.add(current); }
        public void throwException(String err) { errors.add(err); }
        /**
         * The expected error lists rely on this joining the message and its detail with one space.
         */
        public void throwException(String err, String add) { errors.add(err + " " + add); }
        public void setTotalLen(int max) { }
        public void setDownLoadProgress(int len) { }
        public void setCurrentVersion(String version) { }
        public void setNewVersion(String version) { newVersion = version; }
        public String getNewVersion() { return newVersion; }
        public void downloadSuccessful() { installed = update.updateLocalFile(); }
        public String getServerId() { return MainUpdate.serverId; }
        public String getServerPort() { return MainUpdate.serverPort; }
        public List getUpdateVersionList() { return update.getUpdateVersionList(); }
        public UpdateConfigInf getUpdateConfig() { return null; }
    }

    @Before
    public void startServer() throws IOException {
        // Clears every entry of the working folder recursively, so app/, backup/ and temp/ from
        // earlier tests cannot affect the next one.
        try (Stream<Path> old = Files.list(work)) {
            for (Path p : (Iterable<Path>) old::iterator) delete(p);
        }
        site = Files.createTempDirectory("update-site");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Strips the leading slash so that a request path such as /1.1/files.zip maps to
            // site/1.1/files.zip.
            Path file = site.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                // packages go chunked, with no length, as many servers send them
                exchange.sendResponseHeaders(200, path.endsWith(".zip") ? 0 : body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        MainUpdate.serverId = "http://127.0.0.1:" + server.getAddress().getPort();
        MainUpdate.currentVersion = "1.0";
    }

    @After
    public void stopServer() throws IOException {
        server.stop(0);
        delete(site);
    }

    @Test
    public void updatesOverTwoVersions() throws IOException {
        // With the current version at 1.0, the newer entries 1.1 and 1.2 are the ones expected in
        // the update version list.
        publish("update.ini", "1.0\n1.1\n1.2\n");
        for (String v : new String[] {"1.1", "1.2"}) {
            publish(v + "/updateInf.xml", "<Update><FileEntry name=\"files.zip\">"
                    + "<File dir=\"app\">a.txt</File></FileEntry></Update>");
            zip(v + "/files.zip", "a.txt", "content " + v);
        }
        Recorder ui = run();

        assertEquals(Collections.emptyList(), ui.errors);
        assertEquals(Arrays.asList("1.1", "1.2"), ui.update.getUpdateVersionList());
        assertEquals("1.2", ui.newVersion);
        assertTrue(ui.statuses.contains(MainUpdateInf.PROCESS_UPDATE_SUCCESS));
        assertEquals(Boolean.TRUE, ui.installed);
        assertEquals("content 1.2", read(work.resolve("app/a.txt")));
        // backup/ ends up with the 1.1 content, meaning the backup was taken just before 1.2
        // overwrote the file that 1.1 installed.
        assertEquals("content 1.1", read(work.resolve("backup/app/a.txt")));
    }

    @Test
    public void currentVersionIsTheNewest() throws IOException {
        publish("update.ini", "1.0\n1.2\n");
        MainUpdate.currentVersion = "1.2";
        Recorder ui = run();

        // The message carries the current version as its detail; the request log shows update.ini
        // fetched twice and no descriptor fetched.
        assertEquals(Arrays.asList("您当前的版本不需要更新 1.2"), ui.errors);
        assertEquals(Arrays.asList("/update.ini", "/update.ini"), requests);
    }

    @Test
    public void noServerListening() throws IOException {
        // Binds a free port and closes it again, so nothing listens there when the transaction
        // connects.
        try (ServerSocket free = new ServerSocket(0, 1, null)) {
            MainUpdate.serverId = "http://127.0.0.1:" + free.getLocalPort();
        }
        assertEquals(Arrays.asList("服务器连接失败"), run().errors);
    }

    @Test
    public void packageMissingOnServer() throws IOException {
        publish("update.ini", "1.0\n1.1\n");
        publish("1.1/updateInf.xml", "<Update><FileEntry name=\"missing.zip\">"
                + "<File dir=\"app\">a.txt</File></FileEntry></Update>");
        Recorder ui = run();

        assertEquals(Arrays.asList("下载失败"), ui.errors);
        // The 404 for missing.zip ends the run before downloadSuccessful, so updateLocalFile is
        // never called and installed stays null.
        assertEquals(null, ui.installed);
    }

    @Test
    public void failedInstallRollsBack() throws IOException {
        publish("update.ini", "1.0\n1.1\n");
        publish("1.1/updateInf.xml", "<Update><FileEntry name=\"files.zip\">"
                + "<File dir=\"app\">b.txt</File><File>c.txt</File></FileEntry></Update>");
        zip("1.1/files.zip", "b.txt", "new", "c.txt", "new");
        write("app/b.txt", "old");
        Recorder ui = run();

        assertEquals(Boolean.FALSE, ui.installed);
        assertEquals("old", read(work.resolve("app/b.txt")));
    }

    @Test
    public void fileMissingFromPackageRollsBack() throws IOException {
        publish("update.ini", "1.0\n1.1\n");
        publish("1.1/updateInf.xml", "<Update><FileEntry name=\"files.zip\"><File dir=\"app\">a.txt</File>"
                + "<File dir=\"app\">b.txt</File></FileEntry></Update>");
        zip("1.1/files.zip", "a.txt", "new");
        write("app/b.txt", "old");
        // A backup file left over from an earlier run, which the rollback must leave untouched.
        write("backup/app/a.txt", "an earlier run's backup");
        Recorder ui = run();

        assertEquals(Boolean.FALSE, ui.installed);
        assertEquals("old", read(work.resolve("app/b.txt")));
        assertEquals("new", read(work.resolve("app/a.txt")));
        // After the rollback, b.txt keeps its old content, a.txt keeps the new content, and the
        // earlier backup is not overwritten; these are the results this test pins.
        assertEquals("an earlier run's backup", read(work.resolve("backup/app/a.txt")));
    }

    @Test
    public void corruptPackageStopsTheInstall() throws IOException {
        publish("update.ini", "1.0\n1.1\n");
        publish("1.1/updateInf.xml", "<Update><FileEntry name=\"files.zip\"><File dir=\"app\">a.txt</File>"
                + "</FileEntry><Jar name=\"jars.zip\"><File dir=\"app\">b.txt</File></Jar></Update>");
        zip("1.1/files.zip", "a.txt", "new");
        zip("1.1/jars.zip", "b.txt", "new");
        byte[] zip = Files.readAllBytes(site.resolve("1.1/jars.zip"));
        // A zip local header is 30 fixed bytes followed by the entry name, so this offset is where
        // the entry's data is expected to start.
        zip[30 + "b.txt".length()] = (byte) 0xFF; // first byte of the entry's data: no valid deflate block
        Files.write(site.resolve("1.1/jars.zip"), zip);
        write("app/a.txt", "old");
        write("app/b.txt", "old");
        Recorder ui = run();

        assertEquals(Boolean.FALSE, ui.installed);
        assertEquals("old", read(work.resolve("app/a.txt")));
        // a.txt comes from the intact first package, yet it is still old, so a failure in a later
        // item rolls back the items already installed.
        assertEquals("old", read(work.resolve("app/b.txt")));
    }

    @Test
    public void missingDescriptorFailsTheInstall() {
        Recorder ui = new Recorder();
        ui.update = new HttpUpdate(ui);
        ui.update.getUpdateVersionList().add("1.1");
        assertFalse(ui.update.updateLocalFile());
    }

    @Test
    public void classItemWritesBatch() throws IOException {
        publish("update.ini", "1.0\n1.1\n");
        publish("1.1/updateInf.xml", "<Update><Class name=\"classes.zip\">"
                + "<Package jar=\"app.jar\">com/example</Package>"
                + "<Package jar=\"util.jar\">org/util</Package></Class></Update>");
        zip("1.1/classes.zip", "com/example/A.class", "class bytes");
        Recorder ui = run();

        // The Class item writes one jar -uf line per Package, pointing at the jar under the
        // working folder's lib directory, and unpacks the class zip beside the batch file.
        String bat = read(work.resolve("temp/1.1/Class/class.bat"));
        String lib = work + File.separator + "lib" + File.separator;
        assertTrue(bat, bat.contains("jar -uf " + lib + "app.jar com/example/*.*"));
        assertTrue(bat, bat.contains("jar -uf " + lib + "util.jar org/util/*.*"));
        assertTrue(Files.isRegularFile(work.resolve("temp/1.1/Class/com/example/A.class")));
        // class.bat runs on Windows only; elsewhere the install fails and is rolled back
        assertEquals(File.separatorChar == '\\', ui.installed);
    }

    /**
     * Calls run on the test thread rather than starting a thread, so every callback has happened
     * by the time it returns.
     */
    private Recorder run() {
        Recorder ui = new Recorder();
        ui.update = new HttpUpdate(ui);
        ui.update.run();
        return ui;
    }

    private void publish(String name, String text) throws IOException {
        Path file = site.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Entries alternate between name and content, so the array needs an even length.
     */
    private void zip(String name, String... entries) throws IOException {
        Path file = site.resolve(name);
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zos = new ZipOutputStream(os)) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
    }

    private void write(String name, String text) throws IOException {
        Files.createDirectories(work.resolve(name).getParent());
        Files.write(work.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void delete(Path path) throws IOException {
        try (Stream<Path> all = Files.walk(path)) {
            // Sorted in reverse, so children are deleted before their parent directory; the given
            // path itself is deleted last.
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
