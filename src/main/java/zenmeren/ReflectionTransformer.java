/*
 * Builds sorted XML views. It reads sort choices from a request hashtable and rewrites a sorting
 * stylesheet loaded from the site directory to match them. It then wraps the raw data in a
 * Reflection document with user permissions, locale labels, license flags and the previous sort
 * state, and runs the XSL engine over it. sortRawXml drives the whole path, and setSortingParams
 * runs first because it fills the instance fields that transformSortingXsl and
 * getReflectionXmlString read. The XSL engine and site path are static and shared by every
 * instance, while sort state lives per instance.
 */
package zenmeren;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.XSLEngine;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.domain.management.ActionManager;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

public class ReflectionTransformer
{
	/**
	 * Shared by all instances; created once, by the first constructor call that finds it null,
	 * together with _path.
	 */
	private static XSLEngine _oXslEngine = null;

	/**
	 * Site root directory; the sorting stylesheet is loaded from below it.
	 */
	private static String _path = null;

	public static final String c_DEFAULT_LOCALE_ID = "en_US";

	/** HashTable key for sorting type */
	public static final String c_SORTING_TYPE_KEY = "SortType";

	/** HashTable key for sorting order */
	public static final String c_SORTING_ORDER_KEY = "SortOrder";

	/** HashTable key for sorting data type */
	public static final String c_SORTING_DATA_TYPE_KEY = "SortDataType";

	/** HashTable key for previous sorting type */
	public static final String c_PREV_SORTING_TYPE_KEY = "PrevSortType";

	/** HashTable key for previous sorting order */
	public static final String c_PREV_SORTING_ORDER_KEY = "PrevSortOrder";

	private static final String c_START_REFLECTION_TAG = "<Reflection>";
	private static final String c_CLS_REFLECTION_TAG = "</Reflection>";
	private static final String c_START_PREVIOUS_SORT = "<PrevSort>";
	private static final String c_CLS_PREVIOUS_SORT = "</PrevSort>";
	private static final String c_START_PREVIOUS_ORDER = "<PrevOrder>";
	private static final String c_CLS_PREVIOUS_ORDER = "</PrevOrder>";

	protected static String c_USER_TYPE_TAG = "<UserType>";
	protected static String c_CLS_USER_TYPE_TAG = "</UserType>";
	protected static String c_PERMISSION_TAG = "<Permission>";
	protected static String c_CLS_PERMISSION_TAG = "</Permission>";

	private static final String c_LICENSE_TAG = "<License>";
	private static final String c_CLS_LICENSE_TAG = "</License>";

	private static final String c_IS_LITE_TAG = "<LiteVSE>";
	private static final String c_CLS_IS_LITE_TAG = "</LiteVSE>";

	private static final String c_MONITOR_TAG = "<Monitor>";
	private static final String c_CLS_MONITOR_TAG = "</Monitor>";

	private static final String c_PROACTIVE_TAG = "<Proactive>";
	private static final String c_CLS_PROACTIVE_TAG = "</Proactive>";

	private static final String c_BRANDING_TAG = "<BrandingVSE>";
	private static final String c_CLS_BRANDING_TAG = "</BrandingVSE>";

	private static final String c_SORTING_XSL_NAME = "SortRawData.xsl";

	private static final String c_XSL_SORT = "xsl:sort";
	private static final String c_XSL_TEMPLATE = "xsl:template";
	private static final String c_XSL_SELECT = "select";
	private static final String c_XSL_ORDER = "order";
	private static final String c_XSL_DATA_TYPE = "data-type";
	private static final String c_XSL_MATCH = "match";

	private static final String c_TEMPLATE_LIST = "TemplateList";

	public static final String c_ORDER_DESCENDING = "descending";
	public static final String c_ORDER_ASCENDING = "ascending";

	public static final String c_DATA_TYPE_NUMBER = "number";

	/**
	 * Pass as sSecondarySort to skip the extra xsl:sort element.
	 */
	public static final String c_SECONDARY_SORT_NOT_NEEDED = null;

	public static final String c_DATA_TYPE_TEXT = "text";
	public static final String c_DEFAULT_DATA_TYPE = c_DATA_TYPE_TEXT;

	/**
	 * Cached PrevSort/PrevOrder fragment; once set, later getSortingString calls on this instance
	 * return it unchanged.
	 */
	private String _sSortingString = null;
	private String _sortKey = null;
	/**
	 * Data type from the request table; used only when the caller passes no explicit sDataType.
	 */
	private String _sortKeyDataType = null;
	/**
	 * After setSortingParams this holds the current sort key, which is echoed back as PrevSort so
	 * the next request can tell whether the same column was chosen again.
	 */
	private String _prevSortKey = null;
	private String _prevSortOrder = null;
	private String _newXsl = null;
	private SmartString _wrappedRawXmlData = null;

	public ReflectionTransformer()
	{
		// One-time setup of the shared engine and site path; later instances reuse them.
		if(_oXslEngine == null)
		{
			_oXslEngine = new XSLEngine();

			_path = SiteManagerFactory.getSiteManager().getSitePath();
		}
	}


	/**
	 * Sorts the Raw Xml Data based on the Sorting params passed
	 *
	 * @param hTable
	 *            A hashtable containing sorting info
	 * @param sElementList
	 *            Name of the XML list tag. (ex: MachineList)
	 * @param sElement
	 *            Name of the XML element tag on which we derive the sort
	 * @param sElementCondition
	 *           Condition to be attached to sElement. <br>
	 *           Ex. [Name='value']
	 * @param sDefaultSort
	 *            Default sorting element.
	 * @param sDefaultOrder
	 *            Default sorting order.
	 * @param sDataType
	 *            The data type of the nodes we are comparing. Acceptable values
	 *            include "text" or "number".
	 * @param sSecondarySort
	 *            The object type followed by a dash and the sort field
	 * @param sSecondaryOrder
	 *            "ascending" or "descending", set to null if sSecondarySort is
	 *            null
	 * @param sSecondaryDataType
	 *            The data type of the nodes we are comparing. Acceptable values
	 *            include "text" or "number".
	 * @param oXmlData
	 *            Raw Xml Data to be sorted.
	 * @return
	 *            TempFile containing sorted xml data.
	 */
	public TempFile sortRawXml(
			Hashtable hTable,
			String sElementList,
			String sElement,
			String sElementCondition,
			String sDefaultSort,
			String sDefaultOrder,
			String sDataType,
			String sSecondarySort,
			String sSecondaryOrder,
			String sSecondaryDataType,
			SmartString oXmlData,
			boolean bFirstTime,
			List<IUserActionType> actionList)
	{
		// Any exception along the way is logged and turns into a null result.
		try
		{
			setSortingParams(hTable, sDefaultSort, sDefaultOrder, bFirstTime);

			// The primary sort uses the key and order resolved by setSortingParams, not the raw
			// defaults.
			_newXsl = transformSortingXsl(
						sElementList,
						sElement,
						sElementCondition,
						_sortKey,
						_prevSortOrder,
						sDataType,
						sSecondarySort,
						sSecondaryOrder,
						sSecondaryDataType);

			// A missing LoginName yields null, which makes getReflectionXmlString emit
			// default-locale labels and no permission block.
			String userID = (String)hTable.get("LoginName");

			_wrappedRawXmlData = getReflectionXmlString(oXmlData, userID, actionList);

			TempFile rep = _oXslEngine.TransformWithXslString(_wrappedRawXmlData, _newXsl);

			return rep;
		}
		catch (Exception e)
		{
			Logger.ERROR("Error Sorting Raw Xml Data.", e);

			return null;
		}
	}

	/**
	 * Resolves the sort key and order for this request. Example: not first time, SortType and
	 * PrevSortType both Name, PrevSortOrder ascending and SortOrder descending gives key Name and
	 * order descending. If PrevSortType were Size instead, the order is also descending. On the
	 * first call, or with no PrevSortOrder, the defaults win.
	 */
	private void setSortingParams (	Hashtable hTable,
							String defaultSort,
							String sDefaultOrder,
							boolean bFirstTime)
	{
		// Stored only when present, so a value set by an earlier call on the same instance
		// survives.
		String dataType = (String)hTable.get (ReflectionTransformer.c_SORTING_DATA_TYPE_KEY);
		if (dataType != null)
		{
			_sortKeyDataType = dataType;
		}

		_sortKey = (String)hTable.get (ReflectionTransformer.c_SORTING_TYPE_KEY);

		// An empty or missing sort type falls back to the default, as does every first request.
		if (bFirstTime || _sortKey == null || _sortKey.length() == 0)
		{
			_sortKey = defaultSort;
		}

		_prevSortKey = (String)hTable.get (ReflectionTransformer.c_PREV_SORTING_TYPE_KEY);
		_prevSortOrder = (String)hTable.get (ReflectionTransformer.c_PREV_SORTING_ORDER_KEY);

		// When PrevSortType is missing but PrevSortOrder is set, the order from the table is kept
		// as is.
		if (bFirstTime || _prevSortOrder == null || _prevSortOrder.length() == 0)
		{
			_prevSortOrder = sDefaultOrder;
		}
		else if(_prevSortKey != null)
        {
            //see if last order has to be in aecending or descending
            if(_prevSortKey.equals(_sortKey))
            {
            	// previous sort type was the same so we can rever the order
            	String sortOrder = (String)hTable.get (ReflectionTransformer.c_SORTING_ORDER_KEY);
            	// Same key but no SortOrder in the table keeps PrevSortOrder unchanged.
            	if (sortOrder != null && !"".equals (sortOrder))
            	{
            		_prevSortOrder = sortOrder;
            	}
            }
            else
            {
            	// A newly chosen column always starts descending.
            	_prevSortOrder = ReflectionTransformer.c_ORDER_DESCENDING;
            }
        }

		_prevSortKey = _sortKey;
	}

	/**
	 * Loads SortRawData.xsl on every call and edits the loaded copy in memory. Returns the edited
	 * stylesheet text, or null when an expected node is missing or any step throws.
	 */
	private String transformSortingXsl(String sTemplateList, String sTemplateElement, String sElementCondition,
								String sPrevSort, String sPrevOrder, String sDataType,
								String sSecondarySort, String sSecondaryOrder,
								String sSecondaryDataType)
	{
		String c_XSL_PATH = IZenmerenConstants.c_UI_PATH +IZenmerenConstants.c_XSL_PATH;
		String xslPath = _path + c_XSL_PATH + c_SORTING_XSL_NAME;
		String sCondition = null;
		File docFile = new File(xslPath);
		JDocument doc = new JDocument(docFile);
		try
		{
			// A null condition becomes empty, so the select is just the element name.
			if (sElementCondition == null)
			{
				sCondition = "";
			}
			else
			{
				sCondition = sElementCondition;
			}
			// The placeholder template is found by its match value TemplateList, then retargeted
			// to the caller's list tag, e.g. MachineList.
			JElement templateListElement = doc.getNodeByAttribute(c_XSL_TEMPLATE, c_XSL_MATCH, c_TEMPLATE_LIST);
			if (templateListElement == null) return null;
			templateListElement.addAttribute(c_XSL_MATCH, sTemplateList);
			// Relies on the stylesheet's fixed layout: the element that gets the select is the
			// next sibling of the template's first grandchild.
			JElement templateElement = templateListElement.getFirstChild().getFirstChild().getNextSibling();
			if (templateElement == null) return null;
			// Example: sElement Machine with condition [Name='value'] yields select
			// Machine[Name='value'].
			templateElement.addAttribute(c_XSL_SELECT, sTemplateElement + sCondition );
			// Its first child is the primary xsl:sort, which receives key, order and data type.
			JElement element = templateElement.getFirstChild();
			if (element == null) return null;
			element.addAttribute(c_XSL_SELECT, sPrevSort);
			element.addAttribute(c_XSL_ORDER, sPrevOrder);

			// An explicit data type from the caller wins over the one taken from the request
			// table; with neither, no data-type attribute is set.
			if (sDataType != null)
				element.addAttribute(c_XSL_DATA_TYPE, sDataType);
			else if(_sortKeyDataType != null)
				element.addAttribute(c_XSL_DATA_TYPE, _sortKeyDataType);

			// A secondary sort is added only when it differs from the primary key; one on the same
			// key would add nothing.
			if(sSecondarySort != null && !sSecondarySort.equals(sPrevSort))
			{
				Hashtable attr = new Hashtable(3);
				attr.put(c_XSL_SELECT, sSecondarySort);
				attr.put(c_XSL_ORDER, sSecondaryOrder);
				if (sSecondaryDataType != null)
					attr.put(c_XSL_DATA_TYPE, sSecondaryDataType);
				templateElement.addChild(c_XSL_SORT, attr);
				attr = null;
			}
			// The serialized stylesheet goes to the XSL engine as a string.
			return doc.toString();
		}
		catch (Exception siteException)
		{
			Logger.ERROR("Couldn't update sorting xsl", siteException);
			return null;
		}
	}

	private void setSortingString(String sPrevSort, String sPrevOrder)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(c_START_PREVIOUS_SORT);
		sb.append(sPrevSort);
		sb.append(c_CLS_PREVIOUS_SORT);
		sb.append(c_START_PREVIOUS_ORDER);
		sb.append(sPrevOrder);
		sb.append(c_CLS_PREVIOUS_ORDER);
		_sSortingString = sb.toString();
	}

	/**
	 * The arguments matter only on the first call per instance; afterwards the cached fragment is
	 * returned.
	 */
	private String getSortingString(String sPrevSort, String sPrevOrder)
	{
		if (_sSortingString != null)
			return _sSortingString;
		setSortingString(sPrevSort, sPrevOrder);
		return _sSortingString;
	}

	/**
	 * Assembles the document the stylesheet runs on, in a fixed order, all inside one Reflection
	 * element: raw data, then permissions and labels, license flags and previous sort state. Reads
	 * _prevSortKey and _prevSortOrder, so they hold this request's values only after
	 * setSortingParams has run.
	 */
	public SmartString getReflectionXmlString(SmartString sXmlData, String loginName, List<IUserActionType> actions)
	{
		UsersManager usersManager = UsersManagerFactory.getUsersManager();
		SmartString smS = new SmartString();
	    smS.append (c_START_REFLECTION_TAG);
	    smS.append(sXmlData);

		// add user permission block and labels
		if(loginName == null)
        {
        	// Anonymous callers get default-locale labels and no Permission element.
        	smS.append (LocaleManager.getInstance().getLabelsXml(ReflectionTransformer.c_DEFAULT_LOCALE_ID));
        }
		else
		{
			smS.append(buildUserPermissionBlock(loginName, actions));
	        // Labels follow the user's own locale.
	        SiteUser user = usersManager.getUser(loginName);
	        smS.append (LocaleManager.getInstance().getLabelsXml(user.getLocaleId()));
		}

		// add license data
		smS.append(buildLicenseBlock());

	    smS.append(getSortingString(_prevSortKey, _prevSortOrder));

	    smS.append (c_CLS_REFLECTION_TAG);

		return smS;
	}

	/**
	 * Each flag is written as 1 or 0 and each counter as a decimal number, e.g.
	 * <License><LiteVSE>0</LiteVSE><Monitor>3</Monitor>...</License>.
	 */
	private String buildLicenseBlock()
	{
		StringBuilder builder = new StringBuilder();
		SiteManager manager = SiteManagerFactory.getSiteManager();
		builder.append(c_LICENSE_TAG);
		builder.append(c_IS_LITE_TAG);
		builder.append(manager.isLiteVSE() ? "1" : "0");
		builder.append(c_CLS_IS_LITE_TAG);

		builder.append(c_MONITOR_TAG);
		builder.append(Short.toString(manager.getManagementAddOns()));
		builder.append(c_CLS_MONITOR_TAG);

		builder.append(c_PROACTIVE_TAG);
		builder.append(Long.toString(manager.getProActive()));
		builder.append(c_CLS_PROACTIVE_TAG);

		builder.append(c_BRANDING_TAG);
		builder.append(manager.isRebrandedVSE() ? "1" : "0");
		builder.append(c_CLS_BRANDING_TAG);

		builder.append(c_CLS_LICENSE_TAG);
		return builder.toString();
	}


	/**
	 * Emits the user type, then one element per requested action holding 1 when allowed and 0
	 * otherwise; with a null list only the user type is written.
	 */
	private String buildUserPermissionBlock(String loginName, List<IUserActionType> actions)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(c_PERMISSION_TAG);
        UsersManager usersManager = UsersManagerFactory.getUsersManager();
        ActionManager actMng = ActionManagerFactory.getActionManager();

        if(loginName != null)
        {
	        builder.append(c_USER_TYPE_TAG);
	        builder.append(usersManager.getUserType(loginName));
	        builder.append(c_CLS_USER_TYPE_TAG);

	        if(actions != null)
	        {
	        	for (IUserActionType actionType : actions)
		        {
		        	boolean permissionGranted;
		        	String tagName = resolveTagName(actionType);
		        	builder.append("<" + tagName + ">");
		        	try
		        	{
		        		// A failed permission check counts as denied instead of aborting the whole
		        		// block.
		        		permissionGranted = actMng.isActionSupported(loginName, actionType);
		        	}
		        	catch (Exception e)
		        	{
		        		permissionGranted = false;
		        	}
		        	if(permissionGranted)
		        		builder.append("1");
		        	else
		        		builder.append("0");
		        	builder.append("</" + tagName + ">");
		        }
			}
        }


        builder.append(c_CLS_PERMISSION_TAG);
        return builder.toString();
    }


	/**
	 * The two product-line variants reuse the tag names of their general actions, so the
	 * stylesheet reads one tag for both; every other action uses its own name.
	 */
	private String resolveTagName (IUserActionType type)
	{
		String typeName = null;
		switch (type)
		{
			case UPDATE_ANALYSIS_RULE_OF_PRODUCT_LINE:
				typeName = IUserActionType.UPDATE_ANALYSIS_RULE.toString();
				break;
			case RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE:
				typeName = IUserActionType.RESTORE_ANALYSIS_RULE.toString();
				break;
			default:
				typeName = type.toString();
		}
		return typeName;
	}
}
