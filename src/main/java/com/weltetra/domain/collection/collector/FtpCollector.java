package com.weltetra.domain.collection.collector;

import com.sshtools.ssh.SshException;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.client.FTPClientAdapter;
import com.weltetra.domain.collection.collector.client.FTPClientException;
import com.weltetra.domain.collection.collector.client.IFTPClient;
import com.weltetra.domain.collection.collector.client.SFTPClient;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.collection.collector.scriptapi.IFTPCollectorScript;
import com.weltetra.domain.collection.collector.tool.ComplexCommand;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.handler.CollectionParsingRule;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.collection.handler.CollectionTextCommandList;
import com.weltetra.domain.collection.handler.CollectionTextCommandPart;
import com.weltetra.domain.collection.handler.ElementParsingRule;
import com.weltetra.domain.collection.script.ScriptEngine;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.domain.productline.FTPPLSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.ftp.FTPException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class FtpCollector extends CollectorThread implements IFTPCollectorScript
{
	private static HandleCollectorsPriority hcp = new HandleCollectorsPriority();
	private static final String c_LOGIN = "Login";
	private static final String c_PASSWORD = "Password";
	private IFTPClient ftp;	//IFTPClient that is being used to collect.
	private boolean commandError = false;
	private String login, password;
	private short connectionType;

	//If the temporary files of the script should not be deleted after the finish of the script execution
	// - the script uses them after the execute.
	//this is a reference to a map where they will be stored until the entire script end.
	//Key = absolute path of the file, Value = the temporary file
	private Map<String, TempFile> scriptFileMap = null;

	public FtpCollector()
	{

	}

	/**
	 * Ctor
	 *
	 */
	public FtpCollector(FtpCollector i_oldFtp)
	{
		super(i_oldFtp);
		login = i_oldFtp.login;
		password = i_oldFtp.password;
		port = i_oldFtp.port;
		setSingleCommandTimeout(i_oldFtp.getSingleCommandTimeout());
		setConnectionRetry(i_oldFtp.getConnectionRetry());
		retryDelay = i_oldFtp.retryDelay;
		loginScript = i_oldFtp.loginScript;
		logoutScript = i_oldFtp.logoutScript;
		connectionType = i_oldFtp.connectionType;
		charset = i_oldFtp.charset;
	}

	public FtpCollector(boolean i_isForSerial, SubRequestCollector i_src)
	{
		super(i_isForSerial, i_src, '\b');
	}

	private void closeSession()
	{
		Logger.LOG("closing ftp " + stringForDebug);

		try
		{
			if (ftp != null)
			{
				ftp.quit();
				ftp = null;
			}
		}
		catch (NullPointerException npe)
		{
			//the connection already terminated.
			Logger.WARNING("Failed to close the session (probably we failed connect, so the session is already close)." +
									" " + "(CP ID: " + templateID + " device ID: " + deviceID + ") " + stringForDebug);
		}
		catch (Exception e)
		{
			Logger.WARNING("Failed to close ftp connection. " + "(CP ID: " + templateID + " device ID: " + deviceID + ") " + stringForDebug, e);
		}
	}

	@Override
	protected ConnectionStatus connect()
	{
		if (loginScript != null)
		{
			ConnectionStatus connectionStatus = scriptConnect();
			//the script succeeded but did not open a session
			if (connectionStatus.isSucceed() && (!isSessionOpen()))
				connectionStatus.setStatus((short) 2);

			return connectionStatus;
		}
		else
			return standardConnect(login, password);
	}

	@Override
	protected void disconnect()
	{
		Logger.LOG("disconnect ftp" + stringForDebug);

		try
		{
			if (logoutScript != null)
			{
				boolean isSecured = connectionType == 3;
				executeScriptForLogin(this, logoutScript.get_Value().toString(), logoutScript.get_TO(), logoutType, isSecured);
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Got exception during disconnect" + stringForDebug, e);
		}
		finally
		{
			closeSession();
			ftp = null;
		}
	}

	/**
	 * i_cmd - must start with one of the supported command prefixes.<br>
	 * i_param - the command parameter <br>
	 * A TempFile is returned ONLY for the commands:
	 * ls.
	 * dir.
	 * get.
	 * pwd.
	 * syst.
	 * All the rest will have null value
	 */
	private TempFile doCommand(String i_cmd, String i_param, String name)
	{
		Logger.LOG("Executing ftp command: " + i_cmd + " " + i_param + stringForDebug);

		try
		{
			if (i_cmd.startsWith("as"))
			{
				//ascii
				ftp.setTransferType((short) 1);
				return null;
			}
			else if (i_cmd.startsWith("bi"))
			{
				//binary
				ftp.setTransferType((short) 2);
				return null;
			}
			else if (i_cmd.startsWith("cd"))
			{
				//change directory
				ftp.chdir(i_param);
				return null;
			}
			else if (i_cmd.startsWith("ls"))
			{
				TempFile tf = new TempFile(name);
				if (i_param.equalsIgnoreCase("-l"))
				{
					HandleFiles.writeToFile(tf, toString(ftp.dir(".", true)), false);
					return tf;
				}
				else
				{
					HandleFiles.writeToFile(tf, toString(ftp.dir(".")), false);
					return tf;
				}
			}
			else if (i_cmd.startsWith("dir"))
			{
				//list
	            TempFile tf = new TempFile(name);
				HandleFiles.writeToFile(tf, toString(ftp.dir(".", true)), false);
				return tf;
			}
			else if (i_cmd.startsWith("ge"))
			{
				//get
				TempFile tf = executeWelteTraCommand(i_param);
				if (tf == null) //it wasnt a commandline get command
				{
					tf = new TempFile(name);
					ftp.get(name, i_param);
				}
				return tf;
			}
			else if (i_cmd.startsWith("de"))
			{
				//delete
				ftp.delete(i_param);
				return null;
			}
			else if (i_cmd.startsWith("mk"))
			{
				//make directory
				ftp.mkdir(i_param);
				return null;
			}
			else if (i_cmd.startsWith("pw"))
			{
				TempFile tf = new TempFile(name);
				HandleFiles.writeToFile(tf, ftp.pwd(), false);
				return tf;
			}
			else if (i_cmd.startsWith("rm"))
			{
				//remove directory
				ftp.rmdir(i_param);
				return null;
			}
			else if (i_cmd.startsWith("syst"))
			{
				TempFile tf = new TempFile(name);
				HandleFiles.writeToFile(tf, ftp.system(), false);
				return tf;
			}
			else if (i_cmd.startsWith("pu"))
			{
				//put command
				ftp.put(ConfigurationParameters.getInstance().getVendorServerFilesPath() + i_param, i_param);
				return null;
			}
			else
			{
				//unsupported command
				commandError = true;
				return null;
			}
		}
		catch (Exception ioe)
		{
			//command error
			commandError = true;
			return null;
		}
	}

	@Override
	public Vector<String> doDefaultSiteLogin()
	{
		Vector<String> vec = new Vector<String>(3);

		if (isSessionOpen())
		{
			//already open session.
			vec.add("");	//dummy value
			vec.add(String.valueOf(3));	//already open session.
			vec.add("The session is already open");

			return vec;
		}
		else
		{
			ConnectionStatus connStatus = standardConnect(login, password);

			//succeed
			if (connStatus.isSucceed())
			{
				vec.add("");	//dummy value
				vec.add(String.valueOf(0));
				vec.add("");
			}
			else //failed to connect
			{
				vec.add("");	//dummy value
				vec.add(String.valueOf(1));
				vec.add(connStatus.getStatusMsg());
			}
			return vec;
		}
	}

	/**
	 * Function Executes the command, See IFTPClient for implementation details.
	 *
	 * @param i_command - te command to execute
	 * @return returns a TempFile containing the result (in case of no result it will return null)
	 * @throws IOException Exception will be thrown if the command execution failed.
	 */
	private TempFile execute(String i_command) throws IOException, FileNotFoundException
	{
		Logger.LOG("execute command: " + i_command + " CrID: " + crID + stringForDebug);
		String currCmd = "";
		String currParam = "";
		String Param = "";
		commandError = false;

		//find pos of the space
		int pos = i_command.indexOf(' ');
		if (pos != -1) //if there is a space
		{
			//turn the command and the parameters into Strings to send to the FTP command.
			currCmd = i_command.substring(0, pos);
			currParam = i_command.substring(pos + 1);
			Param = currParam;

			//the file name without the full path (for saving)
			if (currParam.lastIndexOf("/") != -1)
				Param = currParam.substring(currParam.lastIndexOf("/") + 1);
			if (currParam.lastIndexOf("\\") != -1)
				Param = currParam.substring(currParam.lastIndexOf("\\") + 1);
		}
		else	//the command has no parameter
		{
			currCmd = i_command;
			currParam = "";
		}

		String name = FileKeyFactory.get_path() + File.separatorChar + "N9" + String.valueOf(System.currentTimeMillis()) + "_" + Param;
		TempFile tf = doCommand(currCmd, currParam, name);
		if (commandError)
		{
			Logger.WARNING("ftp command failed (" + i_command + ")" + stringForDebug);
			throw new IOException("ftp command:" + i_command + " failed");
		}
		else
			return tf;
	}

	/**
	 * See super class.
	 */
	@Override
	protected boolean executeScript(CollectionRoutine cr, ICollectorScript IColScript)
	{
		int fileMaxSizeAllowed = ConfigurationParameters.getInstance().getMaxFileSizeFTPTransfer();
		Logger.LOG("ObjId:" + collectionObj.getID() + "CRId: " + crID + stringForDebug);
		Vector<SmartString> vecOfResults;
		int scriptType = 0;

		//decide what is the script type.
		if (cr.getType() == '\u0002')
			scriptType = 2;
		else if (cr.getType() == '\u0005')
			scriptType = 3;
		else
		{	//This is the type of a generic script for ftp (internal error)
			statusHandler.addStatus(collectionObj.getID(), crID, crName, '\u0010', "The Script type is unknown");
			statusHandler.setStatus('\u0004', "Script execution error");
			Logger.WARNING("Can't execute script unknown type " + scriptType + stringForDebug);
			return true; //cancel this CR.
		}

		scriptFileMap = new HashMap<String, TempFile>(1);

		//try to execute the command
		scriptEngine = new ScriptEngine(cr.getValue(), cr.getTimeout(), scriptType, IColScript, charset);
		try
		{
			vecOfResults = scriptEngine.getResult();		//get the whole result from the script execution.
			CollectionParsingRule hpr = cr.getParsingRulesHeader();
			ElementParsingRule epr = null;
			try
			{
				epr = hpr.getPropertyParsingRules().get(0);
			}
			catch (Exception e)
			{
				statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b', "The header parsing rule is missing or empty");
				statusHandler.setStatus('\u0004', "");
				return true;
			}
			SmartString fname = null;
			SmartString data = null;
			//Create the file that we transfer back.
			if (vecOfResults.size() > 1)	//will contain the data
			{
				//if we got here, the result should have a file with a result.
				fname = vecOfResults.get(0);
				if (fname.toString().trim().length() == 0)
				{
					//invalid file name, but in this case there was no exception so we just write to log.
					statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, String.valueOf(epr.getID()), '\u0003', "The file name is empty");
					statusHandler.setStatus('\u0003', "");
					Logger.WARNING("The file name is empty" + stringForDebug);
					return true;
				}

				data = vecOfResults.get(1);//if the file had data in it then the data is in stdout.
				for (int idx = 2; idx < vecOfResults.size(); idx++)
					data.append(vecOfResults.get(idx)); //add more data to the string

				String name = FileKeyFactory.get_path() + File.separatorChar + "N9" + String.valueOf(System.currentTimeMillis()) + "_" + fname.toString();
				TempFile tf = new TempFile(name);
				data.writeToFile(tf);

				//check the file size limitation
				long fileSizeKb = tf.length() / 1024;
				if (fileSizeKb > fileMaxSizeAllowed)
				{
					handleFileSizeViolation(cr, epr, fileSizeKb, fileMaxSizeAllowed);
					return true; //cancel this CR
				}

				//Create a propery entity to send back.
				PropertyEntity pe = new PropertyEntity(epr.getID(), new SmartString(tf.getName()), explicitTime, isEvent, true, collectionObj.getID());
				addPropertyToPropertyList(pe); //save the property.
				src.addFtpFiles(tf);
			}
			else if (vecOfResults.size() == 1)//will contain the file name of the file we created.
			{
				fname = vecOfResults.get(0);
				TempFile tf = scriptFileMap.remove(fname.toString());
				if (tf == null)
					tf = new TempFile(fname.toString());

				//check the file size limitation. If the file size is beyound limitation, cancel the routine.
				long fileSizeKb = tf.length() / 1024;

				if (!tf.canRead())
				{
					statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, String.valueOf(epr.getID()), '\u0003', "The file is not accessible or was not found");
					statusHandler.setStatus('\u0003', "");
					Logger.WARNING("The file is not accessible or was not found" + stringForDebug);
					return true; //cancel this CR
				}

				if (fileSizeKb > fileMaxSizeAllowed)
				{
					handleFileSizeViolation(cr, epr, fileSizeKb, fileMaxSizeAllowed);
					return true; //cancel this CR
				}
				else if (tf.length() == 0)
				{
					handleZeroFileSize(cr, epr, fileSizeKb, fileMaxSizeAllowed);
					return true; //cancel this CR
				}
				//Create a propery entity to send back.
				PropertyEntity pe = new PropertyEntity(epr.getID(), new SmartString(tf.getName()), explicitTime, isEvent, true, collectionObj.getID());
				addPropertyToPropertyList(pe); //save the property.
				src.addFtpFiles(tf);
			}
			else
			{
				//the script returned no data, we log.
				Logger.LOG("ftp script, returned with no data. ObjId:" + collectionObj.getID() + " CRId: " + crID + stringForDebug);
				return true;
			}
		}
		catch (Exception e)
		{
			//Put the info to the status handler.
			statusHandler.setStatus('\u0004', "Script execution error");
			String msg = e.getMessage();
			if (msg == null || msg.length() == 0)
				msg = '\u0004' + "Script execution error";
			statusHandler.addStatus(collectionObj.getID(), crID, crName, msg.charAt(0), msg.substring(1));
			Logger.WARNING("Error while waiting for script result: " +
										   msg.substring(1) +
										   " ObjId:" + collectionObj.getID() + " CRId: " + crID +
										   stringForDebug);
			return true; //cancel this CR.
		}

		//write the status and write the properties.
		write();
		return true;
	}

	/**
	 * Executes the text command lists of the collection routine.
	 */
	private void executeTCL(CollectionRoutine cr) throws IOException
	{
		Logger.LOG("Execute, CrID: " + crID + stringForDebug);

		int j = 0;
		Vector<CollectionTextCommandList> vecOfTCPL = cr.getCommandList();
		CollectionTextCommandList tcpl;

		Vector<String> tmpVec = new Vector<String>();
		TempFile tf;
		ElementParsingRule epr = null;
		CollectionParsingRule hpr = cr.getParsingRulesHeader();

		try
		{
			epr = hpr.getPropertyParsingRules().get(0);
		}
		catch (Exception e)
		{
			Logger.WARNING("Failed to get EPR" + stringForDebug, e);
			//don't return
		}

//loop each command list
		while ((j < vecOfTCPL.size()) && isRunning())
		{
			tcpl = vecOfTCPL.get(j++);
			Vector<CollectionTextCommandPart> vecOfTCP = tcpl.getCommandPartsList();
			//this is a container with all the arguments from the CR (text command list parts)
			ComplexCommand complex = new ComplexCommand();
			//remember at the end if the command needs to return a value
			boolean shouldReturn = tcpl.hasReturnValue();
//merge the command
			for (int k = 0; k < vecOfTCP.size(); k++)
			{
				CollectionTextCommandPart TCP = vecOfTCP.get(k); //get the current command

				//add a part of a command.
				if (TCP.getCommandType() == '\u0001')	//static command.
					complex.add(TCP.getValue());
				else //dynamic part // add an additional instance of an argument to the argument list of the complex command.
				{
					complex.add(
						complex.new argument(TCP.getValue())
					);
					tmpVec.add(TCP.getValue());
				}
			}
			complex.setInstances(instanceWrapper.getPartialInstanceList(tmpVec));

			String command;
			while (complex.hasNext())
			{
///////////////// get the whole command string /////////////////////////////////////

				command = complex.getNext();								//get the command string value
				instanceEntity.set_indexList(markTheInstance(complex.getCurrentEntityIndexs()));

				if (command == null)
					break;
				tf = null;
				try
				{
					tf = execute(command);
				}
				catch (IOException ioe)
				{
					String message = MessageFormat.format("Failed to execute command {0}", command);
					Logger.WARNING(message);
					if (epr == null)
						statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\u0005', message);
					else
						statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, String.valueOf(epr.getID()), '\u0005', message);
					statusHandler.setStatus('\u0004', "");
					throw ioe;
				}

				if (shouldReturn && epr == null)
				{
					statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b', "The header parsing rule is missing or empty");
					statusHandler.setStatus('\u0004', "");
					return;
				}

				if (shouldReturn)
				{
					if (tf != null)
					{
						//check the file size limitation
						int fileMaxSizeAllowed = ConfigurationParameters.getInstance().getMaxFileSizeFTPTransfer();
						long fileSizeKb = tf.length() / 1024;
						if (fileSizeKb > fileMaxSizeAllowed)
						{
							handleFileSizeViolation(cr, epr, fileSizeKb, fileMaxSizeAllowed);
						}
						else
						{
							//Create a propery entity to send back.
							PropertyEntity pe = new PropertyEntity(epr.getID(), new SmartString(tf.getName()), explicitTime, isEvent, true, collectionObj.getID());
							addPropertyToPropertyList(pe); //save the property.
							src.addFtpFiles(tf);
							write();
						}
					}
					else
					{
						statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, String.valueOf(epr.getID()), '\b', "The command should return a value, but no value was returned");
						statusHandler.setStatus('\u0004', "");
						Logger.WARNING("The command should return a value, but no value was returned" + stringForDebug);
					}
				}

				tf = null;
			}
		}
	}

	/**
	 * Function check if a given command is a NN_GF, NN_ZD or NN_ZDR command and if it is, execute it.
	 */
	public TempFile executeWelteTraCommand(String command) throws IOException
	{
		String c_RE_NN_GF = "^NN_GF\\s+(\\S.*)";
		String c_RE_NN_ZD = "^NN_ZD\\s+(\\S.*)";
		String c_RE_NN_ZDR = "^NN_ZDR\\s+\"(.+)\"";

		TempFile tf = null;
		try
		{
			RE reCmd = new RE(c_RE_NN_GF, 2);
//check the type of the command
			//NN_GF
			if (reCmd.match(command))
			{
				File file = new File(reCmd.getParen(1));

				if (!file.exists())
					throw new IOException(file + " does not exist");

				SmartString data = HandleFiles.readToSmartString(file);

				if (data != null)
				{
					String fileName = file.getName();
					String name = FileKeyFactory.get_path() + File.separatorChar + "N9" + String.valueOf(System.currentTimeMillis()) + "_" + fileName;
					tf = new TempFile(name);
					data.writeToFile(tf);
				}
			}
			else
			{
				reCmd = new RE(c_RE_NN_ZD, 2);
				//NN_ZD
				if (reCmd.match(command))
				{
					File dirToZip = new File(reCmd.getParen(1));
					String fileName = dirToZip.getName();
					if (fileName.equals(IManagementConsts.c_TEMP_PATH)) //no pullover of scripts folders.
						throw new IOException(fileName + " Can not be zipped");
					String name = FileKeyFactory.get_path() + File.separatorChar + "N9" + String.valueOf(System.currentTimeMillis()) + "_" + fileName + ".zip";

					tf = new TempFile(name);

					HandleFiles.zipDirRecursive(dirToZip, tf, false, new Vector<String>(), charset);
				}
				else
				{
					reCmd = new RE(c_RE_NN_ZDR, 2);
					//NN_ZDR
					if (reCmd.match(command))
					{
						File dirToZip = new File(reCmd.getParen(1));
						String fileName = dirToZip.getName();
						if (fileName.equals(IManagementConsts.c_TEMP_PATH)) //no pullover of scripts folders.
							throw new IOException(fileName + " Can not be zipped");
						String name = FileKeyFactory.get_path() + File.separatorChar + "N9" + String.valueOf(System.currentTimeMillis()) + "_" + fileName + ".zip";
						tf = new TempFile(name);
						Vector<String> ignoredDirs = extractDirs(command.substring(reCmd.getParenEnd(1) + 1));
						ignoredDirs.add(IManagementConsts.c_TEMP_PATH); //no pullover of scripts folders.
						HandleFiles.zipDirRecursive(dirToZip, tf, true, ignoredDirs, charset);
					}
				}
			}
		}
		catch (RESyntaxException re)	//cant be thrown (just constant strings)
		{
			tf = null;
		}
		return tf;
	}

	private Vector<String> extractDirs(String text)
	{
		Vector<String> vec = new Vector<String>(1, 1);

		StringTokenizer st = new StringTokenizer(text);
		while (st.hasMoreTokens())
		{
			String string = st.nextToken();
			vec.add(string);
		}

		return vec;
	}

	/**
	 * See super class.
	 */
	@Override
	public Vector<String> ftpExecuteLogin(String username, String inPassword)
	{
		Logger.LOG("ftpExecuteLogin(" + username + " ****) command from script. ObjID: " + collectionObj.getID() + " CRId: " + crID + stringForDebug);

		Vector<String> vec = new Vector<String>(3);

		boolean isSessionOpen = isSessionOpen();
		if (isSessionOpen)
		{
			//already open session.
			vec.add("");	//dummy value
			vec.add(String.valueOf(3));	//already open session.
			vec.add("The session is already open");

			return vec;
		}
		else
		{
			//we should connect.
			vec.add(""); //dummy value
			ConnectionStatus connStatus;

			//use the default login parameters when none were given
			if (username.equals(""))
				username = this.login;
			if (inPassword.equals(""))
				inPassword = this.password;

			connStatus = standardConnect(username, inPassword);

			//succeed
			if (connStatus.isSucceed())
			{
				vec.add(String.valueOf(0));
				vec.add("");
			}
			else //failed to connect
			{
				vec.add(String.valueOf(1));
				vec.add(connStatus.getStatusMsg());
			}

			return vec;
		}
	}

	/**
	 * See super class.
	 */
	@Override
	public Vector<Object> ftpGetCommandResult(String command)
	{
		Vector<Object> vec = new Vector<Object>();

		Logger.LOG("script ftpGetCommandResult(" + command + ") command, CrID: " + crID + stringForDebug);
		TempFile f;

		if (ftp == null)
		{
			if (collectionObj.getID() != -1) //there isn't a session and the collection was called by the script
			{	/// so we need to connect/ ////
				ConnectionStatus connStatus = connectIfNeed();
				if (!connStatus.isSucceed())
				{
					//failed to connect
					vec.add("");
					vec.add(String.valueOf(1));
					vec.add("Failed to connect");
					return vec;
				}
			}
		}

		try
		{
			f = execute(command);
			if (f != null)
			{
				if (scriptFileMap == null)
					scriptFileMap = new HashMap<String, TempFile>(1);
				scriptFileMap.put(f.getAbsolutePath(), f);
				vec.add(new SmartString(f.getAbsolutePath()));	//add the abs path to the file rather than its name.
				vec.add(String.valueOf(0));
				vec.add("");
				f = null;
			}
			else
			{
				//we don't have a file as a result
				vec.add(new SmartString(""));
				vec.add(String.valueOf(0));
				vec.add("");
			}
		}
		//failed to get the file
		catch (IOException e)
		{
			vec.add("");	//file name.
			vec.add(String.valueOf(1));	//status
			vec.add(e.getMessage());	//Error String.
			Logger.ERROR("ftp command " + command + " failed, CrID: " + crID + stringForDebug + " Exception string: " + e.toString());
		}
		//failed to get the file
		catch (Exception e)
		{
			vec.add("");	//file name.
			vec.add(String.valueOf(1));	//status
			vec.add(e.getMessage());	//Error String.
			Logger.ERROR("ftp command " + command + " failed, CrID: " + crID + stringForDebug + " Exception string: " + e.toString());
		}

		return vec;
	}

	/**
	 * See super class.
	 */
	@Override
	public Hashtable<String, String> ftpGetInfo()
	{
		Hashtable<String, String> hashTable = new Hashtable<String, String>(7);

		hashTable.put("Port", String.valueOf(port));
		hashTable.put("ConnectionReties", String.valueOf(getConnectionRetry()));
		hashTable.put("RetryDelay", String.valueOf(retryDelay));
		hashTable.put("SingleCommandTimeOut", String.valueOf(getSingleCommandTimeout()));
		hashTable.put(c_PASSWORD, this.password);
		hashTable.put(c_LOGIN, this.login);
		hashTable.put("ConnectionType", String.valueOf(connectionType));

		return (hashTable);
	}

	/**
	 * See super class.
	 */
	@Override
	public Hashtable<String, String> ftpGetLoginParams()
	{
		Hashtable<String, String> hashTable = new Hashtable<String, String>();

		hashTable.put(c_LOGIN, this.login);
		hashTable.put(c_PASSWORD, this.password);
		return hashTable;
	}

	/**
	 * See super class
	 */
	@Override
	protected HandleCollectorsPriority getLockObject()
	{
		return hcp;
	}

	/**
	 * See super class.
	 */
	@Override
	protected boolean handleGCType(CollectionRoutine cr)
	{
		//log that this should not happen.
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
								"The collection routine can't be \"get column\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get column\" " + stringForDebug);

		return false;	//do not call derived class
	}

	@Override
	protected boolean handleGSType(CollectionRoutine cr)
	{
		//log that this should not happen.
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
								"The collection routine can't be \"get scalar\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get scalar\" " + stringForDebug);

		return false;	//do not call derived class
	}

	/**
	 * see super class.
	 */
	@Override
	protected boolean handleDAReadType(CollectionRoutine cr)
	{
		//log that this should not happen.
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
								"The collection routine can't be DA Read");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be DA Read" + stringForDebug);

		return false;	//do not call derived class
	}

	@Override
	protected boolean handleTCLType(CollectionRoutine cr)
	{
		String errStr = "";
		for (int i = 0; i < getConnectionRetry(); i++)
		{
			//after the first attempt, a new connection might be needed.
			if (i != 0)
			{
				//reconnecting
				ConnectionStatus connStatus = connectIfNeed();
				if (!connStatus.isSucceed())
					return false;
			}

			try
			{
				executeTCL(cr);
				return true;
			}
			catch (IOException e)
			{
				//General failure
				sleepPlease(i);
				disconnect();
				errStr = e.getMessage();

				//retry to collect, unless it is a subclass of IOException
				if (e.getClass() != IOException.class)
					break;
			}
			catch (Exception e)
			{
				errStr = e.getMessage();
				statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\u0004',
										"Error in executing the Collection Routine:" + errStr);
				statusHandler.setStatus('\u0004', "");
				Logger.ERROR("general error" + stringForDebug, e);
				//Retry is useless
				return false;
			}
		}
		//reconnect if the connection is lost
		connectIfNeed();
		//we return true anyway.
		return true;
	}

	/**
	 * See super class.
	 * @return returns true if the session is open.
	 */
	@Override
	protected boolean isSessionOpen()
	{
		return (ftp != null);
	}

	/**
	 * See IFTPCollectorScript documentation.
	 */
	public Vector<Object> resetSession()
	{
		return null;
	}

	/**
	 * Performs a connection to the device through the script.
	 *
	 * @return returns the connection status returned from the script execution.
	 */
	private ConnectionStatus scriptConnect()
	{
		boolean isSecured = connectionType == 3;
		return executeScriptForLogin(this, loginScript.get_Value().toString(), loginScript.get_TO(), loginType, isSecured);
	}

	/**
	 * See super class.
	 */
	@Override
	public void setData()
	{

		try
		{
			if (ftp != null)
				ftp.quit();
		}
		catch (Exception e)
		{
			Logger.WARNING("Failed to quit FTP collector " + e.toString());
		}
		ftp = null;

		if (scriptFileMap != null)
		{
			scriptFileMap.clear();
			scriptFileMap = null;
		}
		super.setData();
	}

	/**
	 * See super class.
	 */
	protected void setDeviceSettings(PLSettings i_pls, String i_deviceIP)
	{
		if (i_deviceIP != null)
			host = i_deviceIP;
		FTPPLSettings ftpPl = i_pls.get_ftp();
		login = ftpPl.get_login();
		password = ftpPl.get_password();
		port = Integer.parseInt(ftpPl.get_port());
		setSingleCommandTimeout(ftpPl.getSingleCommandTimeout());
		setConnectionRetry(ftpPl.getConnectionsRetry());
		retryDelay = ftpPl.getRetryDelay();
		loginScript = ftpPl.get_loginScr();
		logoutScript = ftpPl.get_logoutScr();
		loginType = ftpPl.getLoginType();
		logoutType = ftpPl.getLogoutType();
		setDeviceModelVersion(i_pls);
		connectionType = ftpPl.getConnectionType();
		charset = ftpPl.getCharset();
	}

	/**
	 * Function connects to the server.
	 * @return returns the status of the connection.
	 */
	protected ConnectionStatus standardConnect(String username, String password)
	{
		Logger.LOG("connect ftp to: " + host + ":" + port + stringForDebug);
		ConnectionStatus connectionStatus;
		connectionStatus = new ConnectionStatus((short) 1);
		connectionStatus.setSecured(connectionType == 3);

		for (int i = 0; i < getConnectionRetry(); i++)
		{
			try
			{
				if (connectionType == 3)
					ftp = new SFTPClient(host, port);
				else
					ftp = new FTPClientAdapter(host, port, this);

				if (getTimeout() > 60000)
					ftp.setTimeout(getTimeout());
				ftp.login(username, password);
				try
				{
					ftp.setTransferType((short) 2);
				}
				catch (Exception e)
				{
					Logger.WARNING("Got exception during connect " + stringForDebug + " Message: " + e.getMessage());
				}
				Logger.LOG("Finish connect port " + port + " successfuly " + stringForDebug);
				return connectionStatus;
			}
			catch (IOException ioe)
			{
				connectionStatus.setStatus((short) 19);
				connectionStatus.setEntirePrompt(ioe.getMessage());
				Logger.WARNING("Got exception during connect " + stringForDebug + " Message: " + ioe.getMessage());
			}
			catch (FTPClientException fce)
			{
				connectionStatus = fce.getConnectionStatus();
				String data;
				if (fce.getMemberOf().indexOf("SshException") >= 0)
				{
					SshException se = (SshException) fce.getException();
					data = "Reson code:" + String.valueOf(se.getReason()) + " " + se.getMessage();
				}
				else if (fce.getMemberOf().indexOf("FTPException") >= 0)
				{
					FTPException fe = (FTPException) fce.getException();
					data = fe.getReplyCode() + " " + fe.getMessage();
				}
				else
					data = fce.getMessage();
				connectionStatus.setEntirePrompt(data);
				Logger.WARNING("Got exception during connect " + stringForDebug + " Message: " + data);
			}

			closeSession();

			sleepPlease(i);
		}

		return connectionStatus;
	}

	public Vector<Object> updateIP(String ip)
	{
		return null;
	}

	public Vector<Object> updatePort(int port)
	{
		return null;
	}

	public String toString(String[] plist)
	{
		String res = new String();
		for (int i = 0; i < plist.length; i++)
			res += plist[i] + '\n';

		return res;
	}

	private void handleFileSizeViolation(CollectionRoutine cr, ElementParsingRule epr, long fileSize, long allowedSize)
	{
		String message = MessageFormat.format("Cannot get file. File size: {0} KB exceeds allowed size for FTP protocol: {1} KB.",
											  new Long(fileSize), new Long(allowedSize));
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, String.valueOf(epr.getID()),
								'\u0014', message);
		statusHandler.setStatus('\u0004', "");
		Logger.WARNING(message + stringForDebug);
	}

	private void handleZeroFileSize(CollectionRoutine cr, ElementParsingRule epr, long fileSize, long allowedSize)
	{
		String message = MessageFormat.format("The file is empty.", new Object[0]);
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, String.valueOf(epr.getID()),
								'\u0014', message);
		statusHandler.setStatus('\u0004', "");
		Logger.WARNING(message + stringForDebug);
	}
}
