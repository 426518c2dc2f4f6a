package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.InstanceEntity;
import com.weltetra.common.PropertyEntity;
import com.weltetra.domain.collection.data.lastvalue.LVProperty;
import com.weltetra.domain.condition.Condition;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class represent Property Knowledge at layers below collector, meaning -
 * product line and device.
 * 
 */
public class LocalPropKnowledge {

	public static enum PropKnowledgeDisplayMode {
		DEVICE, PL
	}

	private PropKnowledge propKnowledge;
	// a map key: ARId, object: ALR class matching that AR ID
	// there can only be one PL&DEVICE specific threshold value for each AR in
	// each PL&DEVICE. put() will override
	private Map<String, AnalysisRuleLocalValuesEntity> productLineSpecificARLMap;
	/**
	 * Keys are the rule id as a decimal string, since lookups use String.valueOf(id): rule 12 is
	 * stored under "12".
	 */
	private Map<String, AnalysisRuleLocalValuesEntity> deviceSpecificARLMap;

	public LocalPropKnowledge(PropKnowledge propKnowledge) {
		this.propKnowledge = propKnowledge;
		productLineSpecificARLMap = new HashMap<String, AnalysisRuleLocalValuesEntity>();
		deviceSpecificARLMap = new HashMap<String, AnalysisRuleLocalValuesEntity>();
	}

	public void addLocalARValuesForProductLine(
			AnalysisRuleLocalValuesEntity analysisRuleLocalValues)
			throws IllegalArgumentException {
		// A second entry for the same rule id replaces the first.
		productLineSpecificARLMap.put(
				analysisRuleLocalValues.getAnalysisRuleId(),
				analysisRuleLocalValues);
	}

	public void addLocalARValuesForDevice(
			AnalysisRuleLocalValuesEntity analysisRuleLocalValues)
			throws IllegalArgumentException {
		deviceSpecificARLMap.put(analysisRuleLocalValues.getAnalysisRuleId(),
				analysisRuleLocalValues);
	}

	Vector<AREntity> getAROriginalList() {
		return propKnowledge.getArList();
	}

	int activateAnalysisRule(AREntity entity,
			InstanceEntity i_instEntity,
			PropertyEntity i_propEntity,
			LVProperty i_lvProp) {


		Vector<ARArgumentWrapper> localArguments = null;
		AnalysisRuleLocalValuesEntity specificEntity = null;
		
		//first look for device specific AR
		specificEntity = deviceSpecificARLMap.get(String.valueOf(entity.get_id()));

		// A device entry overrides the product line entry. When neither exists, localArguments
		// stays null.
		if(specificEntity == null){
			//then product line specific
			specificEntity = productLineSpecificARLMap.get(String.valueOf(entity.get_id()));
		}
		
		if (specificEntity != null)
			localArguments = specificEntity.getArguments();

		return entity.activate(i_instEntity, i_propEntity, i_lvProp,
				localArguments);
	}

	public PropData getPropData() {
		return propKnowledge.getPropData();
	}

	public boolean isEmpty() {
		return propKnowledge.isEmpty();
	}

	public boolean isForLV() {
		return propKnowledge.isForLV();
	}

	/**
	 * generate display for UI usage - assemble parent arg1, parent arg2 and
	 * ALR(product line, device specific) based on display mode
	 */
	public PropertyDisplay toDisplay(PropKnowledgeDisplayMode mode) {
		Vector<AREntity> originVector = propKnowledge.getArList();
		List<AnalysisRuleDisplay> arDisplayList = new ArrayList<AnalysisRuleDisplay>(
				originVector.size());
		// Any other mode, including null, yields an empty rule list rather than an exception.
		if (PropKnowledgeDisplayMode.PL.equals(mode)) {
			// in pl view mode
			for (AREntity entity : originVector) {
				AnalysisRuleDisplay arDisplay = buildAnalysisRuleDisplayForPL(entity);
				arDisplayList.add(arDisplay);
			}

		} else if (PropKnowledgeDisplayMode.DEVICE.equals(mode)) {
			// in device view mode
			for (AREntity entity : originVector) {
				AnalysisRuleDisplay arDisplay = buildAnalysisRuleDisplayForDevice(entity);
				if (arDisplay != null)
					arDisplayList.add(arDisplay);
			}

		}

		PropertyDisplay result = new PropertyDisplay(propKnowledge
				.getPropData().get_propId(), propKnowledge.getPropData()
				.get_propName(), propKnowledge.getPropData().get_dataTypeId(),
				arDisplayList);

		return result;
	}

	private AnalysisRuleDisplay buildAnalysisRuleDisplayForPL(AREntity entity) {
		int id = entity.get_id();
		String name = entity.get_name();
		OperandType opType = entity.get_opType();
		Condition condition = entity.get_condition();
		String description = entity.get_vDesc() == null ? "" : entity.get_vDesc().toString();
		short severity = entity.getSeverity();
		boolean isLastValue = entity.isLVRequired();
		boolean isLocalized = false;

		// PL Level should show values from PL level, and just parent other than
		// that
		String arg1 = null, arg2 = null;
		AnalysisRuleLocalValuesEntity plLocallizedAR = productLineSpecificARLMap
				.get(String.valueOf(id));
		if (plLocallizedAR != null) {
			// get(0) and get(1) require at least two arguments, in both the local entry and the
			// rule. Entries themselves may be null, and then give null values.
			arg1 = plLocallizedAR.getArguments().get(0) == null ? null
					: plLocallizedAR.getArguments().get(0).get_value();
			arg2 = plLocallizedAR.getArguments().get(1) == null ? null
					: plLocallizedAR.getArguments().get(1).get_value();

			// Set whenever an entry exists, even if both of its values are null.
			isLocalized = true;
		}

		// At product line level the parent values are always the rule's own.
		String parentArg1 = entity.getArguments().get(0) == null ? null
				: entity.getArguments().get(0).get_value();
		String parentArg2 = entity.getArguments().get(1) == null ? null
				: entity.getArguments().get(1).get_value();

		AnalysisRuleDisplay arDisplay = new AnalysisRuleDisplay(id, name,
				opType, condition, description, severity, isLastValue,
				isLocalized, arg1, arg2, parentArg1, parentArg2);
		return arDisplay;
	}

	private AnalysisRuleDisplay buildAnalysisRuleDisplayForDevice(
			AREntity entity) {
		int id = entity.get_id();

		try{

		
			String name = entity.get_name();
			OperandType opType = entity.get_opType();
			Condition condition = entity.get_condition();
			String description = entity.get_vDesc() != null? entity.get_vDesc().toString() : "";
			short severity = entity.getSeverity();
			boolean isLastValue = entity.isLVRequired();
			boolean isLocalized = false;
	
			// device specific values, if available
			String arg1 = null, arg2 = null;
	
			AnalysisRuleLocalValuesEntity deviceLocallizedAR = deviceSpecificARLMap
					.get(String.valueOf(id));
	
			if (deviceLocallizedAR != null) {
				arg1 = deviceLocallizedAR.getArguments().get(0) == null ? null
						: deviceLocallizedAR.getArguments().get(0).get_value();
				arg2 = deviceLocallizedAR.getArguments().get(1) == null ? null
						: deviceLocallizedAR.getArguments().get(1).get_value();
	
				isLocalized = true;
			}
	
			// device level should show PL level first, even if values from parent
			// is null we need to show PL(parent) value
			String parentArg1, parentArg2;
			AnalysisRuleLocalValuesEntity plLocallizedAR = productLineSpecificARLMap
					.get(String.valueOf(id));
			// The product line entry replaces both parent values as a whole. Its null argument is
			// shown as null, not filled from the rule.
			if (plLocallizedAR != null) {
				parentArg1 = plLocallizedAR.getArguments().get(0) == null ? null
						: plLocallizedAR.getArguments().get(0).get_value();
				parentArg2 = plLocallizedAR.getArguments().get(1) == null ? null
						: plLocallizedAR.getArguments().get(1).get_value();
	
			} else {
				// no PL values, get parent value
				parentArg1 = entity.getArguments().get(0) == null ? null
						: entity.getArguments().get(0).get_value();
				parentArg2 = entity.getArguments().get(1) == null ? null
						: entity.getArguments().get(1).get_value();
	
			}
	
			AnalysisRuleDisplay arDisplay = new AnalysisRuleDisplay(id, name,
					opType, condition, description, severity, isLastValue,
					isLocalized, arg1, arg2, parentArg1, parentArg2);
			return arDisplay;
		}catch(Exception t){
			Logger.ERROR("Failed to build analysis rule display ", t);
			System.out.println(t);
		
			// Unlike the product line builder, failures here are swallowed, and toDisplay in DEVICE
			// mode leaves the failed rule out of the list.
			return null;
		}
	}

}
