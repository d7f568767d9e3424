/*
 * Runs EVMBootstrap.main on a temporary server home holding a pending hotfix id, then checks that
 * the config files were rebuilt from the templates and the pending id removed.
 */
package org.hyperic.bootstrap.EVM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EVMBootstrapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startRegeneratesTheConfigFilesAndMarksThePendingHotfixApplied() throws Exception {
        File serverBase = tmp.getRoot();
        // Both ports set in the target, so 2000 and 7443 are expected to replace the template's
        // 1099 and 8443.
        File home = TestFiles.serverHome(serverBase, "base.jmx.port=2000\nbio-ssl.https.port=7443\n");
        // The pending id sits in serverBase/hotfix, beside the server home; main's last step,
        // RemoveHotfixid, should delete it.
        File pending = TestFiles.write(new File(serverBase, "hotfix/hotfixid"), "HF1\n");

        EVMBootstrap.main(new String[] { home.getPath() });

        assertEquals("# base.jmx.port=1 stays a comment\nbase.jmx.port=2000\nbio-ssl.https.port=7443\nother=1\n",
                TestFiles.read(new File(home, "hq-engine/hq-server/conf/catalina.properties")));
        assertEquals(TestFiles.SERVER_XML, TestFiles.read(new File(home, "hq-engine/hq-server/conf/server.xml")));
        assertFalse(pending.exists());
    }
}
