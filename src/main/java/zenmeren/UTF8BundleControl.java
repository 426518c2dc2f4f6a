package zenmeren;

import com.weltetra.domain.management.SiteManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the label bundles (&lt;base&gt;_&lt;ll&gt;_&lt;CC&gt;.properties) from the site's Locales folder, read as UTF-8.
 */
public class UTF8BundleControl extends ResourceBundle.Control {

	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		File file = new File(SiteManagerFactory.getSiteManager().getLocalesPath(),
				toResourceName(toBundleName(baseName, locale), "properties"));
		if (!file.isFile())
			return null;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
