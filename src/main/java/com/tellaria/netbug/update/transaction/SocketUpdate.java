/*
 * Downloads an application update over HTTP on its own thread. run walks a fixed chain of steps
 * against the server base in urlStr, and the first step that fails reports a code from U0001 to
 * U0006 through mainUpdate and stops. The chain saves update.ini into the temp directory and keeps
 * the versions listed after the current one in the inherited versionList. It then sizes and saves
 * each version's updateInf.xml, and downloads the Class, Jar and FileEntry archives that file
 * names into temp/<version>. Each step reads files or list entries left by the steps before it, so
 * the steps only work in this order, and status, totals and progress go to mainUpdate as they
 * happen.
 */
package com.tellaria.netbug.update.transaction;

import com.tellaria.netbug.update.UpdateUtil;
import com.tellaria.netbug.update.interfaces.MainUpdateInf;
import com.tellaria.netbug.update.interfaces.UpdateTranstion;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.List;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The subclass of UpdateThread,manages the update action to files of JDS.
 * 
 * 
 * <code>SocketUpdate</code>
 * 
 */
public class SocketUpdate extends UpdateThread implements UpdateTranstion {
	private String urlStr = "http://localhost:8080/JDSupdate";

	/**
	 * Sum of the archive sizes of all pending versions; getUpdateInfo fills it and
	 * downLoadUpdatePack hands it to mainUpdate as the progress total.
	 */
	private int totalSize = 0;

	private boolean isRun = true;

	/**
	 * Only the constructor taking MainUpdateInf sets this and mainUpdate, and every step of the
	 * chain uses both.
	 */
	private Logger logger;

	public SocketUpdate() {
	}

	public SocketUpdate(MainUpdateInf mainUpdate) {
		logger = Logger.getLogger(UpdateThread.class);
		this.mainUpdate = mainUpdate;
	}

	/**
	 * Thread body, entered through startUpdate; the whole chain runs on this thread.
	 */
	public void run() {
		doUpdateThread();
	}

	public void startUpdate() {
		this.start();
	}

	/**
	 * Maps onto Thread.suspend and Thread.resume, so the pause lands wherever the download thread
	 * happens to be.
	 */
	public void updateSuspend() {
		this.suspend();
	}

	public void updateResume() {
		this.resume();
	}

	/**
	 * Returns the live inherited list, which isNeedUpdate fills.
	 */
	public List getUpdateVersionList() {
		return versionList;
	}

	private void doUpdateThread() {
		// Step1. Check the network connection and local file.
		if (!checkNetwork()) {
			mainUpdate.throwException("U0001"); // network has not connection
			return;
		}
		 // Step2.get URL Connection and get data from the files
         if (!connectServer()) {
             mainUpdate.throwException("U0002");
             return;
         }
         // Step3.Get the version list and check whether an update is needed.
         if (!getVersionInfo()) {
             mainUpdate.throwException("U0003");
             return;
         }
         // U0004 is raised when no version follows the current one in update.ini.
         if (!isNeedUpdate()) {
             mainUpdate.throwException("U0004");
             return;
         }

         // get updateInf.xml
         if (!getUpdateInfo()) {
             mainUpdate.throwException("U0005");
             return;
         }

         // Step4. Download the update packs.
         if (!downLoadUpdatePack()) {
             mainUpdate.throwException("U0006");
             return;
         }
        
         // Step5. download successful.
         downloadSuccessful();
	}

	/*
	 * Check the network connection.
	 */
	public boolean checkNetwork() {
		// Sends no probe: it only moves the status to connecting and reports success.
		mainUpdate.setCurrentStatus(MainUpdateInf.PROCESS_CONNECT_TO_SERVER);
		logger.info("Check Network >>>>OK");
		return true;
	}

	private boolean connectServer() {
		String server_url = urlStr + "/update.ini";
		logger.info("Connect Server Network >>>>" + server_url);

		// Allows up to five retries one second apart; see getUrlConnection for how the attempts
		// are counted.
		HttpURLConnection httpConn = getUrlConnection(server_url, 1000, 5);
		if (httpConn == null)
			return false;

		try {
			// HttpURLConnection returns -1 when the server sends no length, and that counts as no
			// server.
			int len = httpConn.getContentLength();
			if (len < 0)
				return false;
			httpConn.getResponseCode();
			mainUpdate.setCurrentStatus(MainUpdateInf.PROCESS_GET_UPDATE_INFO);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		logger.info("Connect Server Network >>>>OK");

		return true;
	}

	private boolean getVersionInfo() {
		// Get the file update.ini of the remote
		String version_ini = urlStr + "/" + updateInfoName;

		// Where to save the file update.ini
		String version_info = save_temp_dir + sep + updateInfoName;

		// The temp directory must exist before update.ini can be written into it.
		UpdateUtil.checkFileDir(save_temp_dir);

		DataOutputStream output = null;

		HttpURLConnection httpConn = null;
		InputStream fileIn = null; // the remote changelog file's inputstream

		try {
			// Get Connection
			httpConn = getUrlConnection(version_ini, 1000, 2);
			if (httpConn == null)
				return false;
			int file_len = httpConn.getContentLength(); // get the update.ini's
														// file len
			// Download
			fileIn = httpConn.getInputStream();

			output = new DataOutputStream(new FileOutputStream(version_info));

			// Copies exactly file_len bytes, one read and one write per byte, flushing after each
			// write.
			for (int i = 0; i < file_len; i++) {
				output.write(fileIn.read());
				output.flush();
			}

			output.close();
			httpConn.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Collects every version listed after the current one in update.ini.
	 */
	private boolean isNeedUpdate() {
		// The current version is the line of update.ini that the search below matches against.
		String cur_version = getCurVersion();
		mainUpdate.setCurrentVersion(cur_version);

		boolean add_flag = false;
		String update_info = save_temp_dir + sep + updateInfoName;

		File file = null;
		FileReader fr = null;
		BufferedReader br = null;

		try {
			file = new File(update_info);
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String version_entry = null;
			while (br.ready()) {
				version_entry = br.readLine();

				if (add_flag) {
					versionList.add(version_entry);
					mainUpdate.setNewVersion(version_entry);
				}

				if (version_entry.equals(cur_version)) {
					add_flag = true;
				}
			}
			// Empty when no line matched the current version or when the match was the last line.
			if (versionList.isEmpty()) {
				return false;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return true;
		}

		return true;
	}

	private boolean getUpdateInfo() {
		int version_count = versionList.size();

		// Reset so that a second call does not add to an old total.
		totalSize = 0;
		try {
			for (int i = 0; i < version_count; i++) {
				// get the version of the appropriate log item
				String ver_str = (String) versionList.get(i);

				// Calculate the total of the size of the updating files
				totalSize += getFilesTotal(ver_str);

				// Each version's files live under base/<version>/ on the server and under
				// temp/<version>/ locally.
				String update_info_xml_url = urlStr + "/" + ver_str
						+ "/updateInf.xml";
				String update_info_xml_local = save_temp_dir + sep + ver_str;
				// Rejects a version string that climbs out of the temp folder: ../x gives
				// temp/../x, which normalizes outside temp.
				if (!isInDir(save_temp_dir, update_info_xml_local)) {
					return false;
				}

				File v_local = new File(update_info_xml_local);
				if (!v_local.exists()) {
					// mkdir creates a single level, which is enough because getVersionInfo already
					// created temp.
					v_local.mkdir();
				}
				update_info_xml_local = update_info_xml_local + sep
						+ "updateInf.xml";

				// Download this file
				if (!downloadFile(update_info_xml_url, update_info_xml_local)) {
					return false;
				}

			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private boolean downLoadUpdatePack() {
		// set the total length of the updating file
		mainUpdate.setTotalLen(totalSize);
		// Progress is counted in bytes, the same unit as totalSize.
		mainUpdate.setCurrentStatus(MainUpdateInf.PROCESS_DOWNLOAD_FILE);

		try {
			int version_count = versionList.size();

			// For each version the three archives are fetched in the order Class, Jar, FileEntry,
			// and the first failure stops everything.
			for (int i = 0; i < version_count; i++) {
				String ver_str = (String) versionList.get(i);
				String update_info_xml_local = save_temp_dir + sep + ver_str
						+ sep + "updateInf.xml";
				// Reads the updateInf.xml that getUpdateInfo saved for this version.
				Element root = UpdateUtil.getXmlFileRoot(update_info_xml_local);

				if (!downLoadItem("Class", ver_str, root)) {
					return false;
				}

				if (!downLoadItem("Jar", ver_str, root)) {
					return false;
				}

				if (!downLoadItem("FileEntry", ver_str, root)) {
					return false;
				}
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private void getUrlFile() throws Exception {
		URL url = new URL("jar:file:/home/duke/duke.jar!/");
		JarURLConnection jarConnection = (JarURLConnection) url
				.openConnection();
		jarConnection.getManifest();

	}

	/**
	 * get the length of updating files,include class.zip jar.zip fileEntry.zip
	 * 
	 * @return int
	 */
	private int getFilesTotal(String version_str) {
		// Each length costs one full request per archive, and a request that throws adds 0 to the
		// total.
		int total = 0;

		String ver_url = urlStr + "/" + version_str;

		// class.zip
		String file_update = ver_url + "/class.zip";
		total += getFileLen(file_update);

		// jar.zip
		String file_jar = ver_url + "/jar.zip";
		total += getFileLen(file_jar);

		// fileEntry.zip
		String file_entry = ver_url + "/fileEntry.zip";
		total += getFileLen(file_entry);

		return total;
	}

	private int getFileLen(String file_url) {
		try {
			HttpURLConnection httpConn = getUrlConnection(file_url, 1000, 2);
			// getInputStream sends the request so that the length header is known; the body is
			// never read and the connection is dropped.
			httpConn.getInputStream();
			int len = httpConn.getContentLength();

			httpConn.disconnect();

			return len;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}

	}

	private boolean downLoadItem(String item_name, String version_str,
			Element root_element) {
		try {
			// get all the name's of all zip file by the item_name
			String file = UpdateUtil.getItem(item_name, root_element);

			// An empty name from UpdateUtil.getItem is taken as nothing to fetch and counts as
			// success.
			if (file.equals(""))
				return true;

			String update_info_xml_url = urlStr + "/" + version_str + "/"
					+ file;
			String update_info_xml_local = save_temp_dir + sep + version_str
					+ sep + file;
			// File names from the XML get the same containment check as version strings, so a name
			// holding .. cannot write outside temp.
			if (!isInDir(save_temp_dir, update_info_xml_local))
				return false;

			if (downloadFile(update_info_xml_url, update_info_xml_local)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private boolean downloadFile(String file_url, String destination) {
		DataOutputStream output = null;

		InputStream is = null;

		HttpURLConnection httpConn = null;
		int len = 0;
		try {
			// If every attempt fails this is null, and the next call throws, which the catch turns
			// into false.
			httpConn = getUrlConnection(file_url, 1000, 2);

			// InputStream in from the addressed url
			is = httpConn.getInputStream();

			// get the length of these files that can be downloaded
			len = httpConn.getContentLength();

			output = new DataOutputStream(new FileOutputStream(destination));

			// With an unknown length the body is copied whole and the loop below never runs, so no
			// progress is reported. With a known length each byte adds 1 to progress.
			if (len < 0) // no length given: read to the end
				is.transferTo(output);
			for (int i = 0; i < len; i++) {
				output.write(is.read());
				output.flush();
				mainUpdate.setDownLoadProgress(1);
			}

			output.close();
			httpConn.disconnect();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private HttpURLConnection getUrlConnection(String url_, long sleep_time,
			int retry_times) {

		// Trace with retry_times 2: failures leave retryTime at 1, 2 and 3, and the fourth failure
		// sees 3 > 2 and returns null. That gives four attempts in all, each after the first
		// preceded by a sleep.
		boolean retry = true;
		int retryTime = 0;

		HttpURLConnection httpConn = null;

		while (retry) {
			try {

				if (retryTime != 0) {
					this.sleep(sleep_time);
					logger.info("connect server retry....." + retryTime);
				}

				URL url = new URL(url_);

				// openConnection only builds the connection object; the request goes out on the
				// first call that needs the response.
				httpConn = (HttpURLConnection) url.openConnection();

				httpConn.setRequestProperty("User-Agent", "JDSUpdate");

				retry = false;
				return httpConn;
			} catch (Exception ex) {
				if (retryTime++ > retry_times) {
					retry = false;
					return null;
				}
			}
		}
		return null;
	}

	private String getCurVersion() {
		String version = "";

		return version;
	}

	private void updateClass() {

	}

	private void updateJar(String class_name) {
		try {
			JarFile jar_file = new JarFile("lib/toptools_jds.jar");
			jar_file.entries();
			jar_file.getJarEntry("test.class");
			jar_file.getInputStream(jar_file.getEntry("test.class"));

			jar_file.getManifest();

		} catch (Exception ex) {
		}
	}

	/**
	 * Shows a modal error dialog with no parent window.
	 */
	private void warnUser(String message) {
		JOptionPane.showMessageDialog(null, message, "Error",
				JOptionPane.ERROR_MESSAGE);
	}
}
