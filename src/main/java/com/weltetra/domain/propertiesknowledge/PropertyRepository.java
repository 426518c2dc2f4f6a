/*
 * Abstracts storage of property knowledge and analysis rules per product line: lookups, rule
 * import from a temporary file and product-line cleanup.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.TempFile;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public interface PropertyRepository {

	Hashtable<Integer, PropKnowledge> getPropsKnowledgeById(String plId, Vector<Integer> propsIds);

	boolean importAnalysisRules(String plId, TempFile i_file) throws Throwable;

	Map<Integer, PropKnowledge> getAllProperties(String plId);

	void manageProductLineDeletion(String plId) ;

	PropKnowledge getPropertyWithSingleAnalysisRule(String plId, int arId);

	String getPathToCurrentDB(String plId);


}
