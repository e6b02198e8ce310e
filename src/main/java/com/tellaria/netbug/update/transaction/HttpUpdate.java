/*
 * Runs the HTTP update on its own thread and reports each stage to a MainUpdateInf. doUpdateThread
 * calls the steps in a fixed order and stops at the first failure: take the base URL, probe
 * update.ini, download the version list, collect versions listed after the current one, fetch each
 * version's updateInf.xml and sum its file sizes, then download every listed file. State passes
 * between steps through fields, urlStr from checkNetwork, versionList from isNeedUpdate and
 * totalSize from getUpdateInfo, so each later step relies on the ones before it.
 */
package com.tellaria.netbug.update.transaction;

import com.tellaria.netbug.update.MainUpdate;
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
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class HttpUpdate extends UpdateThread implements UpdateTranstion{

	private String urlStr = "";
	/**
	 * Sum of the content lengths of all files to download; set in getUpdateInfo and given to
	 * setTotalLen as the progress maximum.
	 */
	private int totalSize = 0;
	private boolean isRun = true;
	private Logger logger;

	/**
	 * Leaves mainUpdate and logger unset; the update steps use both, so an update needs the other
	 * constructor.
	 */
	public HttpUpdate(){

	}

	public HttpUpdate(MainUpdateInf mainUpdate){
      logger = Logger.getLogger(UpdateThread.class);
      this.mainUpdate = mainUpdate;
	}

	public void run() {
	    doUpdateThread();
	}

	public void startUpdate() {
	    // Thread.start works once per instance, so a second startUpdate on the same object throws
	    // IllegalThreadStateException.
	    this.start();
	}

    public void updateSuspend(){
	    this.suspend();
    }

    public void updateResume(){
	    this.resume();
    }

    public List getUpdateVersionList(){
      return this.versionList;
    }


	/**
	 * run the update steps in order, reporting the first step that fails
	 */
	private void doUpdateThread(){

		if(!checkNetwork()){
			mainUpdate.throwException("网络连接失败");
			return;
		}
		if(!connectServer()){
			mainUpdate.throwException("服务器连接失败");
			return;
		}
		if(!getVersionInfo()){
			mainUpdate.throwException("获取不到版本信息");
			return;
		}
		if(!isNeedUpdate()){
			mainUpdate.throwException("您当前的版本不需要更新",getCurVersion());
			return ;
		}
		if(!getUpdateInfo()){
		    mainUpdate.throwException("获取不到更新信息");
  		    return ;
		}

        if(!downLoadUpdatePack()){
        	mainUpdate.throwException("下载失败");
        	return ;
        }

        downloadSuccessful();

    }

    /**
     * 检查网络状态
     * @return
     */
    public boolean checkNetwork(){

      // No network test is made: this step always succeeds, and its effects are reading the base
      // URL and reporting PROCESS_CONNECT_TO_SERVER.
      urlStr = MainUpdate.serverId;
      mainUpdate.setCurrentStatus(mainUpdate.PROCESS_CONNECT_TO_SERVER);
      logger.info("Check Network >>>>OK");

      return true;
    }

    /**
     * 连接服务器
     * @return
     */
    private boolean connectServer(){
      String server_url = urlStr+"/update.ini";
      logger.info("Connect Server Network >>>>"+server_url);

      HttpURLConnection httpConn = this.getUrlConnection(server_url, 1000, 5);

      if(httpConn==null)
    	return false;
      try {
        
        // Reading the length sends the request; it is -1 when the server gives no Content-Length,
        // which fails this step.
        int len = httpConn.getContentLength();//获取文件大小
        
        if(len<0)
          return false;

        httpConn.getResponseCode();
        mainUpdate.setCurrentStatus(mainUpdate.PROCESS_GET_UPDATE_INFO);
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return false;
      }

      logger.info("Connect Server Network >>>>OK");

      return true;
    }

    /**
     * 获取服务器上得更新包的版本
     * @return
     */
    private boolean getVersionInfo(){
      String version_ini = urlStr+"/"+updateInfoName;
      String version_info = save_temp_dir+sep+updateInfoName;
      UpdateUtil.checkFileDir(save_temp_dir);

      DataOutputStream output = null;
      try {
    	HttpURLConnection httpConn = this.getUrlConnection(version_ini, 1000, 2);

        if(httpConn==null)
        	return false;
      	  
          int file_len = httpConn.getContentLength();
          InputStream fileIn = httpConn.getInputStream();
          output = new DataOutputStream(new FileOutputStream(version_info));
          
          // Copies exactly file_len bytes one at a time; a length of -1 runs no iterations and
          // leaves an empty local file.
          for(int i=0;i<file_len;i++){
            output.write(fileIn.read());
            output.flush();
          }

          output.close();
          httpConn.disconnect();
        }catch (Exception ex) {
          logger.error(ex);
          return false;
        }finally{
          // When the connection is null the method returns before output is set, so this close
          // throws NullPointerException, which is caught and logged.
          try{
            output.close();
            output = null;
          }catch(Exception ex){
            logger.error(ex);
          }
        }
      return true;
    }

    /**
     * 判断当前版本是否需要更新
     * @return
     */
    private boolean isNeedUpdate(){
      String cur_version = getCurVersion();
      mainUpdate.setCurrentVersion(cur_version); 
      boolean add_flag = false;
      String update_info = save_temp_dir+sep+updateInfoName;
      
      try {
        File file = new File(update_info);
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        
        while(br.ready()){
          String version_entry = br.readLine();
          
          if(add_flag&&!version_entry.equals("")){
        	versionList.add(version_entry);
          	mainUpdate.setNewVersion(version_entry);
          }

          if(version_entry.equals(cur_version)){
            add_flag = true;
          }

        }
        
        // A current version absent from the file, or on its last line, leaves the list empty and
        // means no update.
        if(versionList.isEmpty()){
        	return false;
        }
        
      }catch(IOException ex){
        ex.printStackTrace();
      }
      
      return true;
    }

    /**
     * 提取要更新得文件清单
     * @return
     */
    private boolean getUpdateInfo(){
    	
      int version_count = versionList.size();
      totalSize = 0;
      
      try{
        for(int i=0;i<version_count;i++){
          String ver_str = (String)versionList.get(i);
          String update_info_xml_url = urlStr+"/"+ver_str+"/updateInf.xml";
          String update_info_xml_local = save_temp_dir+sep+ver_str;
          // The local folder is named after the version string from the server; the whole step
          // fails when isInDir rejects that path.
          if(!isInDir(save_temp_dir,update_info_xml_local))
            return false;
          
          File v_local = new File(update_info_xml_local);
          // The per-version folder is made here because downloadFile opens its destination without
          // creating folders.
          if(!v_local.exists())
        	  v_local.mkdir();
          
          update_info_xml_local += sep+"updateInf.xml";
          if(!downloadFile(update_info_xml_url,update_info_xml_local))
            return false;

          // Sizes are fetched with one request per listed file before any download starts.
          totalSize+=getFilesTotal(ver_str);
        }
        
        return true;
      }catch(Exception ex){
    	  ex.printStackTrace();
    	  return false;  
      }
    }

    /**
     * 提取要下载的文件到本地
     * @return
     */
    private boolean downLoadUpdatePack(){
      // downloadFile reports one unit per byte, so the bar fills when each file's length matches
      // what was summed here.
      mainUpdate.setTotalLen(totalSize);
      mainUpdate.setCurrentStatus(mainUpdate.PROCESS_DOWNLOAD_FILE);
      
      try{
        int version_count = versionList.size();
   
        for(int i=0;i<version_count;i++){
          String ver_str = (String)versionList.get(i);
          String update_info_xml_local = save_temp_dir+sep+ver_str+sep+"updateInf.xml";
          Element root = UpdateUtil.getXmlFileRoot(update_info_xml_local);
          List item_list = root.getChildren();
          int len = item_list.size();
      
          for(int v=0;v<len;v++){
            String name = ((Element)item_list.get(v)).getName();
            // The first item that fails aborts the whole download; files already written stay in
            // the temp directory.
            if(!downLoadItem(name,ver_str,root))
              return false;
          }
        }
      }catch(Exception ex){
        ex.printStackTrace();
        return false;
      }

      return true;
    }

    /**
     * Sums the content lengths of the version's items whose trimmed name attribute is not empty,
     * e.g. items of 100 and 250 bytes give 350. An item without a name attribute makes
     * getAttributeValue return null, and the resulting exception ends getUpdateInfo with false.
     */
    private int getFilesTotal(String version_str){
      int total = 0;
      String version_temp_xml = save_temp_dir+sep+version_str+sep+"updateInf.xml";
      Element root = UpdateUtil.getXmlFileRoot(version_temp_xml);
      List item = root.getChildren();
      int len = item.size();
      Element e_temp = null;
      String name ="";
      String ver_url = urlStr+"/"+version_str;
      String file_update ="";

      for(int i=0;i<len;i++){
        e_temp = (Element)item.get(i);
        name = e_temp.getAttributeValue("name").trim();
        
        if(!name.equals("")){
          file_update = ver_url+"/"+name;
          total+=getFileLen(file_update);
        }

      }

      return total;
    }

    /**
     * Sends a request for the file and returns its content length, or 0 on any exception,
     * including a null connection.
     */
    private int getFileLen(String file_url){
      HttpURLConnection httpConn  =null ;
      
      try{
        httpConn = this.getUrlConnection(file_url, 1000, 2);
        httpConn.getInputStream();
        int len = httpConn.getContentLength();//获取文件大小
        httpConn.disconnect();
        
        return len;
      }catch(Exception ex){
        ex.printStackTrace();
        return 0;
      }

    }

    private boolean downLoadItem(String item_name,String version_str,
                                 Element root_element){
      String file ;

      try{
        // An empty path from UpdateUtil.getItem means the item has nothing to fetch, which counts
        // as success.
        file = UpdateUtil.getItem(item_name,root_element);
      
        if(file.equals(""))//不需要更新文件
          return true;
      
        String update_info_xml_url = urlStr+"/"+version_str+"/"+file;
        // Files keep their relative path under the version folder; any subfolder in that path must
        // already exist or the write fails and the item fails.
        String update_info_xml_local = save_temp_dir+sep+version_str+sep+file;
        if(!isInDir(save_temp_dir,update_info_xml_local))
          return false;
      
        if(downloadFile(update_info_xml_url,update_info_xml_local))
          return true;
      }catch(Exception ex){
    	ex.printStackTrace();
    	return false;
      }

      return false;
    }

    private boolean downloadFile(String file_url,String destination){
      InputStream is =null;
      DataOutputStream output = null;
      HttpURLConnection httpConn = null;
      
      try{
        httpConn = this.getUrlConnection(file_url, 1000, 2);
        is = httpConn.getInputStream();
        int len = httpConn.getContentLength();//获取文件大小

        output = new DataOutputStream(new FileOutputStream(destination));

        // With a known length each byte is read singly, so every byte triggers
        // setDownLoadProgress(1); with no length, readAllBytes takes the whole body and the loop
        // below does not run, so no progress is reported.
        byte[] b = len<0 ? is.readAllBytes() : new byte[len];//没有文件大小时读到结尾
        for(int i=0;i<len;i++){
          is.read(b,i,1);
          mainUpdate.setDownLoadProgress(1);
        }
        
        output.write(b);
        output.flush();
        output.close();
      
        httpConn.disconnect();
      }catch(Exception ex){
    	ex.printStackTrace();
    	return false;
      }

      return true;
    }


    /**
     * Only builds the connection object; failures from URL parsing, openConnection or an
     * interrupted sleep cause a retry. It makes retry_times + 2 tries with sleep_time ms before
     * each retry: for 2, four tries with three sleeps, then null.
     */
    private HttpURLConnection getUrlConnection(String url_,long sleep_time,int retry_times){
      boolean retry = true;
      int retryTime =0;
      HttpURLConnection httpConn = null;

      while(retry){
        try{
          if(retryTime!=0){
        	sleep(sleep_time);
            logger.info("connect server retry....."+retryTime);
          }

          URL url = new URL(url_);
          httpConn = (HttpURLConnection) url.openConnection();
          httpConn.setRequestProperty("User-Agent","JDSUpdate");
          retry = false;
          return httpConn;
        }catch(Exception ex){
          if(retryTime++>retry_times){
            retry = false;
            return null;
          }
        }
      }

      return null;
    }




    private String getCurVersion(){
      String version="";

      try{
    	// Read from the static field on MainUpdate; the empty default is returned only if that
    	// read throws.
    	version = MainUpdate.currentVersion;
    	logger.info(version);
      }
      catch(Exception ex){
        ex.printStackTrace();
        logger.error("Can't Get Version!");
        logger.error(ex.getMessage());
        
      }

      return version;
    }

}
