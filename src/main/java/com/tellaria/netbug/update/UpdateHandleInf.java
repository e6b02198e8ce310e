/*
 * Declares an RMI remote interface for asking the running program for its version, the newest
 * version and the version list, and for closing it. Every method throws RemoteException, so
 * callers must handle transport failures.
 */
package com.tellaria.netbug.update;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface UpdateHandleInf extends Remote
{
  public String getJdsVersion()throws RemoteException;
  public String getNewVersion()throws RemoteException;
  public List getUpdateVersionList()throws RemoteException;
  public void closeJds()throws RemoteException;
}
