/*
 * Keeps one shared OPCService that owns the repository of per-device OPC node mappings, created on
 * the first getInstance call through a holder class. Property configuration files are parsed into
 * indexed and non-indexed property instances and written to the repository by first deleting the
 * device's nodes and then adding both sets. Node-list lookups fill each subscription property with
 * its NodeIds. Both the rewrite block and the lookup lock this same instance, so a lookup never
 * sees a device halfway between deletion and insertion.
 */
package com.weltetra.protocol.opc;

import com.weltetra.common.IMessageConstants;
import com.weltetra.domain.productline.InvalidPLSettingsException;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.opcfoundation.ua.builtintypes.NodeId;

public class OPCService {
	private OPCRepository opcRepository;

	/**
	 * Both catch branches log the same message, and on either failure opcRepository is left unset.
	 */
	private OPCService() {
		try {
			opcRepository = new OPCRepositoryImpl();
		} catch (IOException e) {
			Logger.ERROR("Failed to create OPCRepository - subsequent operations depending on OPC DB will fail.", e);
		} catch (ClassNotFoundException e) {
			Logger.ERROR("Failed to create OPCRepository - subsequent operations depending on OPC DB will fail.", e);
		}
	}
	
	/**
	 * The JVM initialises this holder only when getInstance first reads it, which makes creation
	 * lazy and run once without explicit locking.
	 */
	private static class Singleton {
		public static OPCService opcService = new OPCService();
	}
	
	public static OPCService getInstance() {
		return Singleton.opcService;
	}

	/**
	 * Replaces each property's node set with the repository's list for this device and property
	 * id. It locks the same monitor as the delete-and-insert block.
	 */
	synchronized void initNodeIdList(String deviceId, Set<SubscriptionBasedProperty> properties) {
		
		for (SubscriptionBasedProperty property : properties) {
			final Set<NodeId> set = opcRepository.getNodeList(deviceId, property.getId());
			property.setNodeSet(set);
		}
	}
	
	/**
	 * Imports property configuration file into PL opc_nodes in DB
	 *
	 * @param propertyConfigurationFile
	 *            PL configuration .xml file 
	 * 
	 * @throws InvalidPLSettingsException
	 */
	public void writePropertyConfigurationToDB(String deviceSn, File propertyConfigurationFile)
			throws InvalidPLSettingsException {
		// A null file is silently ignored, and the stored nodes are left untouched.
		if (propertyConfigurationFile == null) {
			return;
		}

		try {
			// Parsing happens before the lock is taken, so a malformed file throws before any
			// stored nodes are deleted.
			PropertyConfiguration propertyConfiguration = new PropertyConfiguration(propertyConfigurationFile.getAbsolutePath());
			Map<Index, Set<PropertyInstance>> propertyMap = propertyConfiguration.getIndexedProperties();
			Set<PropertyInstance> propertySet = propertyConfiguration.getNonIndexedProperties();
			// Synchronize to deny node reading during node deletion and insertion
			synchronized (this) {
				//Delete all nodes
				opcRepository.deleteAllPropertiesOfDevice(deviceSn);
				
				//Write indexed and non-indexed properties
				opcRepository.addProperties(deviceSn, propertyMap);
				opcRepository.addProperties(deviceSn, propertySet);
			}
		}
		catch (PropertyConfigurationException e) {
			Logger.ERROR("Failed to import the OPC property configuration file. " + e);
			// An absent cause becomes an empty string, so the message argument array never holds
			// null.
			String causeMessage = e.getCause() == null ? "" : e.getCause().getMessage();
			throw new InvalidPLSettingsException(e.getMessage(), IMessageConstants.c_MSG_ID_OPC_PROPERTY_CONFIGURATION_FILE_IMPORT_FAILURE, 
					new String[] {causeMessage});
		}
		
	}

	public synchronized void deleteAllPropertiesOfDevice(String deviceId) {
		opcRepository.deleteAllPropertiesOfDevice(deviceId);
	}
}
