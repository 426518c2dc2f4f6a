/*
 * Serves two user actions for easy remote access to a device, both checking the
 * EXECUTE_EASY_REMOTE_ACCESS_DEVICE permission for the LoginName parameter first and both filling
 * and returning the inherited _dr reply. openWizard builds an XML document listing the enabled
 * applications for the requested access type along with the device details, and picks a wizard
 * stylesheet. openEasyRemoteAccessToDevice takes the chosen application and the user's parameters,
 * has the facade generate a command that is returned as a binary payload with an export header,
 * and raises an alarm recording the local access. Failures are logged and answered with a message
 * rendered through the return-message stylesheet.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.easydeviceaccess.EasyDeviceAccessEntity;
import com.weltetra.domain.easydeviceaccess.EasyDeviceAccessFacade;
import com.weltetra.domain.easydeviceaccess.EasyDeviceAccessFacadeFactory;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.remoteaccess.RemoteAccessType;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class EasyDeviceAccessRef extends BaseRef
{
	EasyDeviceAccessFacade easyDeviceAccessFacade= EasyDeviceAccessFacadeFactory.getInstance();
	/**
	 * Separates the individual parameters inside the "parameters" request value;
	 * COMMAND_INDEX_SEPARATOR then splits each one into its slot index and its value.
	 */
	private static final String COMMAND_PARAMETER_SEPARATOR		= "##_COM_SEP_##";
	private static final String COMMAND_INDEX_SEPARATOR			= "::_IND_SEP_::";
	
	/**
	 * Header name sent with value "false" in every error reply built by this class.
	 */
	private static final String c_HEADERS_USE_EASY_ACCESS = "UseEasyAccessToDevice";
	
	public EasyDeviceAccessRef() throws Exception
	{
		super();
		
	}
	
	public DispatchReply openEasyRemoteAccessToDevice( ReflectionInput ri )
	{
		String loginName= ( String )ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,IUserActionType.EXECUTE_EASY_REMOTE_ACCESS_DEVICE);
		// A denied permission ends the request at once, with the failure message in _dr and no
		// command generated.
		if(!checkPermissionMessage.is_success()){
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_CLOSE, "", c_HEADERS_USE_EASY_ACCESS, "false",loginName,IUserActionType.EXECUTE_EASY_REMOTE_ACCESS_DEVICE);
			_dr.xslName = c_XSL_FOR_RETURN_MESSAGE;
			return _dr;
		}

		try
		{	
			
			// valueOf throws for a null or unknown name; only SiteException is caught below, so
			// such an input propagates to the caller, as does a non-numeric applicationOrder.
			RemoteAccessType remoteAccessType= RemoteAccessType.valueOf(( String )ri._tableOfParam.get("downloadAccessType"));
			String deviceId= (String)ri._tableOfParam.get("downloadDeviceId");
			Device device= DeviceFacadeFactory.getDeviceFacade().getDeviceById(deviceId);
			String deviceAddress= device.getAddress();
			String parametersStr= (String)ri._tableOfParam.get("parameters");
			int applicationOrder= Integer.valueOf((String)ri._tableOfParam.get("applicationOrder"));
			// Slot 0 always holds the device address; the user's parameters fill the slots after
			// it.
			List<String> params= new ArrayList<String>();
			params.add(deviceAddress);
			
			// Pads the list with one empty slot per parameter, so slots 1 to n exist before any of
			// them is set by index.
			if (parametersStr != null && !"".equals(parametersStr))
			{
				String[] commandsArr= parametersStr.split(COMMAND_PARAMETER_SEPARATOR);
				for (int i=0; i<commandsArr.length; i++)
				{
					params.add("");
				}
				
				// Example: "1::_IND_SEP_::admin##_COM_SEP_##2::_IND_SEP_::8080" gives two entries,
				// the list grows to [address, "", ""], and the loop turns it into [address, admin,
				// 8080]. An entry with no value part is stored as "". Index 0 would replace the
				// address.
				for (String commandStr : commandsArr)
				{
					String[] commandArgs= commandStr.split(COMMAND_INDEX_SEPARATOR);
					params.set(Integer.parseInt(commandArgs[0]), commandArgs.length == 2 ? commandArgs[1] : "");
				}
			}
			
			// The result is used positionally: element 0 is the command text and element 1 is the
			// export header value.
			List<String> command= easyDeviceAccessFacade.generateCommand(remoteAccessType, applicationOrder, params);
			
			// getBytes() without a charset encodes with the platform default.
			_dr.setBinaryFile(command.get(0).getBytes());
			_dr.responseHeader.setExportHeader(command.get(1));
		
			
			// Raise protocol ran locally alarm
			HashMap<String, String> alarmParams = new HashMap<String, String>( 3 );
            // The alarm is raised only after the command has been generated, so a failed
            // generation raises no alarm.
            alarmParams.put( "$device_ip", device.getAddress() );
            alarmParams.put( "$originator_user", loginName );
            alarmParams.put( "$originator_type", "Local" );
            alarmParams.put( "$device_name", device.getName() );
            alarmParams.put( "$user_name", loginName );
            alarmParams.put( "$protocol", easyDeviceAccessFacade.getEasyDeviceAccessEntity(remoteAccessType, applicationOrder).getApplicationName() );
            // The protocol name comes from the entity matching the same access type and
            // application order used to generate the command.
            CorrelationHandler.getInstance().handleSystemAlarm( 2228311, true, alarmParams );
            
		}
		catch( SiteException e )
		{
			// On failure the reply is switched to an XML message, but any binary payload already
			// set stays in _dr.
			Logger.ERROR( "Failed to establish remote access to device", e );
			_dr.xmlReply = returnMessage( loginName, ri._path, new Message( false, IMessageConstants.c_MSG_ERA_FAILED_TO_ESTABLISH, null ), "", c_RMTARGET_CLOSE, "", c_HEADERS_USE_EASY_ACCESS, "false" );
			_dr.xslName = c_XSL_FOR_RETURN_MESSAGE;
			return _dr;
		}
		
		return _dr;
		
	}
	
	public DispatchReply openWizard( ReflectionInput ri )
	{
		String loginName= ( String )ri._tableOfParam.get("LoginName");
		Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName,IUserActionType.EXECUTE_EASY_REMOTE_ACCESS_DEVICE);
		if(!checkPermissionMessage.is_success()){
			// Same check as the other action, but the failure message names
			// DeviceRef_DevicesFrameMain as its target.
			_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "DeviceRef_DevicesFrameMain", c_RMTARGET_CLOSE, "", c_HEADERS_USE_EASY_ACCESS, "false",loginName,IUserActionType.EXECUTE_EASY_REMOTE_ACCESS_DEVICE);
			_dr.xslName = c_XSL_FOR_RETURN_MESSAGE;
			return _dr;
		}

		
		try
		{
			
			// Unlike the command action, this method catches every Exception, so a bad access type
			// or missing device also ends in the failed-to-open message.
			RemoteAccessType remoteAccessType= RemoteAccessType.valueOf(( String )ri._tableOfParam.get("accessType"));
			
			// Applications List
			List<EasyDeviceAccessEntity> applicationsList= EasyDeviceAccessFacadeFactory.getInstance().getAllEnabledApplicationsForRemoteAccessType(remoteAccessType);
			StringBuilder responseBuilder= new StringBuilder();
			responseBuilder.append("<ApplicationList>");
			Object[] array = applicationsList.toArray();
			// org.json wraps each entity into the array; the JSON text is embedded as the content
			// of the ApplicationList element.
			JSONArray applicationsJSon= new JSONArray(array);
			responseBuilder.append(applicationsJSon.toString());
			responseBuilder.append("</ApplicationList>");
			
			// Device
			String deviceIdStr= (( String )ri._tableOfParam.get("deviceId"));
			Device device= DeviceFacadeFactory.getDeviceFacade().getDeviceById(deviceIdStr);
			responseBuilder.append("<Device>");
			// Name and address are escaped before going into the XML; the numeric id is appended
			// as is.
			responseBuilder.append("<Name>").append(escapeHtmlAttribute(device.getName())).append("</Name>");
			responseBuilder.append("<Id>").append(device.get_id()).append("</Id>");
			responseBuilder.append("<Address>").append(escapeHtmlAttribute(device.getAddress())).append("</Address>");
			responseBuilder.append("</Device>");
			
			// Remote access type
			responseBuilder.append("<RemoteAccessType>").append(remoteAccessType.name()).append("</RemoteAccessType>");

			
			// The fragment is wrapped into the full reflection XML for the logged-in user before a
			// stylesheet is applied.
			_dr.xmlReply = _oRefTrans.getReflectionXmlString( new SmartString( responseBuilder.toString() ), ( String )ri._tableOfParam.get("LoginName"), null );
			// REMOTE_WEB gets its own wizard page; every other access type shares the generic one.
			if(remoteAccessType == RemoteAccessType.REMOTE_WEB){
				_dr.xslName = "EasyDeviceRemoteAccessWizardWeb.xsl";
			}
			else{
				_dr.xslName = "EasyDeviceRemoteAccessWizard.xsl";
			}
			
		}
		catch( Exception e )
		{
			Logger.ERROR( "Failed to open Easy Remote Access details window", e );
			_dr.xmlReply = returnMessage( loginName, ri._path, new Message( false, IMessageConstants.c_MSG_ERA_FAILED_TO_OPEN_WINDOW, null ), "", c_RMTARGET_CLOSE, "", c_HEADERS_USE_EASY_ACCESS, "false" );
			_dr.xslName = c_XSL_FOR_RETURN_MESSAGE;
			return _dr;
		}
		
		return _dr;
	}
	
}
