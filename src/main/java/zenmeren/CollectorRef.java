/*
 * Serves the collector pages. collectorList returns the XML from the collector's show() call, to
 * be rendered with CollectorList.xsl. collectorListAsExcel merges the collector rows with the SNMP
 * trapper rows into one list, writes them to an Excel temporary file and returns its bytes as a
 * download.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.reports.CollectorToExcelPOIReporter;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.Collector;
import com.weltetra.domain.collection.collector.CollectorFactory;
import com.weltetra.domain.collection.collector.SNMPTrapper;
import com.weltetra.domain.collection.collector.SNMPTrapperFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CollectorRef extends BaseRef implements IZenmerenConstants, IMessageConstants {

    private static String c_XSL_FOR_COL_LIST = "CollectorList.xsl";

    /**
     * The collector is obtained once per instance when it is constructed and used by both
     * handlers.
     */
    Collector collector = CollectorFactory.getCollector();

    public CollectorRef() throws Exception {
        super();
    }

    public DispatchReply collectorList(ReflectionInput reflectionInput) {

        _dr.xmlReply = new SmartString(collector.show());
        _dr.xslName = c_XSL_FOR_COL_LIST;
        return _dr;
    }

    public DispatchReply collectorListAsExcel(ReflectionInput reflectionInput) {
        List<HashMap<String, String>> collectorList = collector.getCollectorListForPresentationInUI();

        SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();

        // Trapper rows are appended after the collector rows to the list returned by the
        // collector.
        collectorList.addAll(snmpTrapper.getListForPresentationInUI());

        TempFile file = new CollectorToExcelPOIReporter().createReport(collectorList);
        _dr.setBinaryFile(HandleFiles.readToByteArray(file.getAbsolutePath()));
        // The download name adds a year-month-day_hour-minute-second timestamp in the default time
        // zone to the base name.
        _dr.responseHeader.setExportHeader("CollectorPoolStatus" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".xls");
        return _dr;
    }
}
