package org.hyperic.bootstrap.EVM;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the start-up checks of a server home: the hotfix check, then, unless it asks for a
 * restart, the hotfix update, the config files and the pending hotfix id.
 */
public class EVMBootstrap {
	private static final Log log = LogFactory.getLog(EVMBootstrap.class);

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java -jar hqee-bootstrap-5.8.0.jar SERVER_HOME");
			System.exit(1);
		}
		String serverHome = args[0];
		// The boot path is the folder of the bootstrap jar, so that its ../.. is the server base.
		String bootpath = new File(serverHome, "lib").getPath();
		// A true result skips the remaining steps, and RemoveHotfixid with them, so the pending id
		// stays until a start that needs no restart.
		if (HotfixChecker.CheckHotfix(bootpath)) {
			log.warn("    EVMBootstrap, restart needed: the checks stop here.");
			return;
		}
		new HotfixChecker(serverHome).updateConfigHotfix();
		int count = new ConfigFilesChecker(serverHome).updateConfigFiles();
		log.info("    EVMBootstrap, config files replaced: [" + count + "]");
		// This runs last, so the pending id under the server base is dropped only after the config
		// steps above have returned.
		HotfixChecker.RemoveHotfixid(bootpath);
	}
}
