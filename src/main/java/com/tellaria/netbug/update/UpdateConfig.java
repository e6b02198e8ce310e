/*
 * Holds the transport type and HTTP server address for an update. MainUpdate creates it empty and
 * fills it through the setters, and the type defaults to HTTP.
 */
package com.tellaria.netbug.update;

import com.tellaria.netbug.update.interfaces.MainUpdateInf;
import com.tellaria.netbug.update.interfaces.UpdateConfigInf;

import java.util.List;

public class UpdateConfig implements UpdateConfigInf
{
  private String netType = MainUpdateInf.NET_TYPE_HTTP;
  private String httpServerId;
  private String socketServerId;
  private String socketServerPort;

  public UpdateConfig(List config_list)
  {
    // The type comes from index 0 and the server address from index 3, so the list needs at least
    // four String entries; indexes 1 and 2 are ignored.
    netType = (String) config_list.get(0);
    httpServerId = (String) config_list.get(3);
  }

  public UpdateConfig()
  {
  }

  private void readConfig()throws Exception{
  }

  private void initDefault(){
    netType = "0";
    httpServerId = "http://www.update-server.example";
    socketServerId = "";
    socketServerPort = "";
  }
  public void setNetType(String tp){
    netType = tp;
  }
  public String getNetType(){
    return netType;
  }
  public void setHttpServerId(String sv){
    httpServerId = sv;
  }
  public String getHttpServerId(){
    return httpServerId;
  }
  public String getSocketServerId(){
    return socketServerId;
  }
  public String getSocketServerPort(){
    return socketServerPort;
  }
}
