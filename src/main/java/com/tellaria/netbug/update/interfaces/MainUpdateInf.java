/*
 * Callback contract the update thread reports to: stage codes 0 to 4 for setCurrentStatus, total
 * and added download byte counts, current and new version strings, errors with optional extra text
 * and a success notice, plus getters for the server address, the version list and the update
 * configuration.
 */
package com.tellaria.netbug.update.interfaces;

import java.util.List;

public interface MainUpdateInf {
	
	//	安装进度定义
	public static int PROCESS_CONNECT_TO_SERVER = 0;
	public static int PROCESS_GET_UPDATE_INFO = 1;
	public static int PROCESS_DOWNLOAD_FILE = 2;
	public static int PROCESS_UPDATE_FILE =3;
	public static int PROCESS_UPDATE_SUCCESS =4;
	
	public static String NET_TYPE_HTTP = "1";
	public static String NET_TYPE_SOCKET = "2";
	
	public void setCurrentStatus(int percent);
    public void throwException(String err_str);
    public void throwException(String err_str,String add_str);
    public void setTotalLen(int max);
    public void setDownLoadProgress(int down_len);
    public void setCurrentVersion(String version);
    public void setNewVersion(String version);
    public String getNewVersion();
    public void downloadSuccessful();
    public String getServerId();
    public String getServerPort();
    public List getUpdateVersionList();
    public UpdateConfigInf getUpdateConfig();
    
}
