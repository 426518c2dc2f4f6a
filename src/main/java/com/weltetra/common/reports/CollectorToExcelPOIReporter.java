/*
 * Builds an Excel .xls workbook on collector pool status and writes it to a temporary file.
 * createReport lays out a fixed grid: row 0 holds a merged title, and row 1 a merged, wrapped cell
 * with SubRequestCollector's pool statistics text. Row 2 stays empty, row 3 carries eleven styled
 * column headers, and each input map becomes one data row from row 4 on. The static columnIndexes
 * list maps column positions to the map keys read for each data row, so its order must match the
 * header cells.
 */
package com.weltetra.common.reports;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.SubRequestCollector;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

public class CollectorToExcelPOIReporter implements Reporter<TempFile, List<HashMap<String, String>>> {

	/**
	 * Position i holds the map key read for column i. The header labels in row 3 differ from these
	 * keys; for example, column 1 is labelled Name but reads CPname.
	 */
	private static final List<String> columnIndexes = new ArrayList<String>();

	static {
		columnIndexes.add("IP");
		columnIndexes.add("CPname");
		columnIndexes.add("CPid");
		columnIndexes.add("Num");
		columnIndexes.add("Reason");
		columnIndexes.add("Serial");
		columnIndexes.add("ExecType");
		columnIndexes.add("ExecTime");
		columnIndexes.add("IsRun");
		columnIndexes.add("TriggerTime");
		columnIndexes.add("Status");
	}

	@Override
	public TempFile createReport(List<HashMap<String, String>> data) {

		// The path comes from FileKeyFactory keyed on this reporter; the file is written only
		// after the whole sheet is built.
		TempFile result = new TempFile(getTempFileName());

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet spreadSheet = wb.createSheet("Collector Pool");

		HSSFFont titleFont = wb.createFont();
		/* establish text properties of the sheet caption */
		titleFont.setFontHeightInPoints((short) 14);
		titleFont.setItalic(true);

		HSSFRow titleRow = spreadSheet.createRow(0);
		HSSFCell cell = titleRow.createCell(0);
		cell.setCellValue("Collector Pool Status.");
		cell.getCellStyle().setFont(titleFont);

		// Merges columns 0 to 100 of row 0 so the title can span past the eleven table columns.
		spreadSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 100));

		HSSFFont headerFont = wb.createFont();
		headerFont.setFontHeightInPoints((short) 9);
		headerFont.setItalic(false);

		HSSFCellStyle headerCellStyle = wb.createCellStyle();
		headerCellStyle.setFont(headerFont);
		headerCellStyle.setWrapText(true);

		HSSFRow headerRow = spreadSheet.createRow(1);
		HSSFCell headerCell = headerRow.createCell(0);
		headerCell.setCellValue(SubRequestCollector.getPoolStatsString());
		headerCell.setCellStyle(headerCellStyle);
		// Nine default row heights leave room for the wrapped statistics text.
		headerRow.setHeightInPoints(9 * spreadSheet.getDefaultRowHeightInPoints());
		spreadSheet.autoSizeColumn(1);
		spreadSheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 100));

		HSSFFont headerTableFont = wb.createFont();
		headerTableFont.setFontHeightInPoints((short) 10);
		headerTableFont.setColor(IndexedColors.WHITE.getIndex());

		HSSFCellStyle tableHeaderStyle = wb.createCellStyle();
		tableHeaderStyle.setBorderRight((short) 2);
		tableHeaderStyle.setBorderTop((short) 2);
		tableHeaderStyle.setBorderLeft((short) 2);
		tableHeaderStyle.setBorderBottom((short) 2);
		tableHeaderStyle.setFillForegroundColor((short) 48);
		tableHeaderStyle.setFont(headerTableFont);
		tableHeaderStyle.setFillPattern((short) 1);

		// Row 2 is created empty as a gap between the statistics and the table.
		spreadSheet.createRow(2);

		HSSFRow tableHeaderRowRow = spreadSheet.createRow(3);
		HSSFCell ipHeaderCell = tableHeaderRowRow.createCell(0);
		ipHeaderCell.setCellStyle(tableHeaderStyle);
		ipHeaderCell.setCellValue("IP");

		HSSFCell cpNameHeaderCell = tableHeaderRowRow.createCell(1);
		cpNameHeaderCell.setCellStyle(tableHeaderStyle);
		cpNameHeaderCell.setCellValue("Name");

		HSSFCell cpIdHeaderCell = tableHeaderRowRow.createCell(2);
		cpIdHeaderCell.setCellStyle(tableHeaderStyle);
		cpIdHeaderCell.setCellValue("Id");

		HSSFCell numberHeaderCell = tableHeaderRowRow.createCell(3);
		numberHeaderCell.setCellStyle(tableHeaderStyle);
		numberHeaderCell.setCellValue("Number");

		HSSFCell reasonHeaderCell = tableHeaderRowRow.createCell(4);
		reasonHeaderCell.setCellStyle(tableHeaderStyle);
		reasonHeaderCell.setCellValue("Reason");

		HSSFCell serialHeaderCell = tableHeaderRowRow.createCell(5);
		serialHeaderCell.setCellStyle(tableHeaderStyle);
		serialHeaderCell.setCellValue("SN");

		HSSFCell execTypeHeaderCell = tableHeaderRowRow.createCell(6);
		execTypeHeaderCell.setCellStyle(tableHeaderStyle);
		execTypeHeaderCell.setCellValue("Execution Type");

		HSSFCell executionTimeHeaderCell = tableHeaderRowRow.createCell(7);
		executionTimeHeaderCell.setCellStyle(tableHeaderStyle);
		executionTimeHeaderCell.setCellValue("Execution Time");

		HSSFCell isRunningHeaderCell = tableHeaderRowRow.createCell(8);
		isRunningHeaderCell.setCellStyle(tableHeaderStyle);
		isRunningHeaderCell.setCellValue("Is Running");

		HSSFCell triggerTimeHeaderCell = tableHeaderRowRow.createCell(9);
		triggerTimeHeaderCell.setCellStyle(tableHeaderStyle);
		triggerTimeHeaderCell.setCellValue("Trigger Time");

		HSSFCell statusHeaderCell = tableHeaderRowRow.createCell(10);
		statusHeaderCell.setCellStyle(tableHeaderStyle);
		statusHeaderCell.setCellValue("Status");

		HSSFCellStyle dataCellStyle = wb.createCellStyle();
		dataCellStyle.setBorderRight((short) 1);
		dataCellStyle.setBorderTop((short) 1);
		dataCellStyle.setBorderLeft((short) 1);
		dataCellStyle.setBorderBottom((short) 1);

		// Data starts below the header row: the map at list index k lands on sheet row 4 + k, so
		// the third map (k = 2) goes to row 6. A null list throws NullPointerException in the loop
		// below. An empty list leaves only the title, statistics and header rows.
		int dataRowStartIndex = 4;
		for (HashMap<String, String> row : data) {
			HSSFRow currentRow = spreadSheet.createRow(dataRowStartIndex);
			for (int i = 0; i <= columnIndexes.size() - 1; i++) {
				HSSFCell dataCell = currentRow.createCell(i);
				dataCell.setCellStyle(dataCellStyle);
				try {
					// A key missing from the row map gives null from HashMap.get, and that null is
					// passed on to the cell unchanged.
					String celVal = row.get(columnIndexes.get(i));
					dataCell.setCellValue(celVal);
				} catch (IndexOutOfBoundsException e) {
					dataCell.setCellValue("");
				}
			}
			dataRowStartIndex++;
		}

		// Sizes each table column to its content after all rows exist, so the widths account for
		// the data.
		for (int i = 0; i < columnIndexes.size(); i++) {
			spreadSheet.autoSizeColumn(i);
		}

		// On success the written TempFile is returned. A missing file or a write failure is logged
		// and yields null, so callers must check for null.
		FileOutputStream resultOutStream = null;
		try {
			resultOutStream = new FileOutputStream(result);
			wb.write(resultOutStream);
			resultOutStream.flush();
			resultOutStream.close();

			return result;
		} catch (FileNotFoundException e) {
			Logger.ERROR("File not found: " + result.getAbsolutePath() + File.separator + result.getName(), e);
			return null;
		} catch (IOException e) {
			Logger.ERROR(" Failed write to file: " + result.getAbsolutePath() + File.separator + result.getName(), e);
			return null;
		} finally {
			// Closes the stream again whether writing succeeded or failed; a failure to close is
			// only logged.
			if (resultOutStream != null) {
				try {
					resultOutStream.close();
				} catch (IOException e) {
					Logger.ERROR(" Failed to close file: " + result.getAbsolutePath() + File.separator + result.getName(), e);
				}
			}
		}
	}

	/**
	 * Delegates naming to FileKeyFactory, using this instance as the key source.
	 */
	private String getTempFileName() {
		return FileKeyFactory.getFileKey(this).getFullPathKey();
	}

}
