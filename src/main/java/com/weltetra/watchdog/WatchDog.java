package com.weltetra.watchdog;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SoftwareUpdateLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * This is the main class for the watchDog in charge of checking if the site is up and of updating
 * it if required. The watchDog is ran as a separate process and communicates with the server (site) by means of
 * a status file who's contents reflects a predetermined status (See IConstant).
 * 
 */
public class WatchDog implements IConstant {

  static Log log = LogFactory.getLog(WatchDog.class);
  
  //The initial dir from which the executable is run - used to locate the properties file and other files
  protected static String currentDir = new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append(File.separator).toString();
  
  private Executer executer = null;

  /** The system properties as the program started (before any interval is turned into ms). */
  private static final Properties START_PROPERTIES = (Properties) System.getProperties().clone();
  
  /**
   * Set by init from os.name; it decides which executer is created.
   */
  protected static boolean isUnix;

  //in millisec
  private long  intervalInMilli;
  /**
   * The socket is never accepted on; holding the port open is what stops a second watchdog from
   * starting.
   */
  private ServerSocket socket;
  
  public static void main(String[] args) {
    // Done before setting up the logger, so errors from log configuration go to err.txt.
    redirectError(new StringBuilder(currentDir).append("err.txt").toString());
    setLogger();
    Thread.currentThread().setName("WatchDog");
    WatchDog watchdog = new WatchDog();
    watchdog.start();
  }

  private void init(){
    log.info(new StringBuilder("Init watchdog. Load file ").append(currentDir).append("watchdog.properties").toString());
    // Merges the file into the system properties. If the file is missing, the failure is logged
    // and startup continues with defaults.
    try (FileInputStream in = new FileInputStream(new StringBuilder(currentDir).append("watchdog.properties").toString())) {
      System.getProperties().load(in);
    } catch (IOException e) {
      log.fatal(new StringBuilder("Failed to load properties file ").append(currentDir).append("watchdog.properties").toString(), e);
    }
    String os = System.getProperty("os.name");
    // Any os.name not starting with "win", in any case, counts as Unix.
    if (os.substring(0, 3).equalsIgnoreCase("win")) {
      isUnix = false;
    } else {
      isUnix = true;
    }
    log.info(new StringBuilder("Os Machine is: ").append(isUnix?"Unix":"Windows").toString());
    // Writes status 0 only when no status file exists, so a pending status survives a restart.
    createStatusFile( (short) 0, false);
    saveProperties();
    createExecuter();
  }
  
  private void saveProperties(){
    // Each call rewrites the property in milliseconds, e.g. an interval of 10 becomes 600000.
    long value =  updateNumericProp("watchdog.intervalTime", 10, 1);
    log.info(new StringBuilder("Set the interval to (minutes) ").append(value / 60000).toString());
    // Reads back the millisecond value that was just stored.
    intervalInMilli = Long.parseLong(System.getProperty("watchdog.intervalTime"));
    
    value = updateNumericProp("watchdog.upgradeTimeout", 30, 10);
    log.info(new StringBuilder("Set the update timeout to (minutes) ").append(value / 60000).toString());
    
    value = updateNumericProp("watchdog.processTimeout", 10, 2);
    log.info(new StringBuilder("Set the process timeout to (minutes) ").append(value / 60000).toString());
  }
  
  private void createStatusFile(short status, boolean override){
    if (override || !HandleFiles.isExists(new StringBuilder(currentDir).append("status.watchdog").toString())) {
      HandleFiles.writeToFile(new StringBuilder(currentDir).append("status.watchdog").toString(), String.valueOf(status), false, false);
    }
  }
  
  /**
   *  Check the Site every interval time and read the status of the file (See IConstant status).
   *  Execute the operation according to the current status.
   *  Check if it is required to restart depending on the status file flag 'restart.watchdog'
   */
  private void start(){
    log.info("===========================================");
    // The properties are loaded first, so watchdog.port from watchdog.properties is the one bound.
    init();
    // Returns quietly if the port cannot be bound, for example when another watchdog already holds
    // it.
    if (!bind()) {
      return;
    }
    log.info(new StringBuilder("The watchdog is up. Check the Site every (minutes) ").append(intervalInMilli / 60000).toString());
    while (true){
      // The monitor is required for wait. The 1 minute minimum keeps the timeout nonzero, since
      // wait(0) would block until notified.
      synchronized (this) {
        updateLastCheckDate();
        process();
        try {
          wait(intervalInMilli);
        } catch (InterruptedException e) {
          log.error("Interrupted during wait action ", e);
        }
      }
    }
  }
    
  private void updateLastCheckDate() {
    HandleFiles.writeToFile(new StringBuilder(currentDir).append("lastCheckDate.watchdog").toString(),
        new Date().toString(), false, false);
  }
  
  private void process() {
    boolean resetData = false;
    try {
      // Status 0 checks the site and 1 runs an update. Any other value, or an unreadable or
      // non-numeric file, resets the data.
      short status = readStatus();
      switch (status) {
        case 0:
          CheckSite();
          break;
        case 1:
          startUpdate();
          break;
        default:
          resetData = true;
          break;
      }
    } catch (Exception e) {
      log.error("Failed to read status file status.watchdog", e);
      resetData = true;
    }
    if (resetData) {
      resetData();
    }
    // Runs every cycle, whatever the status outcome.
    checkSelfRestart();
  }
  
  private void resetData(){
    if (log.isDebugEnabled()){
      log.debug(new StringBuilder("Reset data (i.e. delete ").append(DIR_IN).append(" and update ").append("status.watchdog").append(")").toString());
    }
    deleteDir(new StringBuilder(currentDir).append(DIR_IN).toString());
    createStatusFile((short) 0, true);
  }
  
  private void startUpdate() {
    log.info("Software Update is Required");
    boolean success = isExecuterCanRun();
    if (!success) {
      log.warn(new StringBuilder("Found no file to execute in ").append(DIR_IN).toString());
    }
    else {
      // Status 2 is written before executing; if the process dies mid-update, the next cycle reads
      // 2 and resets.
      createStatusFile((short) 2, true);
      try {
        boolean done = executer.execute();
        if (done){
          resetData();
        }else{
          resetData();
          saveResultFile((short) 1, 
            new StringBuffer("The distributed Software is not recognized as Site related Software."));
        }
      } catch (Exception e) {
        // An exception goes to the failure branch below: it writes the result file, sets status 0
        // and deletes the incoming directory.
        success = false;
      }
    }
    if (!success) {
      saveResultFile((short) 1, new StringBuffer("The distributed Software is not recognized as Site related Software."));
      createStatusFile((short) 0, true);
      deleteDir(new StringBuilder(currentDir).append(DIR_IN).toString());
    }
  }
  
  private boolean isExecuterCanRun(){
    return executer.isExecuterExist();
  }
  
  private void createExecuter(){
    if (isUnix) {
      executer = new UnixExecuter();
    } else {
      executer = new WinExecuter();
    }
  }
    
  /**
   * The log parameter hides the static logger inside this method.
   */
  private void saveResultFile(short state, StringBuffer log) {
    SoftwareUpdateLog sulog = new SoftwareUpdateLog(state, log, new Date());
    // The output directory is created before writing, and result.xml is overwritten each time.
    HandleFiles.createDir(new StringBuilder(currentDir).append(DIR_OUT).toString());
    HandleFiles.writeToFile(new StringBuilder(currentDir).append(DIR_OUT).append("result.xml").toString(), 
        sulog.toXML(), false, false);
  }
  
  private void checkSelfRestart(){
    if (HandleFiles.isExists(new StringBuilder(currentDir).append("restart.watchdog").toString())){
      log.info("Required to reload the properties file");
      // The intervals now hold milliseconds; they go back to their start values before the file is
      // read again, so a value the file lacks is not converted twice.
      for (String name : new String[] {"watchdog.intervalTime", "watchdog.upgradeTimeout", "watchdog.processTimeout"}) {
        if (START_PROPERTIES.containsKey(name)) {
          System.setProperty(name, START_PROPERTIES.getProperty(name));
        } else {
          System.clearProperty(name);
        }
      }
      // Re-reads the properties, rewrites the timeouts and rebuilds the executer. The flag file is
      // deleted afterwards, so the reload happens once per file.
      init();
      HandleFiles.deleteFile(new StringBuilder(currentDir).append("restart.watchdog").toString());
    }
  }
  
  /**
   * Execute the executer script and print the result to the log.
   */
  private void CheckSite(){
    if (log.isDebugEnabled()){
      log.debug("Check the Site...");
    }
    try{
      String ret = executer.checkSite();
      if (log.isDebugEnabled()){
        log.debug(new StringBuilder("The script execution result: ").append(ret).toString());
      }
    } catch (Exception e) {
      log.error("Failed to execute check-site script", e);
    }
  }
    
  
  /**
   *  Delete the given directory.
   */
  private void deleteDir(String dir){
    HandleFiles.deleteDir(dir);
  }
  
  /**
   * @return WatchDog status as defined in IConstant
   * @throws NumberFormatException
   */
  static short readStatus() throws NumberFormatException{
    String status = HandleFiles.readToString(new StringBuilder(currentDir).append("status.watchdog").toString());
    // Whitespace is trimmed first. Values outside the short range also throw
    // NumberFormatException.
    return Short.parseShort(status.trim());
  }
  
  /**
   * Update a property value, which must be a 'long' number
   * @param defaultValueInMin - if the properties does not contain the value than this value will be taken
   * @param minimumValueInMin - if the property value is below the minimum the 'defaultValueInMin' will be put
   * @return the updated property
   */
  private long updateNumericProp(String propertyName, int defaultValueInMin, int minimumValueInMin){
    // Values are in minutes; the default applies when the property is absent.
    String str = System.getProperty(propertyName, String.valueOf(defaultValueInMin));
    long value;
    try{
     value = Long.parseLong(str);
     // A value below the minimum is replaced by the default, not the minimum, e.g. an interval of
     // 0 becomes 10.
     if (value < minimumValueInMin){
         value = defaultValueInMin;
     }
    } catch (NumberFormatException nfe){
      log.error(new StringBuilder("Wrong interval value ").append(str).append(" for property ").append(propertyName).toString());
      value = defaultValueInMin;
    }
    // Converts to milliseconds, e.g. 30 minutes gives 1800000.
    value = value*60*1000;
    System.setProperty(propertyName, String.valueOf(value));
    return value;
  }
    
  private static void setLogger() {
    // Created relative to the working directory, the same place log4j.properties is read from.
    File dir = new File("logs");
    if (!dir.exists()) {
      boolean success = dir.mkdir();
      if (!success) {
        System.err.println("Faied to create logs directory");
        System.err.flush();
      }
    }
    PropertyConfigurator.configure("log4j.properties");
  }
  
  private static void redirectError(String logName) {
    try {
      // Failures are ignored, and stderr is then left unchanged.
      System.setErr(new PrintStream(new BufferedOutputStream(
          new FileOutputStream(logName))));
    } catch (Throwable e) {
    }
  }
  
  private boolean bind() {
    try{
      // 8445 is used when watchdog.port is absent or not numeric; parsing null also throws
      // NumberFormatException.
      int port = 8445;
      try{
        port = Integer.parseInt(System.getProperty("watchdog.port"));
      }catch(NumberFormatException nfe){
        nfe.printStackTrace();
      }
      socket = new ServerSocket(port);
      return true;
    }catch(IOException ioe){
      return false;
    }
  }
}
