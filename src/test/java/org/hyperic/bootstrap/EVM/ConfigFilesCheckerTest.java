/*
 * Checks that ConfigFilesChecker.updateConfigFiles rebuilds the engine's catalina.properties and
 * server.xml from the conf/velocity templates of a temporary server home and returns how many
 * files it replaced. One test covers a first run and a repeat, the other a home where one template
 * and one target are gone.
 */
package org.hyperic.bootstrap.EVM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFilesCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void regeneratesFromTemplatesOnceKeepingTheTargetsPort() throws Exception {
        // The target comments out the https port and sets jmx to 2000, while the template carries
        // 1099 and 8443.
        File home = TestFiles.serverHome(tmp.getRoot(), "#bio-ssl.https.port=9\nbase.jmx.port=2000\n");
        ConfigFilesChecker checker = new ConfigFilesChecker(home.getPath());

        assertEquals(2, checker.updateConfigFiles());
        // Expected: the template's lines, with jmx kept at the target's 2000 and the https line
        // written as "#global_webappSecurePort" since the target only had it commented.
        assertEquals("# base.jmx.port=1 stays a comment\nbase.jmx.port=2000\n#global_webappSecurePort\nother=1\n",
                TestFiles.read(new File(home, "hq-engine/hq-server/conf/catalina.properties")));
        assertEquals(TestFiles.SERVER_XML, TestFiles.read(new File(home, "hq-engine/hq-server/conf/server.xml")));
        // The targets now match the templates, so a second call is expected to replace nothing.
        assertEquals(0, checker.updateConfigFiles());
    }

    @Test
    public void missingTargetOrTemplateChangesNothing() throws Exception {
        File home = TestFiles.serverHome(tmp.getRoot(), "base.jmx.port=2000\n");
        // Without the catalina template and the server.xml target, neither pair can be rebuilt:
        // count 0, catalina target untouched, no server.xml made anywhere.
        new File(home, "conf/velocity/catalina.properties.vm").delete();
        new File(home, "hq-engine/hq-server/conf/server.xml").delete();

        assertEquals(0, new ConfigFilesChecker(home.getPath()).updateConfigFiles());
        assertEquals("base.jmx.port=2000\n", TestFiles.read(new File(home, "hq-engine/hq-server/conf/catalina.properties")));
        assertFalse(new File(home, "hq-engine/hq-server/conf/server.xml").exists());
        assertFalse(new File(home, "conf/velocity/server.xml").exists());
    }
}
