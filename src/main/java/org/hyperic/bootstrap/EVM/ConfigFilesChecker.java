package org.hyperic.bootstrap.EVM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Regenerates engine config files from the velocity templates under serverHome/conf/velocity, then
 * copies each generated file over its engine target. A file is only touched when its template and
 * target both exist.
 */
public class ConfigFilesChecker {

    private static final Log log = LogFactory.getLog(ConfigFilesChecker.class);

    private static final boolean IS_OS_WINDOWS;
    static {
        // If os.name is missing or unreadable, the OS counts as not Windows, so the .sh variants
        // are the ones considered.
        String osname;
        try {
            osname = System.getProperty("os.name");
        } catch (SecurityException ex){
            osname = null;
        }
        IS_OS_WINDOWS = osname!=null && osname.startsWith("Windows");
    }
    
    private final String serverHome;

    public ConfigFilesChecker(String serverHome) {
        this.serverHome = serverHome;
    }
    
    /**
     * Each step returns 0 or 1. Only catalina.properties and server.xml can return 1, so the total
     * is 0, 1 or 2.
     */
    public int updateConfigFiles() {
        int count = 0;
        count+=update_catalina_properties_vm();
        count+=update_Footer_Admin_jsp_vm();
        count+=update_footer_plugin_jsp_vm();
        count+=update_Footer_jsp_vm();
        count+=update_hq_server_nowrapper_sh_vm();
        count+=update_hq_server_bat_vm();
        count+=update_hq_server_sh_vm();
        count+=update_hqapi_bat_vm();
        count+=update_hqapi_sh_vm();
        count+=update_security_web_context_xml_vm();
        count+=update_server_xml_vm();
        count+=update_vfabrchyperc_appxml_vm();
        count+=update_web_xml_vm();
        count+=update_wrapper_conf_vm();
        return count;
    }

    private int update_catalina_properties_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/catalina.properties.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/catalina.properties");
        File fo = new File(serverHome,"hq-engine/hq-server/conf/catalina.properties");
        if (!fo.exists()) return 0;
        // A generated file with the same length as the target counts as already in place. A change
        // that keeps the length equal is not picked up.
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // Scan the original file, to find the values to override the template values
        boolean scanexception=false;
        // These defaults start with '#'. If the target has no matching setting, the generated file
        // gets this commented placeholder in place of the template line, e.g.
        // "#global_baseJmxPort".
        String global_baseJmxPort = "#global_baseJmxPort";
        String global_webappSecurePort = "#global_webappSecurePort";
        // Scan the original file looking for the override values.
        // This is scanning for simple values that can be in a variable.
        Scanner sc = null;
        try {
            sc = new Scanner(fo);
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                // Commented-out settings in the target are ignored. If a key appears twice, the
                // last line wins.
                if (line.startsWith("#")) continue;
                // indexOf matches the key anywhere in the line, not just at its start.
                if (line.indexOf("base.jmx.port=")!=-1) global_baseJmxPort = line;
                else if (line.indexOf("bio-ssl.https.port=")!=-1) global_webappSecurePort = line;
            }
        } catch (IOException e) {
            scanexception=true;
        } finally {
            if (sc!=null) sc.close();
        }
        // Didn't see the original file? Skip writing the velocity file
        if (scanexception) return 0;

        // Process the template, switching variables for real values.
        BufferedReader inputStream = null;
        PrintWriter outputStream = null;
        // Use reader/writer as the file is text content, not binary content.
        try {
            inputStream = new BufferedReader(new FileReader(fvm));
            // FileWriter truncates any earlier generated file.
            outputStream = new PrintWriter(new FileWriter(fi));
            String templateLine;
            while ((templateLine = inputStream.readLine()) != null) {
                // Template comments pass through unchanged even if they contain a key.
                if (templateLine.startsWith("#")) {
                    outputStream.println(templateLine);
                    continue;
                }
                // The whole template line is replaced by the whole target line, so the target's
                // existing value survives the regeneration.
                if (templateLine.indexOf("base.jmx.port=")!=-1) outputStream.println(global_baseJmxPort);
                else if (templateLine.indexOf("bio-ssl.https.port=")!=-1) outputStream.println(global_webappSecurePort);
                else outputStream.println(templateLine);
            }
            // PrintWriter keeps write errors to itself; checkError flushes and reports them.
            if (outputStream.checkError()) scanexception=true;
        } catch (IOException e) {
            scanexception=true;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        // A read or write failure here skips the copy, so the target keeps its current content.
        if (scanexception) return 0;
        // All is well, copy the config-file into place.
        return copyConfigFile("conf/velocity/catalina.properties", "hq-engine/hq-server/conf/catalina.properties");
    }

    private int update_Footer_Admin_jsp_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/Footer_Admin.jsp.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/Footer_Admin.jsp");
        File fo = new File(serverHome,"hq-engine/hq-server/webapps/ROOT/sas/Footer.jsp");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_footer_plugin_jsp_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/footer_plugin.jsp.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/footer_plugin.jsp");
        File fo = new File(serverHome,"hq-engine/hq-server/webapps/ROOT/WEB-INF/jsp/layout/footer.jsp");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_Footer_jsp_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/Footer.jsp.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/Footer.jsp");
        File fo = new File(serverHome,"hq-engine/hq-server/webapps/ROOT/common/Footer.jsp");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_hq_server_nowrapper_sh_vm() {
        if (IS_OS_WINDOWS) return 0;
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/hq-server-nowrapper.sh.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/hq-server-nowrapper.sh");
        File fo = new File(serverHome,"bin/hq-server-nowrapper.sh");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_hq_server_bat_vm() {
        if (!IS_OS_WINDOWS) return 0;
            // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/hq-server.bat.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/hq-server.bat");
        File fo = new File(serverHome,"bin/hq-server.bat");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_hq_server_sh_vm() {
        if (IS_OS_WINDOWS) return 0;
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/hq-server.sh.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/hq-server.sh");
        File fo = new File(serverHome,"bin/hq-server.sh");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_hqapi_bat_vm() {
        if (!IS_OS_WINDOWS) return 0;
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/hqapi.bat.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/hqapi.bat");
        File fo = new File(serverHome,"hqapi1-client-6.0.2/bin/hqapi.bat");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_hqapi_sh_vm() {
        if (IS_OS_WINDOWS) return 0;
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/hqapi.sh.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/hqapi.sh");
        File fo = new File(serverHome,"hqapi1-client-6.0.2/bin/hqapi.sh");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_security_web_context_xml_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/security-web-context.xml.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/security-web-context.xml");
        File fo = new File(serverHome,"hq-engine/hq-server/webapps/ROOT/WEB-INF/spring/security-web-context.xml");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_server_xml_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/server.xml.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/server.xml");
        File fo = new File(serverHome,"hq-engine/hq-server/conf/server.xml");
        if (!fo.exists()) return 0;
        // Same length check as catalina.properties.
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // Copy the template line by line into the generated file.
        boolean scanexception=false;
        BufferedReader inputStream = null;
        PrintWriter outputStream = null;
        // Use reader/writer as the file is text content, not binary content.
        try {
            inputStream = new BufferedReader(new FileReader(fvm));
            outputStream = new PrintWriter(new FileWriter(fi));
            String templateLine;
            while ((templateLine = inputStream.readLine()) != null) {
                // The server.xml template is copied verbatim, with no substitution.
                outputStream.println(templateLine);
            }
            if (outputStream.checkError()) scanexception=true;
        } catch (IOException e) {
            scanexception=true;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        if (scanexception) return 0;
        // All is well, copy the config-file into place.
        return copyConfigFile("conf/velocity/server.xml", "hq-engine/hq-server/conf/server.xml");
    }

    private int update_vfabrchyperc_appxml_vm() {
        // Nothing is generated for this file.
        return 0;
    }


    private int update_web_xml_vm() {
        // Does the source file exist?
        File fvm = new File(serverHome,"conf/velocity/web.xml.vm");
        if (!fvm.exists()) return 0;
        File fi = new File(serverHome,"conf/velocity/web.xml");
        File fo = new File(serverHome,"hq-engine/hq-server/webapps/ROOT/WEB-INF/web.xml");
        if (!fo.exists()) return 0;
        if (fi.exists() && fi.length()==fo.length()) return 0;
        // TODO: template this file
        return 0;
    }

    private int update_wrapper_conf_vm() {
        // Nothing is generated for this file.
        return 0;
    }

    /**
     * Returns 1 when the generated file was copied, 0 when it is missing or the copy throws. Paths
     * are relative to serverHome.
     */
    private int copyConfigFile(String infile, String outfile) {
        File fi = new File(serverHome,infile);
        if (fi.exists()) {
            File fo = new File(serverHome,outfile);
            InputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(fi);
                // FileOutputStream overwrites the target in place.
                fos = new FileOutputStream(fo);
                copyStream(fis,fos);
                log.info("    copyConfigFile to: ["+fo.getPath()+"]");
                return 1;
            } catch (IOException ioe) {
                log.error(ioe.toString());
                return 0;
            } finally {
                // Close failures are ignored so that the other stream still gets closed.
                if (fis != null) try{fis.close();}catch(IOException e){}
                if (fos != null) try{fos.close();}catch(IOException e){}
            }
        } else {
            return 0;
        }
    }

    private void copyStream(InputStream is, OutputStream os) throws IOException {
        // The copy runs in 2048-byte chunks until read returns -1. Only bytesRead bytes of each
        // chunk are written, so a short final read (e.g. 500 bytes) is not padded.
        byte[] buf = new byte[2048];
        int bytesRead = 0;
        while (true) {
            bytesRead = is.read(buf);
            if (bytesRead == -1) break;
            os.write(buf, 0, bytesRead);
        }
    }
}
