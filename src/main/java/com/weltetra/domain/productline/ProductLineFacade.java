package com.weltetra.domain.productline;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.domain.propertiesknowledge.PropertyFacadeFactory;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;

import zenmeren.LocaleManager;

/**
 * The product line facade.
 * Purpose is to manage Product Line objects and DB.
 *
 */
public class ProductLineFacade
{
    // fields
    private static final Short c_SINGLE_DEVICE = new Short((short)1);
    private static final Short c_MULTI_DEVICE = new Short((short)2);
    private final static String c_PRODUCT_LINES_LIST = "ProductLinesList";

    private static ProductLineFacade _productLineFacade=null;
    private ProductLinesDB _productLinesDB = null;

    // constructor
    public ProductLineFacade() throws SiteException
    {
        _productLinesDB = ProductLinesDBFactory.createProductLinesDB();
        // A missing DB fails construction with message "701", so every instance has a non-null DB.
        if(_productLinesDB == null)
        {
            Logger.ERROR("Failed to initialize ProductLines DB.");
            Object[] msgParams = new Object[1];
            msgParams[0] = "ProductLines";
            throw new SiteException("Failed to build ProductLinesDB.", IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams);
        }
    }

    // methods
    public synchronized static ProductLineFacade create() throws SiteException
    {
        try
        {
            if(null == _productLineFacade)
            {
                _productLineFacade = new ProductLineFacade();
            }
        }
        catch(SiteException sx)
        {
            _productLineFacade = null;
            throw sx;
        }
        catch(Exception ex)
        {
            _productLineFacade = null;
            Object[] msgParams = new Object[1];
            msgParams[0] = "ProductLinesFactory";
            Logger.ERROR(IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams, ex);
            throw new SiteException("Failed to build ProductLineFacade.", IMessageConstants.c_MSG_FACTORY_FAILURE, msgParams);
        }
        return _productLineFacade;
    }

    /**
     * Writes into the caller's array, so objs needs at least one slot.
     */
    private void handleGeneralErr(String errTitle, Throwable ex, Object[] objs)
    {
        objs[0] = errTitle;
        Logger.ERROR(errTitle, ex);
    }

    /**
     * Returns the merged settings node followed by an optional NonDefaultsList element. Each part
     * is left out when its settings are null, and both can be absent.
     */
    public String getPLSettings(String PLID)
    {
        boolean NO_ROOT = false;
        boolean c_DONT_CLOSE_ELEMENT = false;
        String strNonDefaults = "";

        XMLBuilder xb = new XMLBuilder();
        PLSettings plSets = _productLinesDB.getPLSettings(PLID);
        if(plSets != null)
        {
            String plMerged = plSets.toString();
            xb.addNode(plMerged);
        }

        // advanced section (optional)
        AdvancedDeviceSettings siteSets = _productLinesDB.getSitePLSettings(PLID);
        if(siteSets != null)
        {
            xb.addElement("NonDefaultsList", NO_ROOT);
            strNonDefaults = siteSets.toString(c_DONT_CLOSE_ELEMENT);
            xb.addNode(strNonDefaults);
            // Pairs with the addElement above, which left NonDefaultsList open.
            xb.close();
        }

        return xb.toString();
    }

    /**
     * Gets the list of product lines in XML format.
     *
     * @param localeId the id of the locale to get the list for.
     * @return String The list of PLs is in the form of XML, or an error message for the UI on failure.
     */
	 public String getProductLinesList(String localeId)
     {
        // Failures are not thrown. The caller receives UI message XML in place of the list and
        // must tell the two apart by content.
        try
        {
            return _productLinesDB.getPLList(localeId);
        }
        catch(Exception ex)
        {
            LocaleManager localeMgr = LocaleManager.getInstance();
            Object[] msgParam = new Object[1];
            // The message parameter is the localized label for the list, not the raw key.
            msgParam[0] = localeMgr.getPropertyKeyValue("labels", localeId, c_PRODUCT_LINES_LIST);
            Logger.ERROR(IMessageConstants.c_MSG_PL_FAILED_TO_GET_LIST, msgParam, ex);
            return new Message(false, IMessageConstants.c_MSG_PL_FAILED_TO_GET_LIST, msgParam).toXmlForUI(localeId);
        }
     }

    /**
     * Check to see if the given PL ID exists anywhere.
     *
     * @param PLID id of PL to test
     * @return true if found, false if not
     */
    public boolean isExists(String PLID)
    {
        return _productLinesDB.isExists(PLID);
    }

    /**
     * Remove the product line.
     * Also tries to delete all devices of the PL.
     * Fails if the PL is not in the DB.
     *
     * @param params containing the params PLID, NAME and LoginName
     * @return Message a success or failure message
     */
    public Message removeProductLine(Hashtable params)
    {
        boolean bRez = false;
        Object[] msgParams = new Object[3];
        String msgID = IMessageConstants.c_MSG_GENERAL;
        final String c_REMOVE_PL_FAIL = "Failure in removing the product line";
        try
        {
            String PLID = (String)params.get("PLID");
            String PLNAME = (String)params.get("NAME");
            Logger.SYSTEM("Trying to delete PL. Name: " + PLNAME + ", ID: " + PLID);
            // try to find PL
            msgID = IMessageConstants.c_MSG_PL_REMOVE_UNKNOWN;
            if(!_productLinesDB.isExists(PLID))
            {
                // cant find it
                Logger.SYSTEM("PL could not be found.");
                return new Message(false, msgID, new Object[]{PLNAME});
            }

            // found the PL. Get some data. For alarms.
            PLSettings pls = _productLinesDB.getPLSettings(PLID);
            // If no settings come back, the resulting exception goes to the last-resort catch and
            // reports "700".
            PLEntity ple = pls.get_pl();
            // This becomes the alarm and log text. handleGeneralErr overwrites slot 0 with the
            // error title if a general error follows.
            msgParams[0] = ple.get_vendor() + "-" +  ple.get_name();

            // delete properties knowledge
            PropertyFacadeFactory.getInstance().manageProductLineDeletion(PLID);

            // try to delete all devices by PL.
            boolean allDevicesDeletedSuccessfully = false;
            // Failure to delete devices does not stop the PL removal. It only changes the result
            // from "32" to "31".
            try
            {
                DeviceFacadeFactory.getDeviceFacade().deleteByPL(PLID);
                allDevicesDeletedSuccessfully = true;
            }
            catch (SiteException e)
            {
            	allDevicesDeletedSuccessfully = false;
            }

            // delete the PL
            if(_productLinesDB.remove(PLID))
            {
                CollectionProfilesDBFactory.createCollectionProfilesDB().clearTableOfcollection(PLID);
            	if (allDevicesDeletedSuccessfully)
            	{
            		msgID = IMessageConstants.c_MSG_PL_REMOVE_SUCCESS_1;
            	}
            	else
            	{
            		msgID = IMessageConstants.c_MSG_PL_REMOVE_SUCCESS_WITH_PARTIAL_DEVICE_DELETION;
            	}
                // create alarm (after successful delete).
                HashMap alarmParams = new HashMap(4);
                alarmParams.put("$pl_name", ple.get_name());
                alarmParams.put("$originator_user", params.get("LoginName"));
                alarmParams.put("$originator_type", "Local");
                CorrelationHandler.getInstance().handleSystemAlarm(2359314, true, alarmParams);
                bRez = true;
            }
            else
            {
            	msgID = IMessageConstants.c_MSG_SAVING_FAILURE;
            }
        }
        catch(SiteException sx)
        {
            // A SiteException that carries its own message ID is passed through to the caller. One
            // without an ID is reported as the generic "700".
            if(sx.get_errorMsgID() == null)
            {
                handleGeneralErr(c_REMOVE_PL_FAIL, sx, msgParams);
                msgID = IMessageConstants.c_MSG_GENERAL;
            }
            else
            {
                msgID = sx.get_errorMsgID();
            }
        }
        catch(Exception ex)
        {
            // this is last resort
            handleGeneralErr(c_REMOVE_PL_FAIL, ex, msgParams);
            msgID = IMessageConstants.c_MSG_GENERAL;
            Logger.ERROR(c_REMOVE_PL_FAIL, ex);
        }

        Message msg = new Message(bRez, msgID, msgParams);
        // Only successful removals are logged at system level.
        if(bRez) Logger.SYSTEM(msgID, msgParams);
        return msg;
    }

    /**
     * Import the product line settings for any protocol.
     *
     * @param file a TempFile containing the PL import file XML string
     * @param i_pls the PL settings object
     * @param isOverRide overrides previous record.
     * @return the result code of the import
     * @throws Exception if an error occurred during import.
     */
    public int importProductLine(TempFile file, PLSettings i_pls, boolean isOverRide) throws Exception
    {
        return _productLinesDB.importProductLineSettings(file, i_pls, isOverRide);
    }

    /**
     * Import the mib file of the PL.
     *
     * @param i_pls the product line settings.
     * @param mib a tempFile object with mib string data
     */
    public void importPLMib(PLSettings i_pls, TempFile mib)
    {
        Logger.SYSTEM("Importing PL mibs");
        _productLinesDB.savePLMib(i_pls, mib);
        Logger.SYSTEM("Importing PL mibs done.");
    }

    /**
     * Imports the OPC properties xml file of the PL.
     *
     * @param i_pls the product line settings.
     * @param opcPropertyConfigurationFile a tempFile object with opcproperty config file
     */
    public void importPLOPCProperties(PLSettings i_pls, TempFile opcPropertyConfigurationFile)
    {
        Logger.SYSTEM("Importing PL opc property configuration file");
        _productLinesDB.savePLOpcProperties(i_pls, opcPropertyConfigurationFile);
        Logger.SYSTEM("Importing PL opc property configuration file done.");
    }

    /**
     * Gets the default vendor PL settings content.
     *
     * @param PLID id of the PL
     * @param localeId id of the locale (not used)
     * @return PL Settings content in xml form
     * @throws SiteException if the settings could not be read
     */
    public String getDefaultVendorPLSettings(String PLID, String localeId) throws SiteException
    {
        try
        {
            return _productLinesDB.getPLVendorSettings(PLID).toString();
        }
        catch(SiteException e)
        {
            // rethrow SiteExceptions for messaging
            throw e;
        }
        catch(Exception ex)
        {
            Logger.ERROR(IMessageConstants.c_MSG_PL_SETTINGS_FAILURE, new Object[1], ex);
            throw new SiteException(false, "", IMessageConstants.c_MSG_PL_SETTINGS_FAILURE, new Object[1]);
        }
    }

    public Message updateSitePLSettings(Hashtable plParams)
    {
        Message msg = null;
        int retCode;
        try
        {
            AdvancedDeviceSettings pls = new AdvancedDeviceSettings();
            // The empty settings object is passed to the save and then pushed to the devices, so
            // it must exist before this call.
            retCode = _productLinesDB.saveSitePLSettings(plParams, pls);
            // update the devices' protocol settings when bit 1 of the result is set
            if((retCode & 1) != 0)
            {
                DeviceFacade devices = DeviceFacadeFactory.getDeviceFacade();
                String plid = (String)plParams.get("ID");
                devices.updateProtocolSettingOfAllDevices(pls, plid);
                // need pl name for alarm
                String plName = _productLinesDB.getPLSettings(plid).get_pl().get_name();
                // send alarm
                HashMap alarmParams = new HashMap(4);
                alarmParams.put("$pl_name", plName);
                alarmParams.put("$originator_user", plParams.get("LoginName"));
                alarmParams.put("$originator_type", "Local");
                CorrelationHandler.getInstance().handleSystemAlarm(2359312, true, alarmParams);
           }

            // Only bit 1 set with bit 2 clear reports failure ("34"). For example, 1 gives "34"; 3
            // gives "33" after updating devices; 0 or 2 give "33" with no device update or alarm.
            if(((retCode & 2) == 0) && ((retCode & 1) != 0))
            {
                // update failed
                Logger.ERROR(IMessageConstants.c_MSG_PL_SETTINGS_FAILURE, new Object[1]);
                msg = new Message(false, IMessageConstants.c_MSG_PL_SITE_UPDATE_FAILURE, new Object[1]);
            }
            else
            {
                msg = new Message(true, IMessageConstants.c_MSG_PL_SITE_UPDATE_SUCCESS, new Object[1]);
            }
        }
        catch(Exception ex)
        {
            Logger.ERROR(IMessageConstants.c_MSG_PL_SETTINGS_FAILURE, new Object[1], ex);
            msg = new Message(false, IMessageConstants.c_MSG_PL_SITE_UPDATE_FAILURE, new Object[1]);
        }

        return msg;
    }
}
