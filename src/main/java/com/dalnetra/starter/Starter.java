/*
 * Bootstraps a desktop game: it shows an undecorated splash window, makes sure a Java 17+ runtime
 * is available, fetches and checksum-verifies the launcher jar, then starts that jar as a separate
 * process and exits. main runs the steps in a fixed order. javaToUse either reuses the running JVM
 * or downloads, verifies and unpacks a runtime under ~/.dalnetra/jre. ensureLauncher fills
 * ~/.dalnetra/starter, and desktopShortcut places an icon once. Progress goes through status(),
 * which only writes two volatile fields; a Swing timer repaints the splash about thirty times a
 * second, so status never touches Swing components. Any exception reaching main goes to fail(),
 * which shows an error dialog and exits with code 1.
 */
package com.dalnetra.starter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * DalneTraPs web launcher.
 *
 * On start it:
 *
 *   1. finds a Java 17+ runtime (your own, or one it downloads and verifies)
 *   2. downloads the real launcher (dalnetra-launcher.jar) from the website if it is missing
 *   3. starts it
 */
public final class Starter {

    /**
     * Base URL for launcher.properties and the default jar URL; the rwp.site system property
     * overrides it, and it must end with a slash because paths are appended by plain
     * concatenation.
     */
    private static final String SITE      = System.getProperty("rwp.site", "https://game-site.example/launcher/");
    /**
     * Base URL for runtime archives and their .sha256.txt checksum files, overridable through
     * rwp.jre; it is also concatenated, so the trailing slash matters.
     */
    private static final String JRE_BASE  = System.getProperty("rwp.jre", "https://github.com/adoptium/temurin21-binaries/releases/download/jdk-21.0.5%2B11/");
    /**
     * Must match the release that JRE_BASE points at, or the built file name will not exist and
     * the download fails with an HTTP error.
     */
    private static final String JRE_VERSION = "21.0.5_11";          // as it appears in the file names
    /**
     * Everything lives under ~/.dalnetra: the unpacked runtime, the launcher jar, the log, the
     * copied starter jar, the icons and the shortcut marker.
     */
    private static final File   HOME      = new File(System.getProperty("user.home"), ".dalnetra");
    private static final File   JRE_DIR   = new File(HOME, "jre");
    private static final File   STARTER_DIR = new File(HOME, "starter");
    private static final File   LAUNCHER_JAR = new File(STARTER_DIR, "dalnetra-launcher.jar");

    /**
     * Set on the event thread by showWindow, reset to null if the window cannot be built, and read
     * by the drag handler.
     */
    private static JFrame frame;

    /**
     * Order matters: the window comes up first so every later step can report status, the runtime
     * is resolved before the launcher download so an unsupported machine fails early, and the
     * shortcut is made only once a java path is known.
     */
    public static void main(String[] args) {
        try {
            showWindow();
            String java = javaToUse();
            ensureLauncher();
            desktopShortcut(java);        // a working Java exists now, so the shortcut can point at it
            status("Starting DalneTraPs...", -1);

            List<String> cmd = new ArrayList<String>();
            cmd.add(java);
            cmd.add("-jar");
            cmd.add(LAUNCHER_JAR.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The launcher runs with ~/.dalnetra as its working directory, and its stdout and
            // stderr are merged into one stream.
            pb.directory(HOME);
            pb.redirectErrorStream(true);
            // keep the launcher's output in a log file
            pb.redirectOutput(new File(HOME, "starter.log"));
            // The child is not waited for; it keeps running after System.exit below.
            pb.start();

            Thread.sleep(1500);           // give the launcher a moment to start
            System.exit(0);
        } catch (Throwable t) {
            fail(t);
        }
    }

    // ------------------------------------------------------------------ java

    /** Returns the java executable to run the launcher with. */
    private static String javaToUse() throws Exception {
        // reuse the Java that is running this (it is Java 17+)
        if (javaMajor() >= 17) {
            // java.home of a running JVM is its runtime root, so javaIn finds bin/javaw.exe,
            // bin/java.exe or bin/java directly beneath it.
            return javaIn(new File(System.getProperty("java.home")));
        }

        // do we already have a downloaded one?
        String cached = findJava(JRE_DIR);
        // A runtime unpacked on an earlier start is reused without being downloaded or checked
        // again.
        if (cached != null) return cached;

        // Both must map to a token used in the release file names; anything else stops here with a
        // message asking the user to install Java themselves.
        String os = osName(), arch = archName();
        if (os == null || arch == null) {
            throw new IOException("This computer (" + System.getProperty("os.name") + ", "
                    + System.getProperty("os.arch") + ") is not supported. "
                    + "Install Java 17 or newer and open this file again.");
        }

        boolean win = os.equals("windows");
        // For a 64-bit Linux machine this builds
        // OpenJDK21U-jre_x64_linux_hotspot_21.0.5_11.tar.gz; Windows gets the .zip variant, which
        // is unpacked in Java rather than with tar.
        String file = "OpenJDK21U-jre_" + arch + "_" + os + "_hotspot_" + JRE_VERSION
                + (win ? ".zip" : ".tar.gz");

        // The archive is saved with a .download suffix and removed after unpacking or on a
        // checksum mismatch.
        File out = new File(HOME, file + ".download");
        HOME.mkdirs();

        status("Downloading Java (first start only)...", 0);
        download(JRE_BASE + file, out, true);

        // verify before running anything out of it
        String expected = readText(JRE_BASE + file + ".sha256.txt").trim().split("\\s+")[0];
        status("Checking Java...", -1);
        // The first whitespace-separated token of the checksum file is taken as the hex digest, so
        // a digest followed by a file name yields just the digest; the comparison ignores case
        // because sha256 returns lowercase hex.
        if (!expected.equalsIgnoreCase(sha256(out))) {
            out.delete();
            throw new IOException("The Java download was damaged. Please open DalneTraPS.jar again.");
        }

        status("Unpacking Java...", -1);
        // Any earlier, partly unpacked runtime is wiped first so findJava cannot pick up a stale
        // tree.
        deleteTree(JRE_DIR);
        JRE_DIR.mkdirs();
        if (win) unzip(out, JRE_DIR); else untar(out, JRE_DIR);
        out.delete();

        String java = findJava(JRE_DIR);
        if (java == null) throw new IOException("Java could not be unpacked into " + JRE_DIR + ".");
        // On Linux and macOS the binary must carry the executable bit before ProcessBuilder can
        // start it.
        if (!win) new File(java).setExecutable(true);
        return java;
    }

    /**
     * Older runtimes report 1.8 and newer ones 17 or 21; stripping the 1. prefix gives 8 for the
     * former, and an unparsable value falls back to 8, which sends javaToUse down the download
     * path.
     */
    private static int javaMajor() {
        String v = System.getProperty("java.specification.version", "1.8");
        if (v.startsWith("1.")) v = v.substring(2);
        try { return Integer.parseInt(v.split("\\.")[0]); } catch (NumberFormatException e) { return 8; }
    }

    /**
     * Returns the token used in runtime file names, or null for any other system; matching is by
     * substring, so Windows 10 maps to windows and Mac OS X to mac.
     */
    private static String osName() {
        String o = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (o.contains("win")) return "windows";
        if (o.contains("mac") || o.contains("darwin")) return "mac";
        if (o.contains("linux")) return "linux";
        return null;
    }

    /**
     * Maps the reported CPU name to the file-name token x64 or aarch64, or returns null when
     * nothing matches.
     */
    private static String archName() {
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (a.equals("amd64") || a.equals("x86_64") || a.equals("x64")) return "x64";
        if (a.equals("aarch64") || a.equals("arm64")) return "aarch64";
        // 32-bit java on 64-bit windows still reports x86
        if ("windows".equals(osName())) {
            // PROCESSOR_ARCHITEW6432 is set only for a 32-bit process on 64-bit Windows; a missing
            // variable concatenates as the text null, which matches none of the tokens.
            String cpu = System.getenv("PROCESSOR_ARCHITEW6432") + " " + System.getenv("PROCESSOR_ARCHITECTURE");
            cpu = cpu.toUpperCase(Locale.ROOT);
            if (cpu.contains("AMD64") || cpu.contains("EM64T")) return "x64";
            if (cpu.contains("ARM64")) return "x64";   // windows/arm64 runs x64 java
        }
        return null;
    }

    /**
     * Builds the launcher path under a runtime home: on Windows javaw.exe when present, else
     * java.exe; elsewhere bin/java. The fallback paths are returned without checking that they
     * exist.
     */
    private static String javaIn(File home) {
        boolean win = "windows".equals(osName());
        File bin = new File(home, "bin");
        File exe;
        if (win) {
            exe = new File(bin, "javaw.exe");      // javaw: no console window behind ours
            if (exe.isFile()) return exe.getAbsolutePath();
            exe = new File(bin, "java.exe");
        } else {
            exe = new File(bin, "java");
        }
        return exe.getAbsolutePath();
    }

    /** Walk a downloaded tree looking for bin/java. Depth is small, so just enumerate. */
    private static String findJava(File root) {
        // Looks one level below root, and inside Contents/Home of each child, for a bin/java or
        // bin/java.exe file; the first child that has one wins, in listFiles order.
        if (!root.isDirectory()) return null;
        File[] kids = root.listFiles();
        if (kids == null) return null;
        for (File kid : kids) {
            if (!kid.isDirectory()) continue;
            File[] homes = { kid, new File(kid, "Contents/Home") };   // macOS bundle keeps the home one level down
            for (File h : homes) {
                File java = new File(h, "bin/" + ("windows".equals(osName()) ? "java.exe" : "java"));
                if (java.isFile()) return javaIn(h);
            }
        }
        return null;
    }

    // ------------------------------------------------------------ launcher

    private static void ensureLauncher() throws Exception {
        // A jar of 100000 bytes or less is treated as incomplete and fetched again. No version
        // check is made, so an existing larger jar is never updated here.
        if (LAUNCHER_JAR.isFile() && LAUNCHER_JAR.length() > 100000) return;   // already have one

        status("Downloading the DalneTraPs launcher...", 0);
        // launcher.properties may name the jar url and its sha256; the url defaults to
        // dalnetra-launcher.jar under SITE.
        Properties props = new Properties();
        InputStream in = open(SITE + "launcher.properties");
        try { props.load(in); } finally { in.close(); }

        String url    = props.getProperty("url", SITE + "dalnetra-launcher.jar").trim();
        String sha256 = props.getProperty("sha256", "").trim();

        STARTER_DIR.mkdirs();
        // Downloading to a temporary name means a failed or rejected download never replaces a
        // working jar.
        File tmp = new File(STARTER_DIR, "dalnetra-launcher.jar.download");
        download(url, tmp, true);

        // a missing checksum counts as a failed check
        if (sha256.isEmpty() || !sha256.equalsIgnoreCase(sha256(tmp))) {
            tmp.delete();
            throw new IOException("The launcher download was damaged. Please open DalneTraPS.jar again.");
        }

        // renameTo does not overwrite on every platform, so the old jar is removed first; if it
        // cannot be removed the step aborts.
        if (LAUNCHER_JAR.exists() && !LAUNCHER_JAR.delete()) {
            throw new IOException("Could not replace " + LAUNCHER_JAR + ".");
        }
        if (!tmp.renameTo(LAUNCHER_JAR)) {
            throw new IOException("Could not save " + LAUNCHER_JAR + ".");
        }
    }

    /**
     * Puts a DalneTraPs icon on the desktop while we know a working
     * Java exists to write it. Runs every start until it succeeds once. Any failure is
     * ignored: a missing shortcut must never stop the game starting.
     */
    private static final File HOME_JAR = new File(HOME, "DalneTraPS.jar");
    /**
     * Marker whose presence stops further shortcut attempts; HOME_JAR above is the copy of this
     * starter jar that the shortcut launches.
     */
    private static final File SHORTCUT_DONE = new File(HOME, "shortcut.done");

    /**
     * Takes the java path chosen by javaToUse so the shortcut starts the same runtime.
     */
    private static void desktopShortcut(String java) {
        try {
            // keep a stable copy of the jar we are running so the shortcut works after it is deleted
            File running = new File(Starter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The copy is refreshed when the running jar lies elsewhere and the stored copy is
            // missing or differs in length; running from HOME_JAR itself skips the copy.
            if (running.isFile()
                    && !running.getCanonicalFile().equals(HOME_JAR.getCanonicalFile())
                    && !(HOME_JAR.isFile() && HOME_JAR.length() == running.length())) {
                copy(running, HOME_JAR);
            }
            // With the marker present only the copy step runs; without a stored jar there is
            // nothing for a shortcut to point at.
            if (SHORTCUT_DONE.isFile() || !HOME_JAR.isFile()) return;

            String os = osName();
            // Systems other than Windows and Linux get no shortcut, yet the marker below is still
            // written, so the attempt is not repeated there.
            if ("windows".equals(os)) windowsShortcut(java);
            else if ("linux".equals(os)) linuxShortcut(java);

            new FileOutputStream(SHORTCUT_DONE).close();   // written last, only once it all worked
        } catch (Throwable t) {
            // Errors only reach standard output, and main goes on to start the launcher.
            System.out.println("no desktop shortcut: " + t);
        }
    }

    /** Windows: write a .lnk onto the Desktop via the built-in Shell object. */
    private static void windowsShortcut(String java) throws Exception {
        // The icon is copied out of the jar to a real file because the .lnk IconLocation must name
        // a path on disk, with ,0 selecting the first icon.
        File ico = new File(HOME, "dalnetra.ico");
        saveResource("/res/app.ico", ico);

        // javaw so no console window sits behind the launcher
        String javaw = java.endsWith("java.exe") ? java.substring(0, java.length() - "java.exe".length()) + "javaw.exe" : java;
        // For example .../bin/java.exe becomes .../bin/javaw.exe; a path already ending in
        // javaw.exe is left as is, and if the derived file is missing the original path is used.
        if (!new File(javaw).isFile()) javaw = java;

        // arguments are built from single-quoted strings so no escaping crosses the quotes
        String script =
            // rwp.desktop overrides the target folder; otherwise the user's Desktop
            (System.getProperty("rwp.desktop") != null
                ? "$d=" + q(System.getProperty("rwp.desktop")) + ";"
                : "$d=[Environment]::GetFolderPath('Desktop');")
            + "$s=(New-Object -ComObject WScript.Shell).CreateShortcut((Join-Path $d 'DalneTraPs.lnk'));"
            + "$s.TargetPath=" + q(javaw) + ";"
            + "$s.Arguments='-jar '+[char]34+" + q(HOME_JAR.getAbsolutePath()) + "+[char]34;"
            + "$s.WorkingDirectory=" + q(HOME.getAbsolutePath()) + ";"
            + "$s.IconLocation=" + q(ico.getAbsolutePath() + ",0") + ";"
            + "$s.Description='DalneTraPs';"
            + "$s.Save()";

        // The script goes to powershell as one -Command argument; -NoProfile keeps profile scripts
        // out and Bypass lets it run under a restrictive execution policy. In Arguments, [char]34
        // puts double quotes around the jar path so a path with spaces stays one argument.
        Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script)
                .redirectErrorStream(true).start();
        // Output is discarded; a failed script throws, so no marker is written and the next start
        // tries again.
        p.getInputStream().close();
        // waitFor blocks until powershell ends, and the exit code is the only success signal used.
        if (p.waitFor() != 0) throw new IOException("Shortcut script failed (powershell exit " + p.exitValue() + ").");
    }

    /** Windows-safe PowerShell single-quoted string. */
    private static String q(String s) {
        // Inside PowerShell single quotes a quote is written twice, so it's becomes 'it''s', and
        // nothing inside is expanded as a variable.
        return "'" + s.replace("'", "''") + "'";
    }

    /** Linux: a .desktop file, on the Desktop and in the applications menu. */
    private static void linuxShortcut(String java) throws Exception {
        // The icon is copied out of the jar because the Icon key below is given an absolute file
        // path.
        File png = new File(HOME, "dalnetra.png");
        saveResource("/res/icon.png", png);

        String desktop =
            "[Desktop Entry]\n"
          + "Type=Application\n"
          + "Name=DalneTraPs\n"
          + "Comment=DalneTraPs launcher\n"
          + "Exec=\"" + java + "\" -jar \"" + HOME_JAR.getAbsolutePath() + "\"\n"
          + "Icon=" + png.getAbsolutePath() + "\n"
          + "Terminal=false\n"
          + "Categories=Game;\n";

        // The applications folder is created if absent, but the Desktop folder is used only when
        // it already exists.
        File menu = new File(System.getProperty("user.home"), ".local/share/applications");
        menu.mkdirs();
        for (File dir : new File[] { menu, new File(System.getProperty("user.home"), "Desktop") }) {
            if (!dir.isDirectory()) continue;
            // Both copies use the file name reignwildps.desktop, so a later start overwrites each
            // entry in place.
            File f = new File(dir, "reignwildps.desktop");
            OutputStream out = new FileOutputStream(f);
            try { out.write(desktop.getBytes("UTF-8")); } finally { out.close(); }
            f.setExecutable(true);
        }
    }

    /**
     * Copies a classpath resource to a file; a missing resource throws, which aborts the shortcut
     * attempt and leaves the marker unwritten.
     */
    private static void saveResource(String path, File to) throws IOException {
        InputStream in = Starter.class.getResourceAsStream(path);
        if (in == null) throw new IOException("missing " + path);
        OutputStream out = new FileOutputStream(to);
        try { byte[] b = new byte[16384]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); }
        finally { out.close(); in.close(); }
    }

    /**
     * Creates the destination's parent folders, then streams the whole file over, replacing any
     * existing copy.
     */
    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); }
        finally { out.close(); in.close(); }
    }

    // --------------------------------------------------------------- network

    private static InputStream open(String url) throws IOException {
        // follow redirects ourselves, at most 6 hops
        for (int hops = 0; hops < 6; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand: relative Location values are resolved against the
            // current URL, and a 3xx without Location ends the loop with the same
            // too-many-redirects exception.
            c.setInstanceFollowRedirects(false);
            // 15 s to connect and 60 s between reads, so a stalled server raises an exception
            // instead of hanging the splash.
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "DalneTraPS-starter");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) break;
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // Any final status other than 200, including other 2xx codes, is an error naming the
            // URL.
            if (code != 200) throw new IOException("HTTP " + code + " for " + url);
            // The caller owns the returned stream and must close it.
            return c.getInputStream();
        }
        throw new IOException("Too many redirects for " + url);
    }

    /**
     * Streams url into dest, overwriting it; with progress on, status gets whole megabytes so far
     * while the status text stays unchanged.
     */
    private static void download(String url, File dest, boolean progress) throws IOException {
        InputStream in = open(url);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] b = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                total += n;
                // After 5,500,000 bytes, total divided by 1048576 is 5, so 5 MB shows; the value
                // stops at 99 however large the file.
                if (progress) status(null, (int) Math.min(99, total / (1024 * 1024)));   // MB so far
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Reads the whole response as UTF-8 text, each line followed by a newline.
     */
    private static String readText(String url) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(open(url), "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } finally {
            r.close();
        }
    }

    // ----------------------------------------------------------- filesystem

    private static String sha256(File f) throws Exception {
        // Hashes the file in 64 KB blocks and returns the 32-byte digest as 64 lowercase hex
        // characters, two per byte from %02x.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : md.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void unzip(File zip, File to) throws IOException {
        // The trailing separator keeps a sibling such as jre-other from passing the prefix test
        // for jre.
        String base = to.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry e;
            byte[] b = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(to, e.getName());
                // Entries whose canonical path falls outside the target folder, for example
                // through ../ segments, are skipped rather than written.
                if (!out.getCanonicalPath().startsWith(base)) continue;   // refuse zip-slip paths
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                // zin.read stops at the end of the current entry, so each file gets only its own
                // bytes.
                try { int n; while ((n = zin.read(b)) > 0) os.write(b, 0, n); }
                finally { os.close(); }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Relies on a tar command on the PATH; its merged output is not read, and only the exit code
     * decides success.
     */
    private static void untar(File tgz, File to) throws Exception {
        // unpack with the system tar
        Process p = new ProcessBuilder("tar", "-xzf", tgz.getAbsolutePath(), "-C", to.getAbsolutePath())
                .redirectErrorStream(true).start();
        if (p.waitFor() != 0) throw new IOException("Unpacking Java failed (tar exit " + p.exitValue() + ").");
    }

    /**
     * Deletes children before the folder itself, since File.delete fails on a non-empty directory;
     * failures are ignored.
     */
    private static void deleteTree(File f) {
        if (!f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // -------------------------------------------------------------- window

    // The glass panel, drawn by hand.
    private static final Color BG_TOP     = new Color(0x2b2825);
    /**
     * Palette for the hand-painted splash: vertical background gradient, border, bar track, gold
     * fill and two text greys.
     */
    private static final Color BG_BOTTOM  = new Color(0x171513);
    private static final Color BORDER     = new Color(0x5a4526);
    private static final Color TRACK      = new Color(0x0f0e0d);
    private static final Color GOLD       = new Color(0xc88b3a);
    private static final Color GOLD_LIGHT = new Color(0xf0c06a);
    private static final Color TEXT       = new Color(0xece9e3);
    private static final Color SUBTEXT    = new Color(0x9a948b);

    /**
     * statusText and progressMb are written by the main thread through status and read by
     * paintComponent on the event thread, hence volatile.
     */
    private static volatile String statusText = "Getting ready...";
    /**
     * -1 selects the shimmer; 0 or more draws a measured bar.
     */
    private static volatile int progressMb = -1;
    /**
     * Fixed start time that sets the phase of the shimmer animation.
     */
    private static final long START = System.currentTimeMillis();
    private static Splash splash;

    /** The whole window: one panel, painted directly, with no child widgets. */
    private static final class Splash extends JPanel {
        /**
         * Null if the resource is missing or unreadable, in which case no logo is drawn.
         */
        private final BufferedImage logo = image("/res/logo.png");
        /**
         * Set by the mouse-move handler while the pointer is over the close area, to brighten the
         * cross.
         */
        private boolean closeHover;

        Splash() {
            setOpaque(false);
            // Non-opaque so the rounded card's corners show the frame's transparent background.
            setPreferredSize(new Dimension(440, 300));
        }

        @Override protected void paintComponent(Graphics g0) {
            // Painting on a copy of the Graphics lets the hints and clip change freely; the copy
            // is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            int w = getWidth(), h = getHeight();
            // The half-pixel inset and one-pixel-smaller size keep the border stroke inside the
            // panel.
            RoundRectangle2D.Float card = new RoundRectangle2D.Float(.5f, .5f, w - 1, h - 1, 18, 18);

            g.setPaint(new GradientPaint(0, 0, BG_TOP, 0, h, BG_BOTTOM));
            g.fill(card);

            // faint warm glow behind the logo
            g.setPaint(new RadialGradientPaint(w / 2f, 105, 120, new float[] { 0f, 1f },
                    new Color[] { new Color(200, 60, 30, 70), new Color(200, 60, 30, 0) }));
            g.fillOval(w / 2 - 120, -15, 240, 240);

            // Scaled to 130 px wide keeping the aspect ratio; a 260 by 200 logo is drawn 100 px
            // tall.
            if (logo != null) g.drawImage(logo, (w - 130) / 2, 22, 130, 130 * logo.getHeight() / logo.getWidth(), null);

            g.setFont(new Font(Font.SERIF, Font.BOLD, 26));
            drawCentered(g, "DalneTraPs", w, 196, GOLD_LIGHT, true);

            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
            String line = statusText;
            // The MB suffix appears only above zero, so the first moments of a download show just
            // the bar.
            if (progressMb > 0) line += "   " + progressMb + " MB";
            drawCentered(g, line, w, 228, SUBTEXT, false);

            // progress bar; a moving gold shimmer while the total is unknown
            int mx = 50, by = 248, bw = w - mx * 2, bh = 10;
            g.setColor(TRACK);
            g.fillRoundRect(mx, by, bw, bh, bh, bh);
            g.setColor(new Color(0x3c3834));
            g.drawRoundRect(mx, by, bw, bh, bh, bh);

            Shape clip = g.getClip();
            g.clip(new RoundRectangle2D.Float(mx + 1, by + 1, bw - 1, bh - 1, bh - 1, bh - 1));
            if (progressMb >= 0) {                      // measured: we know how far along the download is
                // With a 440 px panel bw is 340; 22 MB fills 340*22/55 = 136 px, and 55 MB or more
                // fills the whole bar.
                int fill = (int) (bw * Math.min(1.0, progressMb / 55.0));   // full bar at 55 MB
                g.setPaint(new GradientPaint(mx, by, GOLD, mx + bw, by, GOLD_LIGHT));
                // Math.max keeps a stub one bar-height wide visible at 0 MB.
                g.fillRect(mx, by, Math.max(bh, fill), bh + 1);
            } else {                                    // unknown: shimmer
                long t = (System.currentTimeMillis() - START) % 1600;
                int seg = bw / 3;
                // Over each 1600 ms cycle x moves from one segment left of the bar start to the
                // bar end; with bw 340, seg is 113 and x runs from -63 to 390, and the clip trims
                // what falls outside the track.
                int x = mx - seg + (int) ((bw + seg) * t / 1600);
                // A cyclic gradient repeating every half segment gives the streak its soft fading
                // stripes.
                g.setPaint(new GradientPaint(x, 0, new Color(200, 139, 58, 0), x + seg / 2, 0, GOLD_LIGHT, true));
                g.fillRect(x, by, seg, bh + 1);
            }
            g.setClip(clip);

            // close button
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
            g.setColor(closeHover ? TEXT : SUBTEXT);
            // Drawn 26 px in from the top-right corner, inside the 36 px square that the mouse
            // handlers treat as the close button.
            g.drawString("\u00d7", w - 26, 26);

            g.setColor(BORDER);
            g.draw(card);
            g.dispose();
        }

        private static void drawCentered(Graphics2D g, String s, int w, int y, Color c, boolean shadow) {
            // Centres by the measured text width in the current font; the optional shadow is
            // offset one pixel right and two down.
            int x = (w - g.getFontMetrics().stringWidth(s)) / 2;
            if (shadow) { g.setColor(new Color(0, 0, 0, 160)); g.drawString(s, x + 1, y + 2); }
            g.setColor(c);
            g.drawString(s, x, y);
        }
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded, so the
     * splash still shows.
     */
    private static BufferedImage image(String path) {
        try {
            InputStream in = Starter.class.getResourceAsStream(path);
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) { return null; }
    }

    /**
     * invokeAndWait blocks main until the frame is built and visible, so the splash is on screen
     * before the first download starts.
     */
    private static void showWindow() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                frame = new JFrame("DalneTraPs");
                frame.setUndecorated(true);
                // Per-pixel transparency is not available everywhere; setBackground may then
                // throw, and an opaque dark background is used instead.
                try { frame.setBackground(new Color(0, 0, 0, 0)); }   // transparent margin
                catch (Throwable ignore) { frame.setBackground(BG_BOTTOM); }

                BufferedImage icon = image("/res/icon.png");
                if (icon != null) frame.setIconImage(icon);

                splash = new Splash();
                frame.setContentPane(splash);
                // Closing the window exits the whole starter, aborting any download in progress.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.pack();
                frame.setLocationRelativeTo(null);

                // drag anywhere; the close button sits in the panel's top-right corner
                final Point[] grab = new Point[1];
                // grab holds the press point in panel coordinates; a one-element array lets the
                // anonymous handler update it.
                MouseAdapter m = new MouseAdapter() {
                    @Override public void mousePressed(MouseEvent e) {
                        // A press in the 36 px top-right square quits at once with code 0; any
                        // other press starts a drag.
                        if (e.getX() > splash.getWidth() - 36 && e.getY() < 36) System.exit(0);
                        grab[0] = e.getPoint();
                    }
                    @Override public void mouseDragged(MouseEvent e) {
                        if (grab[0] == null) return;
                        Point loc = frame.getLocation();
                        // Moves the frame by how far the pointer moved from the press point, which
                        // keeps the grabbed spot under the pointer.
                        frame.setLocation(loc.x + e.getX() - grab[0].x, loc.y + e.getY() - grab[0].y);
                    }
                    @Override public void mouseMoved(MouseEvent e) {
                        boolean over = e.getX() > splash.getWidth() - 36 && e.getY() < 36;
                        // Repaints only when the hover state flips, not on every move.
                        if (over != splash.closeHover) { splash.closeHover = over; splash.repaint(); }
                    }
                };
                splash.addMouseListener(m);
                splash.addMouseMotionListener(m);

                frame.setVisible(true);
                // A 33 ms Swing timer, about 30 frames a second, repaints continuously; this is
                // what shows new status values and animates the shimmer.
                new Timer(33, new ActionListener() {
                    public void actionPerformed(ActionEvent e) { splash.repaint(); }
                }).start();
            }});
        } catch (Throwable t) {
            // The error dialog in fail() never takes the frame as its parent, so it is shown
            // either way.
            frame = null;   // carry on without a window
        }
    }

    /**
     * Only sets the shared fields and logs the text; a null text keeps the current line and
     * updates just the progress.
     */
    private static void status(final String text, final int mb) {
        if (text != null) { System.out.println(text); statusText = text; }
        progressMb = mb;   // -1 = indeterminate
    }

    /**
     * Prints the stack trace and shows the message, or the exception's toString when it has none,
     * in a modal dialog. It then exits with code 1, and a failure to show the dialog is ignored so
     * the exit still happens.
     */
    private static void fail(Throwable t) {
        t.printStackTrace();
        String msg = t.getMessage() == null ? t.toString() : t.getMessage();
        try {
            // No parent: a dialog owned by the see-through splash would take its translucent
            // graphics and be drawn empty.
            JOptionPane.showMessageDialog(null, msg + "\n\nCheck your internet connection and try again.",
                    "DalneTraPs", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignore) { }
        System.exit(1);
    }
}
