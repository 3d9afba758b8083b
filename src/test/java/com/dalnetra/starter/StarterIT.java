package com.dalnetra.starter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged starter, headless, as its users do, against the stand-ins of stubs/site.sh. */
class StarterIT {

    /**
     * Path of the java binary running these tests. The shortcut test expects this exact path in
     * the Exec line.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final String JAR = new File("target/DalneTraPS.jar").getAbsolutePath();
    static final String[] THIS_JAVA = { "-jar", JAR };
    /**
     * Runs stubs/OldJava.java as a source file with the jar on its class path, so the starter runs
     * under the same JVM but sees Java 8.
     */
    static final String[] OLD_JAVA = { "-cp", JAR, new File("stubs/OldJava.java").getAbsolutePath() };
    /**
     * Used where a run must need no download: runtime reuse and the launcher already in place.
     */
    static final String DOWN = "http://127.0.0.1:1/";
    static final String WRONG_SHA = String.format("%064d", 0);
    static final Path SITE_DIR = Paths.get("target/it-site").toAbsolutePath();
    static final Path LAUNCHER = SITE_DIR.resolve("launcher/dalnetra-launcher.jar");

    static Process site;
    static String siteUrl, jreUrl;

    @TempDir Path home;

    @BeforeAll
    static void startSite() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed so that site.sh can bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        site = new ProcessBuilder("bash", "stubs/site.sh", SITE_DIR.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/it-site.log")).start();
        // Polls every 300 ms for up to 120 s until a connection succeeds. It fails early if
        // site.sh has already exited.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(300)) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException e) {
                assertTrue(site.isAlive() && System.currentTimeMillis() < end, "stubs/site.sh did not start");
            }
        }
        siteUrl = "http://127.0.0.1:" + port + "/launcher/";
        jreUrl = "http://127.0.0.1:" + port + "/jre/";
    }

    @AfterAll
    static void stopSite() {
        site.destroy();
    }

    @Test
    void launcherIsDownloadedCheckedAndStarted() throws Exception {
        start(0, siteUrl, jreUrl, THIS_JAVA);
        assertArrayEquals(Files.readAllBytes(LAUNCHER), Files.readAllBytes(dot("starter/dalnetra-launcher.jar")));
        // The trailing space matches the " folder=" that follows java.home in the launcher's line,
        // so a longer path starting with the same text does not match.
        assertTrue(launcherLine().contains("java.home=" + System.getProperty("java.home") + " "));
    }

    @Test
    void shortcutPointsAtThisJavaAndTheCopiedJar() throws Exception {
        Files.createDirectories(home.resolve("Desktop"));
        start(0, siteUrl, jreUrl, THIS_JAVA);
        assertArrayEquals(Files.readAllBytes(Paths.get(JAR)), Files.readAllBytes(dot("DalneTraPS.jar")));
        for (Path dir : new Path[] { home.resolve(".local/share/applications"), home.resolve("Desktop") }) {
            String entry = read(dir.resolve("reignwildps.desktop"));
            // Expects both paths quoted and the line ended by a newline.
            assertTrue(entry.contains("Exec=\"" + JAVA + "\" -jar \"" + dot("DalneTraPS.jar") + "\"\n"), entry);
        }
        assertTrue(Files.isRegularFile(dot("dalnetra.png")));
        assertTrue(Files.isRegularFile(dot("shortcut.done")));
    }

    @Test
    void oldJavaGetsTheDownloadedRuntimeAndReusesIt() throws Exception {
        start(0, siteUrl, jreUrl, OLD_JAVA);
        // toRealPath fails unless jre/jre exists, and it resolves the full path for the
        // comparison.
        String runtime = "java.home=" + dot("jre/jre").toRealPath() + " ";
        assertTrue(launcherLine().contains(runtime));

        // Deleted so launcherLine waits for the second run's line instead of returning the first.
        Files.delete(dot("starter.log"));
        // With the runtime URL down, this run passes only by reusing jre/jre.
        start(0, siteUrl, DOWN, OLD_JAVA);
        assertTrue(launcherLine().contains(runtime));
    }

    @Test
    void damagedDownloadsAreRefusedAndRemoved() throws Exception {
        Path props = SITE_DIR.resolve("launcher/launcher.properties");
        String good = read(props);
        try {
            // replaceAll swaps every sha256 value in the properties file.
            write(props, good.replaceAll("sha256=\\w+", "sha256=" + WRONG_SHA));
            assertTrue(start(1, siteUrl, jreUrl, THIS_JAVA).contains("The launcher download was damaged"));
            assertFalse(Files.exists(dot("starter/dalnetra-launcher.jar")));
        } finally {
            write(props, good);
        }

        // Takes the first .sha256.txt file that listFiles returns. If there are several, which one
        // is taken is not fixed.
        Path sums = SITE_DIR.resolve("jre").toFile().listFiles((dir, name) -> name.endsWith(".sha256.txt"))[0].toPath();
        String sum = read(sums);
        try {
            // Keeps whatever follows the 64-character sum, such as a file name.
            write(sums, WRONG_SHA + sum.substring(64));
            assertTrue(start(1, siteUrl, jreUrl, OLD_JAVA).contains("The Java download was damaged"));
            assertFalse(Files.exists(dot("jre")));
            // dot("") is ~/.dalnetra itself. No partial .download file may remain there.
            assertFalse(Arrays.stream(dot("").toFile().list()).anyMatch(n -> n.endsWith(".download")));
        } finally {
            write(sums, sum);
        }
    }

    @Test
    void launcherInPlaceStartsWithoutTheSite() throws Exception {
        // the served jar behind padding, which a jar may carry, to pass the starter's size check
        Files.createDirectories(dot("starter"));
        try (OutputStream out = Files.newOutputStream(dot("starter/dalnetra-launcher.jar"))) {
            out.write(new byte[100001]);
            out.write(Files.readAllBytes(LAUNCHER));
        }
        // With both URLs down, the run passes only by starting the jar already in place.
        start(0, DOWN, DOWN, THIS_JAVA);
        assertTrue(launcherLine().startsWith("stand-in launcher:"));
    }

    /** Runs the starter with its home in home and returns its output, once it exited as expected. */
    private String start(int exit, String site, String jre, String[] how) throws Exception {
        // Headless keeps the starter from opening windows. user.home redirects ~/.dalnetra and the
        // shortcut folders into home.
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-Drwp.site=" + site, "-Drwp.jre=" + jre));
        cmd.addAll(Arrays.asList(how));
        File out = home.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the starter did not exit");
        String text = read(out.toPath());
        // The starter's output is the failure message, so a wrong exit code shows why.
        assertEquals(exit, p.exitValue(), text);
        return text;
    }

    /** The stand-in launcher's line in starter.log; the starter does not wait for it. */
    private String launcherLine() throws Exception {
        Path log = dot("starter.log");
        // Waits up to 100 × 100 ms = 10 s for the log to end with a newline. It then reads the log
        // regardless, so a late line fails the caller's assertion.
        for (int i = 0; i < 100 && !(Files.isRegularFile(log) && read(log).endsWith("\n")); i++) Thread.sleep(100);
        return read(log);
    }

    private Path dot(String name) {
        return home.resolve(".dalnetra").resolve(name);
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void write(Path p, String s) throws IOException {
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }
}
