/*
 * Tests HotfixChecker against a temporary install and server base. Each test writes hotfix ids and
 * jars into install/SASEnvironmentManager/2.5/hotfix and into the server home, calls CheckHotfix,
 * updateConfigHotfix or RemoveHotfixid, and checks the files and static flags left behind. The
 * layout is rebuilt before each test and java.home restored after it.
 */
package org.hyperic.bootstrap.EVM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The hotfix flags are static and only set once a SAS home carries an id, so the flag test runs
 * first (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HotfixCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String javaHome;
    private File hotfixHome;
    private File serverBase;
    private File serverHome;
    private String bootpath;

    @Before
    public void layout() throws IOException {
        javaHome = System.getProperty("java.home");
        File install = tmp.newFolder("install");
        // java.home is JVM-wide, so restore() must reset it after each test, or later tests in the
        // same JVM would see this temporary runtime path.
        System.setProperty("java.home", new File(install, "SASPrivateJavaRuntimeEnvironment/jre").getPath());
        hotfixHome = new File(install, "SASEnvironmentManager/2.5/hotfix");
        hotfixHome.mkdirs();
        serverBase = tmp.newFolder("base");
        serverHome = TestFiles.serverHome(serverBase, "base.jmx.port=2000\n");
        // The same lib folder path that EVMBootstrap.main builds from the server home.
        bootpath = new File(serverHome, "lib").getPath();
    }

    @After
    public void restore() {
        System.setProperty("java.home", javaHome);
    }

    private static File jar(File f, String entry, String content) throws IOException {
        // Passing a Manifest makes JarOutputStream write a META-INF/MANIFEST.MF entry, which lets
        // the load test check that META-INF is not unpacked.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f), new Manifest())) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void checkSetsTheFlagsFromTheIds() throws Exception {
        assertFalse(HotfixChecker.CheckHotfix(bootpath));
        assertFalse(HotfixChecker.isHomeHotfix());
        assertFalse(HotfixChecker.isPendingHotfix());

        // The same id in the SAS hotfix folder and in the server base's pending folder is expected
        // to set both flags.
        TestFiles.write(new File(hotfixHome, "hotfixid"), "HF1\n");
        TestFiles.write(new File(serverBase, "hotfix/hotfixid"), "HF1\n");
        HotfixChecker.CheckHotfix(bootpath);
        assertTrue(HotfixChecker.isHomeHotfix());
        assertTrue(HotfixChecker.isPendingHotfix());

        // Once the engine conf holds the pending id too, the pending flag is expected to clear.
        TestFiles.write(new File(serverHome, "hq-engine/hq-server/conf/hotfixid"), "HF1\n");
        HotfixChecker.CheckHotfix(bootpath);
        assertFalse(HotfixChecker.isPendingHotfix());
    }

    @Test
    public void loadsADifferingHotfixJarIntoTheServerHome() throws Exception {
        // The SAS hotfix jar (bin/fixed.txt) differs from the server's older one (bin/old.txt),
        // and no bootstrap jar is offered.
        TestFiles.write(new File(hotfixHome, "hotfixid"), "HF2\n");
        File hotfixJar = jar(new File(hotfixHome, "hq-hotfix.jar"), "bin/fixed.txt", "fixed content");
        jar(new File(serverHome, "lib/hq-hotfix.jar"), "bin/old.txt", "old");
        File id = new File(serverHome, "hq-engine/hq-server/conf/hotfixid");

        // No restart is expected, but CheckHotfix should copy the id HF2 into the engine conf.
        assertFalse(HotfixChecker.CheckHotfix(bootpath));
        assertEquals("HF2\n", TestFiles.read(id));

        // Expected: the SAS jar copied over lib/hq-hotfix.jar, its files unpacked into the server
        // home without META-INF, and the engine conf id deleted.
        new HotfixChecker(serverHome.getPath()).updateConfigHotfix();
        assertArrayEquals(Files.readAllBytes(hotfixJar.toPath()), Files.readAllBytes(new File(serverHome, "lib/hq-hotfix.jar").toPath()));
        assertEquals("fixed content", TestFiles.read(new File(serverHome, "bin/fixed.txt")));
        assertFalse(new File(serverHome, "META-INF").exists());
        assertFalse(id.exists());
    }

    @Test
    public void removeHotfixidDeletesThePendingId() throws Exception {
        File pending = TestFiles.write(new File(serverBase, "hotfix/hotfixid"), "HF1\n");
        // True when the pending id was deleted; a second call finds nothing and returns false.
        assertTrue(HotfixChecker.RemoveHotfixid(bootpath));
        assertFalse(pending.exists());
        assertFalse(HotfixChecker.RemoveHotfixid(bootpath));
    }

    @Test
    public void replacesADifferingBootstrapJarAndAsksForARestart() throws Exception {
        // A differing bootstrap jar in the SAS hotfix folder: CheckHotfix should copy it over the
        // server's jar, write the id HF3 and ask for a restart; once the jars match, a second
        // check returns false.
        TestFiles.write(new File(hotfixHome, "hotfixid"), "HF3\n");
        TestFiles.write(new File(hotfixHome, "hqee-bootstrap-5.8.0.jar"), "new bootstrap jar");
        File serverJar = TestFiles.write(new File(serverHome, "lib/hqee-bootstrap-5.8.0.jar"), "old jar");

        assertTrue(HotfixChecker.CheckHotfix(bootpath));
        assertEquals("new bootstrap jar", TestFiles.read(serverJar));
        assertEquals("HF3\n", TestFiles.read(new File(serverHome, "hq-engine/hq-server/conf/hotfixid")));
        assertFalse(HotfixChecker.CheckHotfix(bootpath));
    }
}
