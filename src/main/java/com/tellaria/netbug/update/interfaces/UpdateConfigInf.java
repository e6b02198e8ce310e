/*
 * Holds the update network settings: transport type, HTTP server address, and socket server
 * address and port.
 */
package com.tellaria.netbug.update.interfaces;

public interface UpdateConfigInf {
	
	public void setNetType(String net_type);
	public void setHttpServerId(String server_id);
	
	public String getNetType();
	public String getHttpServerId();
	public String getSocketServerId();
	public String getSocketServerPort();
}
