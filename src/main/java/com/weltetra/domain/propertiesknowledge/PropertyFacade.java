/*
 * Declares the property operations for a product line or a device. They cover reading original or
 * device-level properties for a set of ids, importing analysis rules from a temporary file, and
 * handling a product line's deletion. They also cover adding, updating and deleting threshold
 * values at device or product line level, and listing properties or finding one by analysis rule
 * id.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.TempFile;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface PropertyFacade {
    Map<Integer, PropKnowledge> getOriginalProperties(String productLine, Vector propertyIds);

    Map<Integer, LocalPropKnowledge> getPropertiesForDevice(String productLine, String deviceId, Vector propertyIds);

    /**
     * Declared to throw Throwable, so every caller must catch or declare it.
     */
    void importAnalysisRules(String productLine, TempFile analysisRulesFile) throws Throwable;

    void manageProductLineDeletion(String productLine);

    Integer addThresholdValueForDevice(String deviceId, AnalysisRuleLocalValuesEntity threshold);

    Integer addThresholdValueForProductLine(String productLineId, AnalysisRuleLocalValuesEntity threshold);

    int[] deleteThresholdValuesOfDevice(String deviceId, List<String> arIdsToBeDeleted);

    Integer deleteAllThresholdValuesOfDevice(String deviceId);

    int[] deleteThresholdValuesOfProductLine(String productLineId, List<String> arIdsToBeDeleted);

    Integer updateThresholdValueOfDevice(String deviceId, AnalysisRuleLocalValuesEntity updateValues);

    Integer updateThresholdValueOfProductLine(String productLineId, AnalysisRuleLocalValuesEntity updateValues);

    List<LocalPropKnowledge> getAllPropertiesForProductLine(String productLineId);

    List<LocalPropKnowledge> getAllPropertiesForDevice(String productLineId, String deviceId);

    LocalPropKnowledge  getPropertyForProductLineByAnalysisRuleId(String productLineId, int analysisRuleId);

    LocalPropKnowledge  getPropertyForDeviceByAnalysisRuleId(String productLineId, String deviceId,int analysisRuleId);
}
