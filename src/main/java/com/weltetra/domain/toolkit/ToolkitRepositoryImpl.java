/*
 * Keeps toolkits in a name-keyed map that is mirrored to an index file, with each toolkit's
 * content file stored beside it under the toolkit's name. The constructor rebuilds the map from
 * the index. Every add or delete changes the content file first, then rewrites the whole index
 * from the map. Public methods are synchronized on the instance. The index is XStream XML,
 * encrypted when an Encryptor is set.
 */
package com.weltetra.domain.toolkit;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.util.Encryptor;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ToolkitRepositoryImpl
implements ToolkitRepository {
	
	/**
	 * Files are named by plain concatenation onto path, so it needs a trailing separator: "/t/"
	 * gives "/t/index.txt", but "/t" gives "/tindex.txt".
	 */
	private static String path = ConfigurationParameters.getInstance().getToolkitFilesPath();
	private static String indexFile = path + "index.txt";
	
	private Encryptor encryptor; // used for encrypting the index file
	private Map<String, Tool> toolkits = new HashMap<String, Tool>();
	private XStream xStream = new XStream();
		
	public ToolkitRepositoryImpl () {
		xStream.allowTypesByWildcard(new String[] {"com.weltetra.domain.toolkit.**"});
		init();
	}
	
	public synchronized void addToolkit(Tool toolkit) {
		File repositoryFile = new File ( path + toolkit.getName() );
		// The content file is moved into the repository directory under the toolkit name, and the
		// Tool is repointed at the moved file; a second toolkit with the same name replaces the
		// map entry.
		HandleFiles.moveFile( toolkit.getContent().getAbsolutePath(), repositoryFile.getAbsolutePath() );
		toolkit.setContent(repositoryFile);
		toolkits.put(toolkit.getName(), toolkit);
		flush();
	}
	
	public synchronized void deleteToolkit(String toolkitName)
		throws ToolkitNotFoundException {
		if(!toolkits.containsKey(toolkitName)) {
			 throw new ToolkitNotFoundException(toolkitName);
		 }
		 Tool toolkit = toolkits.remove(toolkitName);
		 toolkit.delete();
		 flush();
	}
	 
	public synchronized Tool getToolkit(String toolkitName) {
		return toolkits.get(toolkitName);
	}
	
	public synchronized Collection getAllToolkits() {
		// If the index file has vanished, it is rewritten from the map before the copy
		// is returned.
		verifyExistenceOfIndexFile();
		return new HashSet<Tool>( toolkits.values() );
	}

	private void verifyExistenceOfIndexFile() {
		if ( !HandleFiles.isExists(indexFile) ) {
			// The index is rewritten from the entries held in memory.
			flush();
		}
	}

	private void flush() {
		// The values are stored as a Set, the same shape that init casts the parsed index back to.
		Set<Tool> set = new HashSet<Tool>(toolkits.values());
		String data = xStream.toXML(set);
		if (encryptor != null) {
			data = encryptor.encryptString(data);
		}
		HandleFiles.writeToFile(indexFile, data, false, false);
	}
	
	private String load() {
		String data = null;
		if (HandleFiles.isExists(indexFile)) {
		    data = HandleFiles.readToString( indexFile );
		}
		if (encryptor != null) {
		    data = encryptor.decryptString(data);
		}
		return data;
	}

	/**
	 * This only affects later flushes: init runs in the constructor while this field is still
	 * null, so init always reads the index without decryption.
	 */
	public void setEncryptor(Encryptor encryptor) {
		this.encryptor = encryptor;
	}
	
	private void init() {
		try {
			if (!HandleFiles.isExists(path)) { //init the dir
				HandleFiles.createDir(path);
			}
			String data = load();
			//if no data exists, it is first init
			if (data == null) {
				// A missing index wipes and recreates the directory, dropping any content files
				// left without an index entry.
				HandleFiles.deleteDir(path);
				HandleFiles.createDir(path);
				return;
			}
			Set set = (Set)xStream.fromXML(data);
			Iterator itr = set.iterator();
			Tool toolkit;
			File content;
			while (itr.hasNext()) {
				toolkit = (Tool) itr.next();
				content = new File(path + toolkit.getName());
				// Entries whose content file is missing are dropped from the map only. init does
				// not flush, so the index keeps those entries until the next flush.
				if ( content.exists() ) {
				    toolkit.setContent(content);
				    toolkits.put(toolkit.getName(), toolkit);
				}
			}
		}catch(XStreamException e) {
			Logger.ERROR("Exception while initializing toolkit from index file:"+e.getMessage());
			HandleFiles.deleteDir(path);
			HandleFiles.createDir(path);
		}
	}
}
