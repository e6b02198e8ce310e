/*
 * Update transport operations: network check, start, pause and resume, local file update, and the
 * versions to apply.
 */
package com.tellaria.netbug.update.interfaces;

import java.util.List;

public interface UpdateTranstion {
	public boolean checkNetwork();
    public void startUpdate();
    public void updateSuspend();
    public void updateResume();
    public boolean updateLocalFile();
    public List getUpdateVersionList();
}
