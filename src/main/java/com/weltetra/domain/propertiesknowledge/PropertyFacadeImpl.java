/*
 * Combines property knowledge read from PropertyRepository with analysis-rule threshold values
 * stored per product line and per device in AnalysisRuleLocalValuesRepository, producing
 * LocalPropKnowledge results. Read methods fetch the original properties, look up local values by
 * the analysis-rule id as a string, and attach them through mergeMapOfProperties or mergeProperty;
 * product-line reads pass null for the device side. Importing analysis rules reconciles stored
 * local values when the repository reports changes. It rebuilds the id-to-rule map and deletes
 * values whose rule is gone or whose condition type changed, first for the product line and then
 * for each of its devices. The remaining public methods forward threshold add, update and delete
 * calls and log them.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PropertyFacadeImpl implements PropertyFacade {

	/**
	 * Created in the constructor as PropertyRepositoryCached, so lookups by property ids, imports
	 * and product-line deletion go through its per-product-line cache handling.
	 */
	PropertyRepository propertyRepository;
	AnalysisRuleLocalValuesRepository analysisRuleLocalValuesRepository;

	/**
	 * Package-private, and construction fails with whatever either repository constructor throws.
	 */
	PropertyFacadeImpl() throws Exception {
		this.analysisRuleLocalValuesRepository = new AnalysisRuleLocalValuesRepositoryImpl();
		this.propertyRepository = new PropertyRepositoryCached();
	}

	/**
	 * Both product-line and device values are attached to each property; the list order follows
	 * HashMap iteration, not property id.
	 */
	public List<LocalPropKnowledge> getAllPropertiesForDevice(String plId, String deviceId) {

		Map<Integer, PropKnowledge> originPropertiesMap = propertyRepository.getAllProperties(plId);
		Map<String, AnalysisRuleLocalValuesEntity> plARLocalValues = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForProductLine(plId);
		Map<String, AnalysisRuleLocalValuesEntity> deviceARLocalValues = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForDevice(deviceId);

		Map<Integer, LocalPropKnowledge> result = mergeMapOfProperties(originPropertiesMap, plARLocalValues,
				deviceARLocalValues);
		// The list holds one entry per property id, because the merged map is keyed by that id.
		List<LocalPropKnowledge> resultList = new ArrayList<>(result.size());

		resultList.addAll(result.values());
		Logger.LOG("All properties for Device were successfully retreived from DB. Device: " + deviceId + ", PL:"
				+ plId + ", properties count: " + resultList.size());
		return resultList;
	}

	public List<LocalPropKnowledge> getAllPropertiesForProductLine(String plId) {

		Map<Integer, PropKnowledge> originPropertiesMap = propertyRepository.getAllProperties(plId);
		Map<String, AnalysisRuleLocalValuesEntity> plARLocalValues = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForProductLine(plId);
		// A null device map makes mergeMapOfProperties skip all device lookups.
		Map<Integer, LocalPropKnowledge> result = mergeMapOfProperties(originPropertiesMap, plARLocalValues, null);

		List<LocalPropKnowledge> resultList = new ArrayList<>(result.size());
		resultList.addAll(result.values());
		Logger.LOG("All properties for PL were successfully retreived from DB. PL:" + plId + ", properties count: "
				+ resultList.size());
		return resultList;
	}

	/**
	 * The int rule id becomes a string because local values are keyed by strings, e.g. arId 42 is
	 * looked up as "42".
	 */
	public LocalPropKnowledge getPropertyForProductLineByAnalysisRuleId(String plId, int arId) {
		PropKnowledge propKnowledge = propertyRepository.getPropertyWithSingleAnalysisRule(plId, arId);
		AnalysisRuleLocalValuesEntity plARLocalValues = analysisRuleLocalValuesRepository
				.getThresholdValueOfProductLine(plId, String.valueOf(arId));
		// A null local value is skipped by mergeProperty, so the property then carries only its
		// original rule data.
		LocalPropKnowledge result = mergeProperty(propKnowledge, plARLocalValues, null);
		Logger.LOG("Propertie for PL by Analysis Rule was successfully retreived from DB. PL:" + plId + ", AR ID: "
				+ arId);

		return result;
	}

	public LocalPropKnowledge getPropertyForDeviceByAnalysisRuleId(String plId, String deviceId, int arId) {

		PropKnowledge propKnowledge = propertyRepository.getPropertyWithSingleAnalysisRule(plId, arId);
		AnalysisRuleLocalValuesEntity plARLocalValues = analysisRuleLocalValuesRepository
				.getThresholdValueOfProductLine(plId, String.valueOf(arId));
		AnalysisRuleLocalValuesEntity deviceARLocalValues = analysisRuleLocalValuesRepository
				.getThresholdValueOfDevice(deviceId, String.valueOf(arId));

		// Product-line and device values are passed separately; neither replaces the other here.
		LocalPropKnowledge result = mergeProperty(propKnowledge, plARLocalValues, deviceARLocalValues);
		Logger.LOG("Propertie for Device by Analysis Rule was successfully retreived from DB. PL:" + plId + ", Device:"
				+ deviceId + ", AR ID: " + arId);

		return result;

	}

	/**
	 * For each property, every analysis rule is looked up in the product-line map, which must be
	 * non-null, and then in the device map if one is given. Example: a property with rules 7 and
	 * 9, a product-line map holding "7" and a device map holding "9" gets one product-line value
	 * and one device value attached.
	 */
	private Map<Integer, LocalPropKnowledge> mergeMapOfProperties(Map<Integer, PropKnowledge> originPropertiesMap,
			Map<String, AnalysisRuleLocalValuesEntity> plARLocalValues,
			Map<String, AnalysisRuleLocalValuesEntity> deviceARLocalValues) {
		Map<Integer, LocalPropKnowledge> result = new HashMap<Integer, LocalPropKnowledge>();
		for (Integer propKnowledgeId : originPropertiesMap.keySet()) {
			PropKnowledge propKnowledge = originPropertiesMap.get(propKnowledgeId);
			LocalPropKnowledge lPRopertyKnowledge = new LocalPropKnowledge(propKnowledge);

			for (AREntity arEntity : propKnowledge.getArList()) {
				AnalysisRuleLocalValuesEntity arLocalValuesEntity = plARLocalValues
						.get(String.valueOf(arEntity.get_id()));
				if (arLocalValuesEntity != null) {
					lPRopertyKnowledge.addLocalARValuesForProductLine(arLocalValuesEntity);
				}
				if (deviceARLocalValues != null) {
					arLocalValuesEntity = deviceARLocalValues.get(String.valueOf(arEntity.get_id()));
					if (arLocalValuesEntity != null) {
						lPRopertyKnowledge.addLocalARValuesForDevice(arLocalValuesEntity);
					}
				}
			}
			// Keyed by the property's own prop id rather than the loop key; if two entries share a
			// prop id, the later one replaces the earlier.
			result.put(propKnowledge.getPropData().get_propId(), lPRopertyKnowledge);
		}
		return result;
	}

	/**
	 * Single-rule counterpart of mergeMapOfProperties; either local value may be null and is then
	 * left out.
	 */
	private LocalPropKnowledge mergeProperty(PropKnowledge originProperty,
			AnalysisRuleLocalValuesEntity plARLocalValues, AnalysisRuleLocalValuesEntity deviceARLocalValues) {
		LocalPropKnowledge lPRopertyKnowledge = new LocalPropKnowledge(originProperty);
		if (plARLocalValues != null) {
			lPRopertyKnowledge.addLocalARValuesForProductLine(plARLocalValues);
		}
		if (deviceARLocalValues != null) {
			lPRopertyKnowledge.addLocalARValuesForDevice(deviceARLocalValues);
		}

		return lPRopertyKnowledge;
	}

	/**
	 * The ids are handed to a repository method declared for Vector<Integer>, so they are expected
	 * to be Integer values; only those properties are merged, but the threshold maps are loaded in
	 * full.
	 */
	public Map<Integer, LocalPropKnowledge> getPropertiesForDevice(String plId, String deviceId, Vector propsIds) {

		Hashtable<Integer, PropKnowledge> originPropertiesMap = propertyRepository.getPropsKnowledgeById(plId, propsIds);
		Map<String, AnalysisRuleLocalValuesEntity> plARLocalValues = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForProductLine(plId);
		Map<String, AnalysisRuleLocalValuesEntity> deviceARLocalValues = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForDevice(deviceId);
		Map<Integer, LocalPropKnowledge> result = mergeMapOfProperties(originPropertiesMap, plARLocalValues,
				deviceARLocalValues);

		Logger.LOG("All properties by the list of property IDs were successfully retreived for Device. PL: " + plId
				+ ", Device: " + deviceId);
		return result;
	}

	/**
	 * Returns the repository table without merging local values; through the cached repository,
	 * entries served from the cache are clones.
	 */
	public Map<Integer, PropKnowledge> getOriginalProperties(String plId, Vector propsIds) {

		Map<Integer, PropKnowledge> result = propertyRepository.getPropsKnowledgeById(plId, propsIds);
		Logger.LOG("All original properties by the list of property IDs were successfully retreived. PL: " + plId);
		return result;
	}

	/**
	 * The order matters: the import runs first, and the cached repository then drops its cache.
	 * Rules are re-read afterwards so cleanup sees the new set. When the repository reports no
	 * changes, all local values are kept. Any failure propagates, leaving later devices
	 * unprocessed.
	 */
	public void importAnalysisRules(String plId, TempFile i_file) throws Throwable {
		Logger.SYSTEM("Start importing Analysis Rules, PL " + plId);
		boolean isChangesDone = propertyRepository.importAnalysisRules(plId, i_file);
		if (isChangesDone) {
			Map<String, AREntity> allAROfPL = getAllOriginalAnalysisRules(plId);
			manageLocalValuesForPL(plId, allAROfPL);

			// Each device serial number's string form is used as the device id for its threshold
			// values.
			List<DeviceSN> deviceIdsList = DeviceFacadeFactory.getDeviceFacade().getAllSNsByPL(plId);
			for (DeviceSN id : deviceIdsList) {
				manageLocalValuesForDevice(allAROfPL, id.toString());
			}
		}
		Logger.SYSTEM("Import of Anlysis Rule for PL done successfully. PL: " + plId);
	}

	/**
	 * A device value is kept only if its rule still exists and its stored condition equals the
	 * imported condition type as a string. For example, stored "2" against imported type 3 is
	 * deleted.
	 */
	private void manageLocalValuesForDevice(Map<String, AREntity> allAROfPL, String id) throws Exception {
		Map<String, AnalysisRuleLocalValuesEntity> allLocalAROfDevice = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForDevice(id);
		List<String> arIdsToBeDeleted = new ArrayList<>();

		for (AnalysisRuleLocalValuesEntity entity : allLocalAROfDevice.values()) {
			AREntity arOfImportedPL = allAROfPL.get(entity.getAnalysisRuleId());
			if (arOfImportedPL == null || !entity.getAnalysisRuleCondition()
					.equals(String.valueOf(arOfImportedPL.get_condition().get_type()))) {
				arIdsToBeDeleted.add(entity.getAnalysisRuleId());
			} else {
				continue;
			}
		}
		// Unlike the product-line variant, delete runs even with an empty list, so the repository
		// must then return a non-null zero-length array or this throws.
		int[] result = analysisRuleLocalValuesRepository.deleteThresholdValuesOfDevice(id, arIdsToBeDeleted);
		// The returned array must have one element per requested id; a null or shorter array
		// aborts the import for the remaining devices.
		if (result == null || result.length != arIdsToBeDeleted.size()) {
			throw new Exception("Failed to delete threshold values of device.");
		}

	}

	/**
	 * Same keep-or-delete rule as the device variant, but the delete call and its length check run
	 * only when something needs removing.
	 */
	private void manageLocalValuesForPL(String plId, Map<String, AREntity> allAROfPL) throws Exception {
		Map<String, AnalysisRuleLocalValuesEntity> allLocalAROfPL = analysisRuleLocalValuesRepository
				.getAllThresholdValuesForProductLine(plId);
		List<String> arIdsToBeDeleted = new ArrayList<>();

		for (AnalysisRuleLocalValuesEntity entity : allLocalAROfPL.values()) {
			AREntity arOfImportedPL = allAROfPL.get(entity.getAnalysisRuleId());
			if (arOfImportedPL == null || !entity.getAnalysisRuleCondition()
					.equals(String.valueOf(arOfImportedPL.get_condition().get_type()))) {
				arIdsToBeDeleted.add(entity.getAnalysisRuleId());
			} else {
				continue;
			}
		}

		if (!arIdsToBeDeleted.isEmpty()) {
			int[] result = analysisRuleLocalValuesRepository.deleteThresholdValuesOfProductLine(plId,
					arIdsToBeDeleted);
			if (result == null || result.length != arIdsToBeDeleted.size()) {
				throw new Exception("Failed to delete threshold values of Product Line.");
			}
		}

	}

	/**
	 * Maps each rule id string to its rule across all properties of the product line; a rule id
	 * found under several properties keeps the last one iterated.
	 */
	private Map<String, AREntity> getAllOriginalAnalysisRules(String plId) {
		Logger.LOG("Retreiving Original Analysis Rules of PL " + plId);
		Map<Integer, PropKnowledge> allPropertiesOfPL = propertyRepository.getAllProperties(plId);
		Map<String, AREntity> allAROfPL = new HashMap<>();
		for (PropKnowledge property : allPropertiesOfPL.values()) {
			Vector<AREntity> arEntitiesOfProperty = property.getArList();
			for (AREntity entity : arEntitiesOfProperty) {
				allAROfPL.put(String.valueOf(entity.get_id()), entity);
			}
		}
		Logger.LOG("Retreiving Original Analysis Rules of PL " + plId + " done.");
		return allAROfPL;
	}

	/**
	 * The repository step runs first and also clears its product-line cache; only product-line
	 * thresholds are removed here, device thresholds are left as they are.
	 */
	public void manageProductLineDeletion(String plId) {
		Logger.SYSTEM("Deleting PL cache and thresholds for PL " + plId);
		propertyRepository.manageProductLineDeletion(plId);
		deleteAllThresholdValuesOfProductLine(plId);
		Logger.SYSTEM("All properties and cache for PL were successfully deleted. PL: " + plId);
	}

	/**
	 * te must be non-null, since it is logged with toString after the add has already run.
	 */
	public Integer addThresholdValueForDevice(String deviceId, AnalysisRuleLocalValuesEntity te) {
		Integer result = analysisRuleLocalValuesRepository.addThresholdValueForDevice(deviceId, te);
		Logger.LOG("Threshold value successfully added for Device. Device:" + deviceId + ", AR Local Value: "
				+ te.toString());
		return result;
	}

	public Integer addThresholdValueForProductLine(String plId, AnalysisRuleLocalValuesEntity te) {
		Integer result = analysisRuleLocalValuesRepository.addThresholdValueForProductLine(plId, te);
		Logger.LOG("Threshold value successfully added for PL. PL:" + plId + ", AR Local Value: " + te.toString());
		return result;
	}

	/**
	 * The repository's array is returned unchanged; the import cleanup checks its length against
	 * the number of ids sent.
	 */
	public int[] deleteThresholdValuesOfDevice(String deviceId, List<String> arId) {
		int[] result = analysisRuleLocalValuesRepository.deleteThresholdValuesOfDevice(deviceId, arId);
		Logger.LOG("Threshold value successfully deleted for Device. Device:" + deviceId);
		return result;

	}

	public int[] deleteThresholdValuesOfProductLine(String plId, List<String> arId) {
		int[] result = analysisRuleLocalValuesRepository.deleteThresholdValuesOfProductLine(plId, arId);
		Logger.LOG("Threshold value successfully deleted for PL. PL:" + plId);
		return result;
	}

	/**
	 * Public, unlike the product-line counterpart, which is only reached through
	 * manageProductLineDeletion.
	 */
	public Integer deleteAllThresholdValuesOfDevice(String deviceId) {
		Logger.LOG("About to delete thresholds for device "+deviceId);
		Integer result = analysisRuleLocalValuesRepository.deleteAllThresholdValuesOfDevice(deviceId);
		Logger.LOG("All threshold value successfully deleted for Device "+deviceId);
		return result;
	}

	/**
	 * Logged at SYSTEM level because it runs as part of product-line deletion.
	 */
	private Integer deleteAllThresholdValuesOfProductLine(String plId) {
		Logger.SYSTEM("About to delete thresholds for PL "+plId);
		Integer result = analysisRuleLocalValuesRepository.deleteAllThresholdValuesOfProductLine(plId);
		Logger.SYSTEM("All threshold value successfully deleted for PL "+plId);
		return result;
	}

	/**
	 * te must be non-null for the same reason as in addThresholdValueForDevice.
	 */
	public Integer updateThresholdValueOfDevice(String deviceId, AnalysisRuleLocalValuesEntity te) {
		Integer result = analysisRuleLocalValuesRepository.updateThresholdValueOfDevice(deviceId, te);
		Logger.LOG("Threshold value successfully updated for Device. Device:" + deviceId + ", AR Local Value: "
				+ te.toString());
		return result;

	}

	public Integer updateThresholdValueOfProductLine(String plId, AnalysisRuleLocalValuesEntity te) {
		Integer result = analysisRuleLocalValuesRepository.updateThresholdValueOfProductLine(plId, te);
		Logger.LOG("Threshold value successfully updated for PL. PL:" + plId + ", AR Local Value: " + te.toString());
		return result;
	}
}
