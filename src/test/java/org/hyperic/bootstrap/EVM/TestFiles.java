package org.hyperic.bootstrap.EVM;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers of the tests, and the server home that the config file tests share.
 */
class TestFiles {

    /**
     * The comment line mentions base.jmx.port, so it checks that only active lines take target
     * values.
     */
    static final String TEMPLATE = "# base.jmx.port=1 stays a comment\nbase.jmx.port=1099\nbio-ssl.https.port=8443\nother=1\n";
    static final String SERVER_XML = "<Server port=\"8005\"/>\n";

    static File write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A server home with both templates, and both engine targets holding the given content. */
    static File serverHome(File serverBase, String catalinaTarget) throws IOException {
        // server-5.8.0-EE is the folder name the wrapper loader copy uses under the server base.
        File home = new File(serverBase, "server-5.8.0-EE");
        write(new File(home, "conf/velocity/catalina.properties.vm"), TEMPLATE);
        write(new File(home, "conf/velocity/server.xml.vm"), SERVER_XML);
        write(new File(home, "hq-engine/hq-server/conf/catalina.properties"), catalinaTarget);
        // The target differs from SERVER_XML, so a replacement can be seen.
        write(new File(home, "hq-engine/hq-server/conf/server.xml"), "<Server/>\n");
        // lib is the boot path the hotfix checks receive.
        new File(home, "lib").mkdirs();
        return home;
    }
}
