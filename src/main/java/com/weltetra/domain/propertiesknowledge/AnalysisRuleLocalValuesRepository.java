/*
 * Declares storage for analysis-rule threshold values at two scopes, per product line and per
 * device, with matching get-all, get-one, add, update and delete operations for each scope; the
 * get-all results are maps with String keys.
 */
package com.weltetra.domain.propertiesknowledge;

import java.util.List;
import java.util.Map;

public interface AnalysisRuleLocalValuesRepository {
	
   public Map<String, AnalysisRuleLocalValuesEntity> getAllThresholdValuesForProductLine(String productLineName);
   
   public Map<String, AnalysisRuleLocalValuesEntity> getAllThresholdValuesForDevice(String deviceId);

   public Integer addThresholdValueForProductLine(String plName, AnalysisRuleLocalValuesEntity arLocal);
	   
   public Integer addThresholdValueForDevice(String deviceId, AnalysisRuleLocalValuesEntity arLocal);
      
   public AnalysisRuleLocalValuesEntity getThresholdValueOfProductLine(String productLineName, String ruleId);
   
   public AnalysisRuleLocalValuesEntity getThresholdValueOfDevice(String deviceId, String ruleId); 
   
   public Integer updateThresholdValueOfProductLine(String plName, AnalysisRuleLocalValuesEntity arLocal);

   public Integer updateThresholdValueOfDevice(String deviceId,  AnalysisRuleLocalValuesEntity arLocal);
   
   /**
    * Takes a list of rule ids and returns an int array, whereas the delete-all variants return a
    * single Integer.
    */
   public int[] deleteThresholdValuesOfProductLine(String productLineName, List<String> ruleIds);
   
   public Integer deleteAllThresholdValuesOfProductLine(String productLineName);
   
   public int[] deleteThresholdValuesOfDevice(String deviceId, List<String> ruleIds);
   
   public Integer deleteAllThresholdValuesOfDevice(String deviceId);
}
