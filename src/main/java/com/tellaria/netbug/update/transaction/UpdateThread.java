/*
 * Holds the state shared with the downloading subclass and installs what it downloaded: the
 * pending version list, the temp/<version> folder layout, the mainUpdate callback and a map of
 * backups. updateLocalFile applies the versions in list order by reading each one's updateInf.xml
 * and unzipping each archive it names into temp/<version>/<item>. Jar and FileEntry files are then
 * copied over the installed ones, while Class entries become a batch file that runs jar -uf. Every
 * overwritten file is first copied under backup/ and recorded in robackMap, and roback copies
 * those originals back when an item fails.
 */
package com.tellaria.netbug.update.transaction;

import com.tellaria.netbug.update.UpdateUtil;
import com.tellaria.netbug.update.interfaces.MainUpdateInf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class UpdateThread extends Thread {
	protected MainUpdateInf mainUpdate;

	// some field only use here
	String sep = System
			.getProperty("file.separator");

	/* Some file path for update */
	String updateInfoName = "update.ini";

	/**
	 * Download area under the working directory; each version gets a subfolder named after its
	 * version string.
	 */
	String save_temp_dir = System.getProperty("user.dir")
			+ System.getProperty("file.separator") + "temp";

	/**
	 * Maps each original path to its backup copy; backup fills it, roback reads it, and nothing
	 * here clears it.
	 */
	protected HashMap robackMap = new HashMap();

	/**
	 * Pending version strings in the order they appear in update.ini; a subclass fills the list
	 * and it is applied front to back.
	 */
	protected List versionList = new LinkedList();

	private Logger logger = Logger.getLogger(UpdateThread.class);


	public boolean updateLocalFile() {
		mainUpdate.setCurrentStatus(MainUpdateInf.PROCESS_UPDATE_FILE);

		try {
			try {
				logger.info("Update Ok,Exit JDS System!");
			} catch (Exception ex) {
				logger.info("Update Ok,Exit JDS System Exception!");
			}

			// Applying stops at the first version that fails.
			int seq = versionList.size();

			if (seq <= 0) { // It doesn't need to be updating
				return false;
			}

			for (int i = 0; i < seq; i++) {
				String version = (String) versionList.get(i);
				if (!updateVersion(version)) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("" + ex.getMessage());
			// Also restores the backups when an exception escapes updateVersion, such as a failed
			// XML read or unzip.
			this.roback();
			return false;
		}
	}

	protected void downloadSuccessful() {
		mainUpdate.setCurrentStatus(MainUpdateInf.PROCESS_UPDATE_SUCCESS);
		mainUpdate.downloadSuccessful();

	}

	public boolean updateVersion(String version_str) throws IOException {
		String version_xml = save_temp_dir + sep + version_str + sep
				+ "updateInf.xml";

		Element root = UpdateUtil.getXmlFileRoot(version_xml);
		int file_total = 0;

		List item_list = root.getChildren();
		int len = item_list.size();

		// The progress total is the number of Jar and FileEntry elements directly under the root;
		// Class elements are not counted.
		List l1 = root.getChildren("Jar");
		if (l1 != null)
			file_total += l1.size();
		l1 = root.getChildren("FileEntry");
		if (l1 != null)
			file_total += l1.size();

		mainUpdate.setTotalLen(file_total);

		// Items run in document order, so the XML decides whether classes or files are applied
		// first.
		for (int i = 0; i < len; i++) {
			String name = ((Element) item_list.get(i)).getName();

			if (!updateItem(name, version_str, root))
				return false;
		}

		return true;
	}

	private boolean updateItem(String item_name, String version_str,
			Element root) throws IOException {
		// get all the name's of all zip file by the item_name
		String file = UpdateUtil.getItem(item_name, root);

		if (!file.equals("")) {
			String file_ = save_temp_dir + sep + version_str + sep
					+ file;

			File f = new File(file_);
			// The archive is unpacked only if it was downloaded; updateFile runs either way and
			// copies from the unpack folder.
			if (f.exists())
				this.unCompressFile(file_, save_temp_dir + sep + version_str
						+ sep + item_name);

			return updateFile(item_name, version_str, root);
		}

		return true;

	}

	private void updateClass(String version_str, Element root) throws Exception {
		try {
			Element class_item = root.getChild("Class");
			List item_list = class_item.getChildren();

			String user_dir = System.getProperty("user.dir");

			if (item_list == null) {
				return;
			}

			if (item_list.isEmpty()) {
				return;
			}

			// Create the bat file that puts the new classes into the jars
			String bat_file = save_temp_dir + sep + version_str + sep
					+ "Class" + sep + "class.bat";

			// The batch file goes into the unpacked Class folder of this version.
			FileWriter fw = new FileWriter(bat_file);
			BufferedWriter bf = new BufferedWriter(fw);

			String echo = "@echo off";
			bf.write(echo);
			bf.newLine();

			// The cd makes each class_path in the jar commands relative to the unpacked Class
			// folder.
			String cd = "cd " + save_temp_dir + sep + version_str + sep
					+ "Class";
			bf.write(cd);
			bf.newLine();

			bf.flush();

			int item_len = item_list.size();
			for (int i = 0; i < item_len; i++) {
				Element package_item = (Element) item_list.get(i);

				String jar_name = package_item.getAttributeValue("jar").trim();
				String class_path = package_item.getText().trim();

				// The jar is backed up before its command is queued, under a key relative to the
				// working directory.
				backup("lib" + sep + jar_name, "backup" + sep + "lib" + sep
						+ jar_name);

				String jar_comm = "jar -uf " + user_dir + sep + "lib" + sep
						+ jar_name + " " + class_path + "/*.*";

				bf.write(jar_comm);
				bf.newLine();
				bf.flush();
			}

			bf.close();
			fw.close();

			// The batch file is launched without waiting, so the jars may still be changing when
			// this returns.
			doJNIINVOKE(bat_file);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * update the files which in Jar or FileEntry
	 */
	private boolean updateFile(String item_name, String version_str,
			Element root) {
		try {
			if (item_name.equals("Class")) {
				// don't modify, this is the class.
				updateClass(version_str, root);

				return true;
			}

			Element class_item = root.getChild(item_name);
			List item_list = class_item.getChildren();

			String user_dir = System.getProperty("user.dir");

			if (item_list == null) {
				return true;
			}

			if (item_list.isEmpty()) {
				return true;
			}

			int item_len = item_list.size();
			for (int i = 0; i < item_len; i++) {
				Element item = (Element) item_list.get(i);

				// dir is relative to the working directory. With dir conf and text app.properties,
				// temp/<version>/FileEntry/app.properties is copied over
				// <user.dir>/conf/app.properties.
				String update_path = item.getAttributeValue("dir").trim();
				String file_name = item.getText().trim();

				String new_file = save_temp_dir + sep + version_str + sep
						+ item_name + sep + file_name;

				String old_file = user_dir + sep + update_path + sep
						+ file_name;

				backup(old_file, "backup" + sep + update_path + sep + file_name);

				// A failed copy is turned into an exception so that the catch below rolls back.
				if (!writeFile(new_file, old_file))
					throw new IOException("Can't update " + old_file);

				mainUpdate.setDownLoadProgress(1);
			}

			return true;
		} catch (Exception ex) {
			// Restores every file backed up so far, including those from earlier items and
			// versions, because robackMap is never cleared.
			this.roback();
			ex.printStackTrace();
			return false;
		}
	}

	private void backup(String source_file, String back_file) {
		try {
			// Only finished copies are recorded, so a target that did not exist yet gets no entry
			// and stays in place on rollback.
			if (writeFile(source_file, back_file))
				robackMap.put(source_file, back_file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void roback() {
		if (robackMap.isEmpty()) {
			return;
		}

		// HashMap gives no particular order, and each entry is restored on its own; a failed entry
		// is printed and skipped.
		Set set = robackMap.entrySet();
		Iterator i = set.iterator();

		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();

			String back_file = (String) entry.getValue();
			String source_file = (String) entry.getKey();

			try {
				InputStream is = new BufferedInputStream(new FileInputStream(
						back_file));
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(getRealFile(source_file)));

				int readLen = 0;
				byte[] buf = new byte[1024];
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}

				is.close();
				os.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/*
	 * Uncompress file with absolute file names
	 */
	private void unCompressFile(String file_name, String baseDir)
			throws IOException {
		try {

			ZipFile zfile = new ZipFile(file_name);
			System.out.println(zfile.getName());
			Enumeration zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				// Directory entries are skipped because getRealFileName creates the folders each
				// file needs.
				if (ze.isDirectory()) {
					System.out.println("Dir: " + ze.getName() + " skipped..");
					continue;
				}
				// Each entry name goes through getRealFileName, which refuses names that leave
				// baseDir.
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(getRealFileName(baseDir, ze
								.getName())));
				InputStream is = new BufferedInputStream(zfile
						.getInputStream(ze));
				int readLen = 0;
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}
				is.close();
				os.close();
			}
			zfile.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/*
	 * Like this File f = getRealFileName(C:\temp, aaa/bb/cc.txt); then the
	 * f represents C:\temp\aaa\bb\cc.txt
	 */
	private File getRealFileName(String baseDir, String absFileName)
			throws IOException {
		// An entry named ../x.txt normalizes outside baseDir and raises IOException before
		// anything is created.
		if (!isInDir(baseDir, baseDir + sep + absFileName))
			throw new IOException("Outside " + baseDir + ": " + absFileName);
		// Splits on / because zip entry names use forward slashes whatever the platform.
		String[] dirs = regexSplit("/", absFileName);
		File ret = new File(baseDir);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				ret = new File(ret, dirs[i]);
			}
		}
		if (!ret.exists())
			ret.mkdirs();
		ret = new File(ret, dirs[dirs.length - 1]);
		return ret;
	}

	private File getRealFile(String file) {
		// The path must contain at least one separator; otherwise lastIndexOf gives -1 and
		// substring throws.
		String file_dir = file.substring(0, file.lastIndexOf(sep));
		File ret = new File(file_dir);

		if (!ret.exists()) {
			ret.mkdirs();
		}

		return new File(file);
	}

	/*
	 * Whether file stays inside the folder dir once its ".." are resolved
	 */
	protected boolean isInDir(String dir, String file) {
		// Path.startsWith compares whole name elements, so temp2/x is not inside temp. Both paths
		// are only normalized, not made absolute, so they must be given in the same form.
		return new File(file).toPath().normalize()
				.startsWith(new File(dir).toPath().normalize());
	}

	private String[] regexSplit(String split, String abs_file_names) {
		return abs_file_names.split(split);
	}

	/**
	 * Overwrites the destination, creating its folders, and returns false if the copy throws at
	 * any point.
	 */
	private boolean writeFile(String source_file, String destination_file) {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(
					source_file));
			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					getRealFile(destination_file)));

			int readLen = 0;
			byte[] buf = new byte[1024];
			while ((readLen = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, readLen);
			}

			is.close();
			os.close();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/*
	 * Execute the bat file of Class Item in updateInf.xml
	 */
	private void doJNIINVOKE(String url) throws Exception {
		try {
			// Runs the batch file without waiting for it to finish.
			Runtime.getRuntime().exec(url);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
}
