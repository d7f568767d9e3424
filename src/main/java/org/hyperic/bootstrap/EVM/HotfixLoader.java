package org.hyperic.bootstrap.EVM;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads a hotfix jar into a server home, and puts a new bootstrap jar where the service wrapper
 * loads it from.
 */
public class HotfixLoader {
	private static final Log log = LogFactory.getLog(HotfixLoader.class);

	private String hotfixHome;
	private String serverHome;

	public void setHotfixHome(String hotfixHome) {
		this.hotfixHome = hotfixHome;
	}

	public void setServerHome(String serverHome) {
		this.serverHome = serverHome;
	}

	/**
	 * Writes each file of serverHome/lib/hq-hotfix.jar, META-INF/ aside, to its path under the
	 * server home, replacing what stands there.
	 */
	public void loadHotfix() {
		// The jar is read from the server home's lib folder; hotfixHome only shows up in the log
		// line.
		File jar = new File(serverHome, "lib/hq-hotfix.jar");
		log.info("    HotfixLoader, loadhotfix: [" + jar.getPath() + "] from [" + hotfixHome + "]");
		try (JarFile jf = new JarFile(jar)) {
			for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
				JarEntry entry = en.nextElement();
				// The manifest that every jar written with a Manifest carries would otherwise land
				// as META-INF/MANIFEST.MF in the server home.
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
					continue;
				// Entry names are paths relative to the server home, e.g. "bin/fixed.txt" becomes
				// serverHome/bin/fixed.txt.
				File fo = new File(serverHome, entry.getName());
				// A jar need not hold directory entries, so each file's parent is created here.
				fo.getParentFile().mkdirs();
				try (InputStream is = jf.getInputStream(entry)) {
					Files.copy(is, fo.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				log.info("    HotfixLoader, copyfile: [" + fo.getPath() + "]");
			}
		} catch (IOException e) {
			log.error(e.toString());
		}
	}

	/**
	 * Replaces serverBase/server-5.8.0-EE/lib/hqee-bootstrap-5.8.0.jar with the SAS home hotfix's
	 * one. The file is replaced rather than written into, as the running JVM holds the old one
	 * open. The flag is false at the only call and changes nothing.
	 */
	public static void updateWrapperLoader(String serverBase, boolean flag) {
		File fi = new File(HotfixChecker.getSasHome(), "SASEnvironmentManager/" + HotfixChecker.evmVer + "/hotfix/hqee-bootstrap-5.8.0.jar");
		File fo = new File(serverBase, "server-5.8.0-EE/lib/hqee-bootstrap-5.8.0.jar");
		try {
			Files.copy(fi.toPath(), fo.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log.info("    HotfixLoader, copyfile: [" + fo.getPath() + "]");
		} catch (IOException e) {
			log.error(e.toString());
		}
	}
}
