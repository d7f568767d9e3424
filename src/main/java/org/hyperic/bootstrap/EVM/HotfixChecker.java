package org.hyperic.bootstrap.EVM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks and updates EvManagement status of SasEnvironmentHome and ServerHome
 */
public class HotfixChecker {
	static final String evmVer = "2.5";
	private static final Log log = LogFactory.getLog(HotfixChecker.class);
	/**
	 * Static flags filled in by CheckHotfix and read through the static getters; they keep their
	 * values until CheckHotfix or RemoveHotfixid changes them.
	 */
	private static boolean bhomehotfix = false;
	private static boolean bpendinghotfix = false;
	private static String evServerTarGzFile;
	private static String evServerTempDir;
	private static boolean bUnTared = false;

	private final String serverHome;

	/**
	 * Creates a checker for the given server home.
	 */
	public HotfixChecker(String serverHome) {
		this.serverHome = serverHome;
	}

	public static boolean isHomeHotfix() {
		return bhomehotfix;
	}

	public static boolean isPendingHotfix() {
		return bpendinghotfix;
	}

	/**
	 * The SAS home is the java.home prefix before the private JRE directory; if java.home has no
	 * such segment, the SAS home is empty.
	 */
	static String getSasHome() {
		String javaHome = System.getProperty("java.home");
		String sasHome = "";
		int idx = javaHome.indexOf("SASPrivateJavaRuntimeEnvironment");
		if (idx != -1) {
			try {
				File f = new File(javaHome.substring(0, idx));
				if (f.exists()) {
					sasHome = f.getCanonicalPath();
				}
			} catch (IOException ex) {
			}
		}
		return sasHome;
	}

	public static boolean CheckHotfix(String bootpath) {
		String sasHome = getSasHome();
		String serverBase = "";
		int idx;
		try {
			File f = new File(bootpath, "../..");
			if (f.exists()) {
				serverBase = f.getCanonicalPath();
			}
		} catch (IOException ex) {
		}
		// Fallback when "../.." from the boot path could not be resolved: the server base is the
		// path before the bootstrap jar's lib entry.
		if (serverBase.trim().length() == 0) {
			idx = bootpath.indexOf("lib/hqee-bootstrap-5.8.0.jar");
			if (idx != -1) {
				try {
					File f = new File(bootpath.substring(0, idx));
					if (f.exists()) {
						serverBase = f.getCanonicalPath();
					}
				} catch (IOException ex) {
				}
			}
		}
		File f = new File(sasHome, "SASEnvironmentManager/" + evmVer + "/installer/lib/jasypt-1.8.jar");
		if (f.exists()) {
			f.delete();
			log.info("    HotfixChecker, removefile: [" + f.getPath() + "]");
		}
		createConfigHotfixTool(sasHome, serverBase);
		evServerTarGzFile = sasHome + "/SASEnvironmentManager/" + evmVer + "/server-5.8.0.tar.gz";
		evServerTempDir = serverBase + "/hotfix";
		// check hotfixid in sas home
		String sashomehotfixid = getHotfixidString(sasHome + "/SASEnvironmentManager/" + evmVer + "/hotfix/hotfixid");
		// check hotfixid in sas server home
		String pendinghotfixid = getHotfixidString(serverBase + "/hotfix/hotfixid");
		// check hotfixid in current server
		String serverhotfixid = getHotfixidString(serverBase + "/server-5.8.0-EE/hq-engine/hq-server/conf/hotfixid");
		String sasplatformver = getHotfixidString(serverBase + "/conf/sasplatform.version");

		log.info("    HotfixChecker: [" + sashomehotfixid + "], [" + pendinghotfixid + "], [" + serverhotfixid + "] @ [" + sasplatformver + "]");
		// decide if sashomehotfixid is same as serverhotfixid, if not true;
		if (sashomehotfixid != null) {
			// Set whenever SAS home carries a hotfix id, even if nothing is pending.
			bhomehotfix = true;
			if (pendinghotfixid != null) {
				bpendinghotfix = true;
				// A pending id equal to the server's current id means that hotfix is already
				// applied, so nothing is pending.
				if ((serverhotfixid != null) && (pendinghotfixid.compareTo(serverhotfixid) == 0)) {
					bpendinghotfix = false;
				}
			} else if ((serverhotfixid != null) && (sashomehotfixid.compareTo(serverhotfixid) != 0)) {
				bpendinghotfix = true;
			}
		}
		// if the hqee-bootstrap jar in sas home differs from the server's, copy the hotfixid and update the wrapper loader;
		// the server has to be restarted to pick it up.
		f = new File(sasHome, "SASEnvironmentManager/" + evmVer + "/hotfix/hqee-bootstrap-5.8.0.jar");
		if (f.exists()) {
			File f2 = new File(serverBase, "server-5.8.0-EE/lib/hqee-bootstrap-5.8.0.jar");
			if (f2.exists()) {
				// Only file sizes are compared, so a jar of a different build but the same length
				// counts as unchanged.
				if (f.length() != f2.length()) {
					CopyHotfixid(sasHome, serverBase);
					HotfixLoader.updateWrapperLoader(serverBase, false);
					log.warn("    HotfixChecker, the new version hqee-bootstrap-5.8.0.jar was found, please restart EVM server to update it.");
					// Returning here skips the hq-hotfix.jar check below; true tells the caller a
					// restart is needed.
					return true;
				}
			}
		}
		// check if SAS home newer hotfix jar is there;
		f = new File(sasHome, "SASEnvironmentManager/" + evmVer + "/hotfix/hq-hotfix.jar");
		if (f.exists()) {
			File f2 = new File(serverBase, "server-5.8.0-EE/lib/hq-hotfix.jar");
			if (f2.exists()) {
				// compare length of both
				if (f.length() != f2.length()) {
					CopyHotfixid(sasHome, serverBase);
				}
			}
		}
		return false;
	}

	public static int updateConfigHotfixStatic(String bootpath) {
		// Returns -1 until the server archive has been untarred, 0 afterwards.
		if (!bUnTared)
			return -1;
		return 0;
	}

	public static int createConfigHotfixTool(String sasHome, String serverBase) {
		return 0;
	}

	public static boolean cleanTargetFolder() {
		new File(evServerTempDir, "server-5.8.0-EE");
		bUnTared = false;
		return true;
	}

	public static boolean RemoveHotfixid(String bootpath) {
		// Cleared before anything else, so the pending flag is reset even when this returns false.
		bpendinghotfix = false;
		String serverBase = "";
		try {
			File f = new File(bootpath, "../..");
			if (f.exists()) {
				serverBase = f.getCanonicalPath();
			}
		} catch (IOException ex) {
			return false;
		}
		if (serverBase.trim().length() == 0) {
			int idx = bootpath.indexOf("lib/hqee-bootstrap-5.8.0.jar");
			if (idx != -1) {
				try {
					File f = new File(bootpath.substring(0, idx));
					if (f.exists()) {
						serverBase = f.getCanonicalPath();
					}
				} catch (IOException ex) {
				}
			}
		}
		// Deleting the pending id marks the hotfix as applied; true reports that one was found.
		File fi = new File(serverBase, "hotfix/hotfixid");
		if (fi.exists()) {
			String pendinghotfixid = getHotfixidString(serverBase + "/hotfix/hotfixid");
			fi.delete();
			log.info("    HotfixChecker: [" + pendinghotfixid + "] applied.");
			return true;
		}
		log.info("    HotfixChecker finished.");
		return false;
	}

	/**
	 * Returns the first line of the file, or null when the file is missing, unreadable or starts
	 * with a blank line.
	 */
	private static String getHotfixidString(String filepath) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filepath));
			// Only the first line is read.
			String line = br.readLine();
			// A blank first line is treated the same as a missing file.
			if ((line == null) || (line.length() == 0))
				return null;
			return line;
		} catch (IOException e) {
			return null;
		} finally { // use finally cause of early return
			if (br != null)
				try {
					br.close();
				} catch (Exception e1) {
					return null;
				}
		}
	}

	/**
	 * Copies the SAS home hotfixid into the server's conf only when no id exists there yet, so an
	 * existing id is never overwritten. A failed copy removes the partial id and returns false.
	 */
	private static boolean CopyHotfixid(String sasHome, String serverBase) {
		File fi = new File(sasHome, "SASEnvironmentManager/" + evmVer + "/hotfix/hotfixid");
		if (fi.exists()) {
			File fo = new File(serverBase, "server-5.8.0-EE/hq-engine/hq-server/conf/hotfixid");
			if (!fo.exists()) {
				FileInputStream fis = null;
				FileOutputStream fos = null;
				boolean copied = false;
				try {
					fis = new FileInputStream(fi);
					fos = new FileOutputStream(fo);
					byte[] buf = new byte[2048];
					// A single read of at most 2048 bytes, enough for a one-line id file.
					int bytesRead = fis.read(buf);
					if (bytesRead > 0)
						fos.write(buf, 0, bytesRead);
					copied = true;
				} catch (IOException e) {
					log.error(e.toString());
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
				if (!copied)
					fo.delete();
				return copied;
			}
		}
		return false;
	}

	/**
	 * Runs only while the server's conf/hotfixid exists: syncs hq-hotfix.jar from SAS home when
	 * missing or a different size, loads it, then deletes the id so the work happens once per id.
	 * A failed copy returns -1 and keeps the id, so the next start tries again.
	 */
	public int updateConfigHotfix() {
		File id = new File(serverHome, "hq-engine/hq-server/conf/hotfixid");
		if (id.exists()) {
			String sasHome = getSasHome();
			File fi = new File(sasHome, "SASEnvironmentManager/" + evmVer + "/hotfix/hq-hotfix.jar");
			if (fi.exists()) {
				File fo = new File(serverHome, "lib/hq-hotfix.jar");
				boolean copy = false;
				if (fo.exists()) {
					if (fi.length() != fo.length())
						copy = true;
				} else
					copy = true;
				if (copy) {
					FileInputStream fis = null;
					FileOutputStream fos = null;
					try {
						fis = new FileInputStream(fi);
						fos = new FileOutputStream(fo);
						copyStream(fis, fos);
						log.info("    HotfixChecker, copyfile: [" + fo.getPath() + "]");
					} catch (IOException e) {
						log.error(e.toString());
						return -1;
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
			// load hotfix
			fi = new File(serverHome, "lib/hq-hotfix.jar");
			// Checked again because the copy above may have been skipped.
			if (fi.exists()) {
				String hotfixHome = new File(sasHome, "SASEnvironmentManager/" + evmVer + "/hotfix").getPath();
				HotfixLoader hfl = new HotfixLoader();
				hfl.setHotfixHome(hotfixHome);
				hfl.setServerHome(serverHome);
				hfl.loadHotfix();
			}
			log.info("    HotfixChecker, removefile: [" + id.getPath() + "]");
			// Removing the id after loading keeps the next start from loading the same hotfix
			// again.
			id.delete();
		}
		return 0;
	}

	/**
	 * Copies until end of stream; neither stream is closed here, the caller owns them.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[2048];
		int bytesRead = 0;
		while ((bytesRead = is.read(buf)) != -1) {
			os.write(buf, 0, bytesRead);
		}
	}

	private void deleteFilein(String dir, String filepath) {
		File fi = new File(dir, filepath);
		if (fi.exists()) {
			fi.delete();
			log.info("    HotfixChecker, removefile: [" + fi.getPath() + "]");
		}
	}
}
