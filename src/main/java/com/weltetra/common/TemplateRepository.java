/*
 * Loads four fixed text templates once, when the singleton is first requested, and serves them by
 * file name. getTemplate returns null for any other name.
 */
package com.weltetra.common;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.SiteManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Templates repository
 */
public class TemplateRepository {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile TemplateRepository instance;
	private Map<String, String> templates = new HashMap<String, String>();
	
	private TemplateRepository() {
		loadTemplate("KnowledgeAlarmEmailSubject.txt");
		loadTemplate("KnowledgeAlarmEmailBody.txt");
		loadTemplate("PrivateFileSharingEmailSubject.txt");
		loadTemplate("PrivateFileSharingEmailBody.txt");
	}
	
	public static TemplateRepository getInstance() {
		if (instance == null) {
			synchronized (TemplateRepository.class) {
				// Checked again under the lock, so two threads that both saw null build only one
				// repository.
				if (instance == null) {
					instance = new TemplateRepository();
				}
			}
		}
		return instance;
	}
	
	// A custom template overrides the default one of the same name
	private void loadTemplate(String fileName) {
		// The custom directory is tried first and the default template directory only when no
		// custom file exists.
		String path = SiteManager.getPathForCustom()+fileName;
		if (!HandleFiles.isExists(path)) {
			path = SiteManager.getPathForTemplates()+fileName;
		}
		templates.put(fileName, HandleFiles.readToString(path));
	}
	
	public String getTemplate(String fileName) {
		return templates.get(fileName);
	}

}
