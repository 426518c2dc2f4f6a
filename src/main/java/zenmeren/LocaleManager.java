package zenmeren;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The singleton LocaleManager class which gets and holds all supported locales.
 * 
 */
public class LocaleManager
{
	/**
	 * Singleton holder
	 */
	private static class Singleton {
        public final static LocaleManager instance = new LocaleManager();
    }

	private Map<String, Locale> localeMap;
	private Map<String, String> displayNameIdMap;
	public static final String c_PROPERTY_BASE_NAME_LABELS = "labels";
	public static final String c_PROPERTY_BASE_NAME_ALARMS = "alarms";
		
	/**
	 * Private C'tor. Initializing maps
	 */
	private LocaleManager()
	{
		localeMap = new HashMap<String, Locale>();
		displayNameIdMap = new HashMap<String, String>();

		// Load all supported locales from the locales path
		loadSupportedLocales();
	}

	/**
	 * Gets the one and only instance of the LocaleManager
	 * 
	 * @return The instance of LocaleManager
	 */
	public static LocaleManager getInstance()
	{
		return Singleton.instance;
	}

	/**
	 * Getting a labels XML for the given locale
	 * 
	 * @param localeId
	 *            - the requested locale id
	 * @return A string, populated by XML tags in the format: <Localization> <_key_1>
	 *         <value_1> </_key_1> ..... </Localization>
	 */
	public synchronized String getLabelsXml(String localeId)
	{
		String sDisplayName = getDisplayName(localeId);						
		return buildXmlFromResourceBundle(c_PROPERTY_BASE_NAME_LABELS, localeMap.get(sDisplayName));
	}

	public synchronized String getDisplayName(String localeId)
	{
		return displayNameIdMap.get(localeId);
	}

	public synchronized Locale getLocale(String localeId)
	{
		return localeMap.get(getDisplayName(localeId));
	}

	public synchronized String getLocaleId(String displayName)
	{
		return localeMap.get(displayName).toString();
	}

	public synchronized Set<String> getLocaleIdSet()
	{
		return new HashSet<String>(displayNameIdMap.keySet());
	}

	public synchronized int getNumOfLocales()
	{
		return displayNameIdMap.size();
	}

	public synchronized Collection<String> getAllLocalesDisplayNames()
	{
		loadSupportedLocales();
		return new ArrayList<String>(displayNameIdMap.values());
	}

	public String getPropertyKeyValue(String baseName, String localeId, String key)
	{
		String rValue = "";
		ResourceBundle resourceBundle = getBundle(baseName, getLocale(localeId));
		if (resourceBundle == null)
		{
			return rValue;
		}
		try
		{
			rValue = resourceBundle.getString(key);
		}
		catch (MissingResourceException mre)
		{
			Logger.ERROR("Failed to get the key value from the resource bundle: " + mre.toString());
		}
		
		return rValue;
	}
	
	private String buildXmlFromResourceBundle(String sBasename, Locale locale)
	{
		StringBuilder sb = new StringBuilder();

		// Append root element tag: Example: <Localization>...</Localization>
		sb.append('<');
		sb.append("Localization");
		sb.append('>');

		// Get a ResourceBundle object
		ResourceBundle resourceBundle = getBundle(sBasename, locale);
		Enumeration<String> eBundleKeys = resourceBundle != null ? resourceBundle.getKeys() : Collections.<String>emptyEnumeration();
		
		while (eBundleKeys.hasMoreElements())
		{
			// Append Internal tags: Example: <_key>value_key</_key>
			String key = eBundleKeys.nextElement();
			sb.append('<');
			sb.append(key);
			sb.append('>');
			sb.append(StringUtils.escape(resourceBundle.getString(key)));
			sb.append('<');
			sb.append('/');
			sb.append(key);
			sb.append('>');
		}

		sb.append('<');
		sb.append('/');
		sb.append("Localization");
		sb.append('>');
		
		return sb.toString();
	}

	/**
	 * Loads the UTF-8 properties bundle for the given base name and locale
	 * 
	 * @return the bundle, or null if it could not be loaded
	 */
	private ResourceBundle getBundle(String sBasename, Locale locale)
	{
		ResourceBundle resourceBundle = null;
		try
		{
			resourceBundle = new UTF8BundleControl().newBundle(sBasename, locale, "properties", getClass().getClassLoader(), true);
		}
		catch (Exception e)
		{
			Logger.ERROR(e.getMessage(), e);
		}
		return resourceBundle;
	}

	private boolean isValidLocale(String languageStr, String countryStr)
	{
		if (Arrays.asList(Locale.getISOCountries()).contains(countryStr) && Arrays.asList(Locale.getISOLanguages()).contains(languageStr))
		{
			return true;
		}
		
		return false;
	}

	private void loadSupportedLocales()
	{
		// Clearing the existing locales maps
		localeMap.clear();
		displayNameIdMap.clear();
		
		int count = 0;
		int numOfLocales = SiteManagerFactory.getSiteManager().getNumOfLocales();
		File[] fileList = HandleFiles.getFileList(SiteManagerFactory.getSiteManager().getLocalesPath());
		// let's scan all the property files
		
		for (int i = 0; i < fileList.length; i++)
		{
			String currentFile = fileList[i].getName();
			
			// check if this file is well formatted
			if (currentFile.matches("labels_[a-zA-Z][a-zA-Z]_[a-zA-Z][a-zA-Z]\\.properties"))
			{
				// extract the language and country from the filename
				String str[] = currentFile.split("[_]|[.]");
				String languageStr = str[1];
				String countryStr = str[2];
				
				// if it is a valid language and country, then, add it
				if (isValidLocale(languageStr, countryStr))
				{
					if (count >= numOfLocales)
					{
						break;
					}
					
					Locale locale = new Locale(languageStr,countryStr);
					String localeId = locale.toString();
					String displayName = locale.getDisplayName(locale);
					
					displayNameIdMap.put(localeId, displayName);
					localeMap.put(displayName, locale);
					count++;						
				}
			}
		}
	}
}
