/*
 * Thread that tries, back to back with no delay, to open a connection object for one URL, logging
 * each failure and stopping at the first success or after seven attempts.
 */
package com.tellaria.netbug.update.transaction;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class ConnectThread extends Thread{

	private boolean retry = true;

    private String urlStr;

    private int tryTime =0;

    private Logger logger = Logger.getLogger(ConnectThread.class);

    public ConnectThread(String url){
      urlStr  = url;
    }

    public void run(){
      while(retry){
        connectServer();
      }
    }

    private void connectServer(){

      // tryTime reaches 6 on the seventh call, which clears retry but still makes this last
      // attempt.
      if(tryTime++>5){
    	  retry = false;
      }
     
      try{
          URL url = new URL(urlStr);
          HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
          retry = false;
          logger.info("connect server ok");
        }catch(Exception ex){
          logger.error(ex.getMessage());
        }

    }


}
