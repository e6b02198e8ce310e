/*
 * Runs a modal Swing dialog that drives an HTTP-based self-update. The constructor reads
 * config/config.properties, builds four status boxes and a progress bar, then starts an HttpUpdate
 * transaction that is handed this dialog, all before showing the dialog. The public MainUpdateInf
 * methods update the view: they move the status boxes forward, fill the progress bar and, on
 * success, apply the files and launch the program executable. Error reports and a confirmed window
 * close both end in dispose(), which releases the blocking show() so main can exit. The server
 * address and current version sit in static fields shared by all instances.
 */
package com.tellaria.netbug.update;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;
import com.tellaria.netbug.update.interfaces.MainUpdateInf;
import com.tellaria.netbug.update.interfaces.UpdateConfigInf;
import com.tellaria.netbug.update.interfaces.UpdateTranstion;
import com.tellaria.netbug.update.swing.ColumnLayout;
import com.tellaria.netbug.update.swing.StatusBox;
import com.tellaria.netbug.update.swing.UpdateProgressBar;
import com.tellaria.netbug.update.transaction.HttpUpdate;
import com.tellaria.netbug.util.Context;
import com.tellaria.netbug.util.PropertiesReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MainUpdate extends JDialog implements MainUpdateInf
{
  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  private UpdateTranstion updateTrantion;
  /**
   * Running sum of the lengths passed to setDownLoadProgress. setTotalLen resets it to zero, so
   * each new download must begin with setTotalLen.
   */
  private int total_down_len = 0;
  private int haveDown = 0;
  /**
   * Static, so startUpdate (from the version property) and setCurrentVersion on any instance
   * overwrite the same value.
   */
  public static String currentVersion;
  private String newVersion = "";
  private UpdateConfigInf updateConfig;
  private Logger logger;
  public MainUpdate(JFrame frame, String title, boolean modal)
  {
    // Order matters here. The components must exist before pack and sizing. startUpdate runs
    // before show() because the dialog is modal, and show() does not return until dispose(). Any
    // exception is only printed, and the steps after it, including show(), are skipped.
    super(frame, title, true);
    PropertiesReader.init("config/config.properties");
    logger = Logger.getLogger(MainUpdate.class);
    try {
      initLog();
      jbInit();
      addCloseAction();
      pack();
      setSize(500, 200);
      setLocationRelativeTo(null);
      startUpdate();
      show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public MainUpdate()
  {
    this(null,"", true);
  }
  private void startUpdate()throws Exception{
    // The wait cursor stays until throwException restores the default one.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    PropertiesReader.init("config/config.properties");
    String net_type = NET_TYPE_HTTP;
    // Kept in the static serverId field, which getServerId returns.
    serverId = PropertiesReader.getProperty("updateurl");

    currentVersion = PropertiesReader.getProperty("version");
    updateConfig = new UpdateConfig();
    updateConfig.setNetType(net_type);
    updateConfig.setHttpServerId(serverId);
    if (net_type.equals(NET_TYPE_HTTP)) {
      // The transaction receives this dialog as its MainUpdateInf, so it can call the status and
      // progress methods below.
      updateTrantion = new HttpUpdate(this);

      updateTrantion.startUpdate();
    }
    else {
      JOptionPane.showMessageDialog(this, "E_Update_Init_Faild", "Error", JOptionPane.ERROR_MESSAGE);

      dispose();
    }
  }
  /**
   * Each stage greys the box of the earlier stage and enables its own. Example with currentVersion
   * 1.0 and newVersion 1.1: PROCESS_DOWNLOAD_FILE sets the text to "DownLoad_File  [1.0]To[1.1]".
   * Values outside the five cases change nothing.
   */
  public void setCurrentStatus(int current){
    switch (current) {
      case PROCESS_CONNECT_TO_SERVER:
        txtCheckNetwork.setBackground(Color.decode("#9A9A9A"));
        txtConnectServer.setEnabled(true);
        txtConnectServer.setBackground(Color.decode("#9A9A9A"));
        txtConnectServer.repaint();
        break;
      case PROCESS_GET_UPDATE_INFO:
        // Appends to the current text rather than replacing it, so a second call adds the version
        // again.
        txtGetUpdateInfo.setText(txtGetUpdateInfo.getText()+"  " + this.newVersion);
        txtGetUpdateInfo.setEnabled(true);
        txtGetUpdateInfo.setBackground(Color.decode("#9A9A9A"));
        txtGetUpdateInfo.repaint();
        break;
      case PROCESS_DOWNLOAD_FILE:
        txtStartUpdate.setEnabled(true);
        txtStartUpdate.setText("DownLoad_File " + " [" + this.currentVersion + "]" + "To" + "[" + this.newVersion + "]");

        txtStartUpdate.repaint();
        break;
      case PROCESS_UPDATE_FILE:
        txtStartUpdate.setText("Update_File " + " [" + this.currentVersion + "]" + "To" + "[" + this.newVersion + "]");
        txtStartUpdate.repaint();
        break;
      case PROCESS_UPDATE_SUCCESS:
        txtStartUpdate.setText("Update_Success " + " [" + this.currentVersion + "]" + "To" + "[" + this.newVersion + "]");
        txtStartUpdate.setBackground(Color.decode("#9A9A9A"));
        txtStartUpdate.repaint();
    }
  }
  public void setCurrentVersion(String version){
    this.currentVersion = version;
  }
  public String getNewVersion(){
    return newVersion;
  }
public void setNewVersion(String version){
  this.newVersion = version;
}
public String getServerId(){
  return serverId;
}
public String getServerPort(){
  return serverPort;
}
/**
 * Resets the counter together with the bar's range. For example, setTotalLen(1000) followed by
 * chunks of 400 and 600 shows 400 and then 1000.
 */
public void setTotalLen(int total_len){
  this.total_down_len = total_len;
  haveDown = 0;
  this.progressBar.setTotalLen(total_len);
  progressBar.setValue(0);
  progressBar.repaint();
}

public void setDownLoadProgress(int len){
  haveDown += len;
  progressBar.setValue(haveDown);
  progressBar.repaint();
}

/**
 * Applies the downloaded files through the transaction, launches the executable from the working
 * directory, then disposes, which lets main reach System.exit. A failed launch is only printed,
 * and the dialog still closes.
 */
public void downloadSuccessful(){
  this.updateTrantion.updateLocalFile();

  String jds_url = System.getProperty("user.dir") +
                   System.getProperty("file.separator") + "diyiminglu.exe";
  try {
    Runtime.getRuntime().exec(jds_url);
  } catch (Exception ex) {
    ex.printStackTrace();
  }
  dispose();
}

public List getUpdateVersionList(){
  return this.updateTrantion.getUpdateVersionList();
}

private void deleteTempFile(){
  String user_dir = System.getProperty("user.dir") +
                    System.getProperty("file.separator");
  File backup_file = new File(user_dir + "backup");
  backup_file.delete();
  File temp_file = new File(user_dir + "temp");
  temp_file.delete();
}

public UpdateConfigInf getUpdateConfig(){
  return this.updateConfig;
}

private void restartJds(){
  String jds_url = System.getProperty("user.dir") +
                   System.getProperty("file.separator") + "TopToolsJDS.exe";
  try {
    Runtime.getRuntime().exec(jds_url);
  } catch (Exception ex) {
    ex.printStackTrace();
  }
}

/**
 * Restores the cursor set in startUpdate, shows err_code as both the title and the message, then
 * disposes, which ends the update.
 */
public void throwException(String err_code){

  setCursor(Cursor.getDefaultCursor());
  JOptionPane.showMessageDialog(this, err_code, err_code, JOptionPane.ERROR_MESSAGE);

  dispose();
}

public void throwException(String err_code, String cur_version){
  setCursor(Cursor.getDefaultCursor());
  // Same as the single-argument form, except that the version is appended to the message text.
  JOptionPane.showMessageDialog(this, err_code + " " + cur_version, err_code, JOptionPane.ERROR_MESSAGE);

  dispose();
}

/**
 * Pauses the transaction while the confirmation is open. OK disposes without resuming, and any
 * other answer resumes the transaction.
 */
private void doClose(){
  updateTrantion.updateSuspend();
  int i = JOptionPane.showConfirmDialog(this, "是否要取消更新？", "",
                                        JOptionPane.OK_CANCEL_OPTION);
  if (i == JOptionPane.OK_OPTION) {
    dispose();
    return;
  }
  updateTrantion.updateResume();
}

private void addRemoteUrl(){
}

private void addCloseAction(){
  // DO_NOTHING_ON_CLOSE keeps the window open until doClose decides, so the close button cannot
  // skip the confirmation.
  setDefaultCloseOperation(MainUpdate.DO_NOTHING_ON_CLOSE);
  addWindowListener(new WindowAdapter() {
    public void windowClosing(WindowEvent we) {
      doClose();
    }
  }

  );
}
/**
 * Makes sure a logger directory exists under the working directory, deleting a plain file of that
 * name first, then hands log4j an empty property set.
 */
private void initLog(){
  Properties properties = new Properties();
  File file = new File("logger");
  if (!file.isDirectory()) {
    if (file.isFile()) {
      file.delete();
    }
    file.mkdir();
  }
  PropertyConfigurator.configure(properties);

}
  private void jbInit() throws Exception {
        this.setTitle( "在线升级" );
        this.setIconImage( Toolkit.getDefaultToolkit().createImage( Context.titleIco ) );
    panel1.setLayout(borderLayout1);
    panel1.setBorder(BorderFactory.createTitledBorder("更新程序"));
    this.getContentPane().add(panel1);
    buildPanel();
    // Set after the components are added. updateComponentTreeUI restyles the components already
    // built, which would otherwise keep the previous look.
    setLookAndFeel();
  }
private void setLookAndFeel() throws Exception {
  LookAndFeel laf = new WindowsLookAndFeel();
  UIManager.setLookAndFeel(laf);
  SwingUtilities.updateComponentTreeUI(this);
}
private void buildPanel() {
  JPanel panel = new JPanel(new BorderLayout());
  JPanel panel2 = new JPanel(new ColumnLayout());
  // Only the first box starts enabled; setCurrentStatus enables the others as their stages are
  // reached.
  txtCheckNetwork.setEnabled(true);
  panel2.add(txtCheckNetwork);
  panel2.add(txtConnectServer);
  panel2.add(txtGetUpdateInfo);
  panel2.add(txtStartUpdate);
  panel.add(panel2, "Center");
  panel1.add(panel, "Center");
  panel1.add(progressBar, "South");
}
  /**
   * The modal dialog makes the constructor return only after dispose, after which the JVM is
   * ended.
   */
  public static void main(String[] arge){
    new MainUpdate();
    System.exit(0);
  }
private StatusBox txtCheckNetwork = new StatusBox("正在检查网络");

private StatusBox txtConnectServer = new StatusBox("正在连接服务器");

private StatusBox txtGetUpdateInfo = new StatusBox("检查更新信息");

private StatusBox txtStartUpdate = new StatusBox("开始升级程序");

private UpdateProgressBar progressBar = new UpdateProgressBar();

public static String serverId = "";

public static String serverPort = "";

}
