/*
 * Starts the external Update.exe from the working directory and arranges for JdsUpdate.exe there
 * to be deleted when the JVM exits.
 */
package com.tellaria.netbug.update;

import java.io.File;

import org.apache.log4j.Logger;

public class UpdateProc
{
  private Logger logger;

  class InvokeThread extends Thread{
    public InvokeThread()
    {
    }

    public void run(){

    }
  }
  public static boolean IS_START = false;
  private String update_com = "";
  public UpdateProc()
  {
    logger = Logger.getLogger(UpdateProc.class);
  }
  public boolean jniInvoke(){
    update_com = System.getProperty("user.dir") + System.getProperty("file.separator") + "Update.exe";
    File oldFile = new File(System.getProperty("user.dir") +
                            System.getProperty("file.separator") + "JdsUpdate.exe");
    // deleteOnExit defers removal to JVM shutdown, so the file stays in place while this process
    // runs.
    if(oldFile.exists())
      oldFile.deleteOnExit();
    try{

    Runtime.getRuntime().exec(update_com);

      logger.info("JDS Update Process Start");
    }catch(Exception ex){
      ex.printStackTrace();
    }
    // Returns true even when exec failed, because the exception is only printed.
    return true;
  }
}
