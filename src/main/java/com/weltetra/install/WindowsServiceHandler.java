/*
 * Supplies the Windows command lines and file steps to the ServiceHandler base class. An update
 * runs set_active.vbs through cscript, and an install runs jsl.exe with -install. After an
 * upgrade, set_active.vbs and sc.exe are copied from the new path to the old path. Paths are
 * joined by plain concatenation, so oldPath and newPath must end with a separator.
 */
package com.weltetra.install;

import com.weltetra.common.Copier;
import com.weltetra.logger.Logger;

import java.io.File;

public class WindowsServiceHandler extends ServiceHandler
{

  public WindowsServiceHandler(String actionName, String oldPath, String newPath)
  {
    super(actionName,oldPath,newPath);
  }
  
  @Override
  public String[] getParamsForUpdatingService()
  {
    String[] params = null;
      params = new String[3];
      params[0] = "cscript";
      // The script gets the new installation path as its only argument.
      params[1] = newPath + "set_active.vbs";
      params[2] = newPath;
    return (params);
  }
  
  @Override
  public String[] getParamsForInstallService()
  {
    String[] params = null;
    if (actionName.equalsIgnoreCase("Install"))
    {
      params = new String[2];
      params[0] = newPath + IConstant.DIR_SERVICE + "jsl.exe";
      params[1] = "-install";
    }
    // Null for any action other than "Install" (case-insensitive).
    return (params);
  }
  
  @Override
  public void postUpdateServiceAction()
  {
    if (actionName.equalsIgnoreCase("Upgrade"))
    {
      File f = new File(oldPath + "set_active.vbs");
      // The old copy is made writable first, so the Copier can overwrite it.
      if (!f.canWrite())
      {
        Logger.LOG("Remove read-only attribute from the file: " + f.getPath());
        f.setWritable(true);
      }
      Logger.LOG("Copy set_active.vbs from " + newPath + " to " + oldPath);
      
      // Names are relative to both roots, so sc.exe keeps its custom-actions subfolder at the
      // target.
      String[] dirs = {"set_active.vbs", IConstant.DIR_CUSTOM_ACTIONS + "sc.exe"};
      Copier cpSc = new Copier(newPath, oldPath, dirs);  
      cpSc.copy();
    }  
  }
}
