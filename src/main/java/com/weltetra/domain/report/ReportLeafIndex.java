package com.weltetra.domain.report;

import com.weltetra.common.INewXMLConstant;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.UTFFileWriter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * A leaf index file of the report index tree.
 * Each report is appended to the file as an XML entry.
 */

public class ReportLeafIndex implements INewXMLConstant,ISiteConstants {
	private String 		_index 				= null;
	public 	String 		_path				= null;

	/**
	 * Empty constructor
	 */
	public ReportLeafIndex() {
	}

	/**
	 * @param  fileName name of the index file.
	 * @param  path This is a path to the index file  
	 *
	 */
	public ReportLeafIndex(String fileName,String path) {
		try {
			_path = path;
			// _index is built once as _path + fileName with no separator added, so path must
			// already end with one.
			_index = _path+fileName;
		} catch (Exception e) {
			Logger.LOG(e.getMessage());
		}
	}

	/**
	 * @return this method returns the path to the file. 
	 *
	 */
	public String get_path() {
		return _path;
	}

	/**
	 * All leaf's holds a path of a specific index.
	 * This method sets the path of the file.  
	 * @param new_path a new path
	 *
	 */
	public void set_path(String new_path) {
		// Only _path changes here; every file operation uses _index, which keeps the name built in
		// the constructor.
		_path = new_path;
	}

	/**
	 * Appends the whole report data to the index file. 
	 * @param e The report entity to add to the file
	 *
	 */
	public void addReport(ReportEntity e) {
		Entity entity = new Entity(e);
		// The stored text is ReportEntity.toString(). getEntryLine later splits the file on lines
		// ending with ReportEntity.getEndingTag(), so that text must end with the tag.
		HandleFiles.writeToFile(_index, entity.toString(),false,true);
	}

	/**
	 * Returns true if the report matches the requested reasons, minimal severity,
	 * trouble ticket, serial number and product line.
	 * A matching report is added to the result (a Vector or a StringBuffer)
	 * only when def is not 0.
	 */  
	public boolean  checkCreterias(
			Object i_result, 
			ReportEntity i_currentEntity, 
			Vector<String> i_activationReasons, 
			SeverityWrapper i_minSeverity, 
			String i_troubleTicket, 
			String i_serialNumber, 
			String i_plID,
			int def){
		Vector<ReportEntity> vecObj 			= null;
		StringBuffer sbObj						= null;
		
		// Reasons are compared as the decimal string of the reason code, so i_activationReasons
		// must hold codes in that form.
		String currentActivationReason			= String.valueOf(i_currentEntity.getReason().getReasonCode());
		SeverityWrapper sew 					= i_currentEntity.get_severity();
		boolean isVector						= false;
		// Any result that is not a Vector is cast to StringBuffer, so other types fail with
		// ClassCastException.
		if(i_result instanceof Vector){
			isVector = true;
			vecObj = (Vector<ReportEntity>)i_result;
		}
		else{
			sbObj =  (StringBuffer)i_result;
		}

		// A null or empty ticket, serial number or product line turns that filter off.
		if (i_activationReasons.contains(currentActivationReason) && sew.greaterThen(i_minSeverity)) {
			/* Found match regarding reason and Severity */
			if (i_troubleTicket==null 
				|| (i_troubleTicket.length()<=0)
				|| i_troubleTicket.equals(i_currentEntity.getTTNumber())) {
				if (i_serialNumber==null 
					|| (i_serialNumber.length()<=0)
					|| i_currentEntity.getOfData().containsKey(i_serialNumber)) {
					if (i_plID==null || (i_plID.length()<=0) || i_currentEntity.getLines().contains(i_plID)) {
						/* Match was found */
						if(def != 0){
							if(isVector){
								vecObj.addElement(i_currentEntity);
							}
							else{
								sbObj.append(i_currentEntity.toString());
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}//checkCriterias

	/**
	 * Reads one entry, which may span several lines, joined with XMLBuilder.c_NEW_LINE until a
	 * line ends with the ending tag. It returns null only when nothing is read before end of file.
	 * A last entry without the tag is returned as read.
	 */
	public String getEntryLine(BufferedReader reader)throws IOException{
		StringBuffer sb = new StringBuffer();
        String line = null;
        line = reader.readLine() ;

		if(line != null){
			sb.append(line);
		}

		while( line != null && (!line.endsWith(ReportEntity.getEndingTag())) ){
			line = reader.readLine() ;
			if(line!=null)
				{sb.append(XMLBuilder.c_NEW_LINE+line);}
		}

		if(sb.length() <= 0){
			return null;
		}

		return sb.toString();
	}//getEntryLine

	/**
	 * Removes the oldest reports of the index until the given accumulated size is reached.
	 * 
	 * @param minSizeToDelete - the requested size 
	 * @param entity - an object representing the first report and the count. 
	 * @param result - a vector to hold all the deleted entries.
	 * @return the size still left to delete 
	 */


	public long removeOldestRecords(long minSizeToDelete, ReportNodeIndex.Entity entity, Vector<String> result){
		// Counts the entries kept in the rewritten file. 0 means the index is deleted and not
		// replaced.
		int newSize = 0;
		boolean failed = false;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File tmp = null;
		File index = null;
		try {
			index = new File(_index);
			reader	= new UTFFileReader(index);
			// Kept entries go to a temp file, which replaces the index after both streams are
			// closed.
			tmp = new TempFile(FileKeyFactory.getFileKey(this).getFullPathKey());
			writer = new UTFFileWriter(tmp,true);

			while(true){
				String line = getEntryLine(reader);
				if(line == null){
					break;
				}
				ReportEntity currentEntity = null;
				try {
					currentEntity = new ReportEntity(line);
				} catch (SAXException sae) {
					Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
					// A corrupt entry is neither counted nor copied, so it disappears from the
					// rewritten index.
					continue;
				}

				String currentRepID 	= currentEntity.getReportID();
				long currentCreationDate = currentEntity.getCreationDate();
				long size = currentEntity.getSize();
				
				// Entries are dropped from the head, so the file must hold the oldest first. The
				// last dropped entry may overshoot: asking for 100 with sizes 60, 50, 30 drops the
				// first two and returns -10.
				if(minSizeToDelete>0){
					result.addElement(line);
					minSizeToDelete = minSizeToDelete-size;
					continue;
				}
				else{
					// The first kept entry becomes the new start of the range. Report IDs must
					// parse as long.
					entity.set_fromID(Long.parseLong(currentRepID));
					entity.set_fromDate(currentCreationDate);
					writer.write(line);
					writer.newLine();
					newSize++;
					break;
				}
			}//while

			// The rest of the file is copied without parsing.
			while(true){
				String line = getEntryLine(reader);
				if(line == null){
					break;
				}	
				newSize++;
				writer.write(line);
				writer.newLine();
			}//while
		}//try
		catch (IOException ioe) {
			Logger.ERROR("IOerror occured when trying to delete  oldest reports from index "+_index,ioe);
			// A leaf that could not be opened is still dropped from its node; an opened one is kept.
			failed = reader != null;
		}//catch
		finally {
			try {
				if(reader != null){
					reader.close();
				}
				if(writer != null){
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Failed to close files reader: "+reader+" writer: "+writer, ioe);
				// The copy is written out by this flush and close, so a failure here leaves it incomplete.
				failed = true;
			}
		}
		if(failed){
			if(tmp != null)
				tmp.delete();
			return minSizeToDelete;
		}
		
		String fileName = index.getAbsolutePath();
		
		if(!index.delete()){
			Logger.ERROR("Failed to remove index file");
		}
		if(newSize != 0){
			if(!tmp.renameTo(new File(fileName))){
				Logger.ERROR("Failed to rename index file "+tmp);
				tmp.delete();
			}
		}
		entity.set_count(newSize);
		// A positive value means the whole file was dropped and that much is still to be deleted.
		return minSizeToDelete;
	}//removeOldestRecords

	/**
	 * This method removes problem reports from a single index file. 
	 * The remaining entries are copied to a temp file which replaces the index.
	 * 
	 * @param reports vector with all the reports to remove.
	 * @return true if no entry is left in the index
	 */

	public boolean removeReports(Vector<String> reports, ReportNodeIndex.Entity entity,Vector<String> entityList){
		int newSize = 0;
		boolean failed = false;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File tmp = null;
		File index = null;
		try {
			boolean first = true;
			Enumeration<String> enume = reports.elements();
			index = new File(_index);
			reader	= new UTFFileReader(index);
			tmp = new TempFile(FileKeyFactory.getFileKey(this).getFullPathKey());
			writer = new UTFFileWriter(tmp,true);

			// reports must list IDs in file order, because each ID is sought only from the current
			// read position. An ID that is not found reads to end of file and logs an error, and
			// every later ID logs again.
			while(enume.hasMoreElements()){
				String idToremove = enume.nextElement();
				while(true){
					String line = getEntryLine(reader);
					if(line == null){
						Logger.ERROR("Receiving null where not expected data cuncuruncy problem at the index: "+_index);
						break;
					}
					ReportEntity currentEntity = null;					
					try {
						currentEntity = new ReportEntity(line);
					} catch (SAXException sae) {
						Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
						// A corrupt entry is dropped from the rewritten index.
						continue;
					}		
					String currentRepID = currentEntity.getReportID();
					long currentCreationTime = currentEntity.getCreationDate();
					// A matching entry goes to entityList and is not copied. Every kept entry
					// extends the range: the first sets from, the latest sets to.
					if(idToremove.equals(currentRepID)){
						entityList.addElement(line);
						break;
					}
					else{
						entity.set_toID(Long.parseLong(currentRepID));
						entity.set_toDate(currentCreationTime);
						if(first){
							entity.set_fromID(Long.parseLong(currentRepID));
							entity.set_fromDate(currentCreationTime);
							first = false;
						}
						newSize++;
						writer.write(line);
						writer.newLine();
					}//else
				}//while
			}//while enume
			
			while(true){
				String line = getEntryLine(reader);
				if(line == null){
					break;
				}
				ReportEntity currentEntity = null;					
				try {
					currentEntity = new ReportEntity(line);
				} catch (SAXException sae) {
					Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
					continue;
				}	
				String currentRepID = currentEntity.getReportID();
				long currentCreationTime = currentEntity.getCreationDate();
				entity.set_toID(Long.parseLong(currentRepID));
				entity.set_toDate(currentCreationTime);
				if(first){
					entity.set_fromID(Long.parseLong(currentRepID));
					entity.set_fromDate(currentCreationTime);
					first = false;
				}
				newSize++;
				writer.write(line);
				writer.newLine();
			}//while
		}//try
		catch (IOException ioe) {
			Logger.ERROR("Error occured when trying to delete collections from index : "+_index,ioe);
			failed = reader != null;
		}//catch
		finally {
			try {
				if(reader != null){
					reader.close();
				}
				if(writer != null){
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
				Logger.ERROR("Error occured when trying to delete collections from index : "+_index,ioe);
				failed = true;
			}
		}
		if(failed){
			if(tmp != null)
				tmp.delete();
			return false;
		}
		
		String fileName = index.getAbsolutePath();
		if(!index.delete()){
			Logger.ERROR("Failed to remove index file");
		}
		if(newSize != 0){
			if(!tmp.renameTo(new File(fileName))){
				Logger.ERROR("Failed to rename index file "+tmp);
				tmp.delete();
			}
		}
		entity.set_count(newSize);
		// true means the index file was deleted and nothing replaced it.
		if(newSize==0){
			return true;
		}
		return false;
	}

	/**
	 * This method returns the number of matching reports within the date range
	 * (-1 means unbounded). Matches are added to the result through checkCreterias
	 * until i_maxItem is reached.
	 */

	public int searchReports(long fromDate,
			long toDate,
			Object result,
			int i_maxItem,
			SeverityWrapper severity,
			Vector<String> reportReasons,
			String i_troubleTicket,
			String i_serialNumber,
			String i_productLineID){

		UTFFileReader reader 	= null;
		int count = 0;
		String line = null;
		ReportEntity currentEntity = null;

		try {
			reader	= new UTFFileReader(_index);
			// -1 leaves that bound open, and both bounds are exclusive. The branches that stop
			// early assume entries are in ascending creation date.
			if(fromDate==-1 && toDate==-1){
				while(true){
					line = getEntryLine(reader);
					if(line == null){
						break;
					}
					try {
						currentEntity = new ReportEntity(line);
					} catch (SAXException sae) {
						Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
						continue;
					}	
					
					// def = count - i_maxItem is 0 only for the match that reaches the limit,
					// which is counted but not stored. With i_maxItem 2, the first two matches are
					// stored and the third makes count 3 and ends the loop. A return above
					// i_maxItem therefore means more matches exist.
					boolean found = checkCreterias(result, currentEntity, reportReasons,severity, i_troubleTicket, i_serialNumber,i_productLineID,count-i_maxItem);

					if(found){
						count++;
						if(count>i_maxItem){
							break;
						}
					}
				}//while 
			}//if(fromDate==-1 && toDate==-1){

			else if(fromDate==-1 && toDate!=-1){
				while(true){
					line = getEntryLine(reader);
					if(line == null){
						break;
					}
					try {
						currentEntity = new ReportEntity(line);
					} catch (SAXException sae) {
						Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
						continue;	
					}	
					long creationDate = currentEntity.getCreationDate();		
					if(creationDate<toDate){
						boolean found = checkCreterias(result, currentEntity, reportReasons,severity, i_troubleTicket, i_serialNumber,i_productLineID,count-i_maxItem);

						if(found){
							count++;	
							if(count>i_maxItem){
								break;
							}	
						}			
					}//if
					else{
						// The first entry at or after toDate ends the scan.
						break;
					}
				}//while 
			}//if(fromDate==-1 && toDate!=-1){

			else if(fromDate!=-1 && toDate!=-1){
				while(true){
					line = getEntryLine(reader);
					if(line == null){
						break;
					}
					try {
						currentEntity = new ReportEntity(line);
					} 
					catch (SAXException sae) {
						Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
						continue;	
					}	
					long creationDate = currentEntity.getCreationDate();		
					// An entry dated exactly toDate neither matches nor stops the scan.
					if(creationDate>fromDate && creationDate<toDate){
						boolean found = checkCreterias(result, currentEntity, reportReasons,severity, i_troubleTicket, i_serialNumber,i_productLineID,count-i_maxItem);

						if(found){
							count++;	
							if(count>i_maxItem){
								break;
							}	
						}			
					}//if
					else if(creationDate>toDate){
						break;
					}
				}//while 
			}//else if(fromDate!=-1 && toDate!=-1){
			else if(fromDate!=-1 && toDate==-1){
				while(true){
					line = getEntryLine(reader);
					if(line == null){
						break;
					}
					try {
						currentEntity = new ReportEntity(line);
					} 
					catch (SAXException sae) {
						Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
						continue;	
					}	
					long creationDate = currentEntity.getCreationDate();		
					// With no upper bound, the whole file is read.
					if(creationDate>fromDate){
						boolean found = checkCreterias(result, currentEntity, reportReasons,severity, i_troubleTicket, i_serialNumber,i_productLineID,count-i_maxItem);

						if(found){
							count++;	
							if(count>i_maxItem){
								break;
							}	
						}			
					}//if
				}//while 
			}//else if(fromDate!=-1 && toDate==-1){
			if(reader !=null){
				reader.close();
			}
		}//try
		catch (IOException ioe) {
			Logger.ERROR("IO Error while searching leaf index: "+_index,ioe);
		}
		finally {
			try {
				if(reader !=null){
					reader.close();
				}
			} catch (IOException e) {
				Logger.ERROR("IO Error while searching leaf index: "+_index,e);
			}
		}
		return count;
	}

	/**
	 * Walks both lists together, so reportIDs and the file must both be in ascending numeric ID
	 * order. Found entities are appended to result and their number is returned.
	 */
	public int searchReports(Vector<String> reportIDs,Vector<ReportEntity> result){
		UTFFileReader reader 		= null;
		int count	= 0;

		try {
			reader	= new UTFFileReader(_index);
			Enumeration<String> enume = reportIDs.elements();
			String searchFor = "";
			while((enume.hasMoreElements()) || ((!enume.hasMoreElements())&&(!searchFor.equals(""))) ){
				if(searchFor.equals("")){
					searchFor = enume.nextElement();
				}
				String line = getEntryLine(reader);
				if(line != null){
					ReportEntity currentEntity = null;					
					try {
						currentEntity = new ReportEntity(line);
					} catch (SAXException sae) {
						Logger.ERROR("Error in XML. The index : "+_index+" .The corrupted line is: "+line,sae);
						// A corrupt entry is skipped, and the same ID is sought in the next entry.
						continue;
					}						
					String repID = currentEntity.getReportID();
					while(true){
						// The file has passed searchFor, so that ID is absent and the next one is
						// taken. Running out of IDs here is logged: IDs 3 and 7 against file IDs
						// 1, 3, 5, 8 find 3 and log when 8 passes 7.
						if(Long.parseLong(repID)>Long.parseLong(searchFor)){
							if(enume.hasMoreElements()){
								searchFor = enume.nextElement();
							}
							else{
								Logger.ERROR("Inconsistency problem in problem report db. File:"+_path);
								searchFor = "";
								break;
							}
						}
						else{
							if(repID.equals(searchFor)){
								result.addElement(currentEntity);
								count++;
								searchFor = "";
							}
							break;
						}
					}//inner while
				}//if outer
				else{	
					break;
				}
			}//outer while
			if(reader !=null){
				reader.close();
			}
		}//try
		catch (IOException ioe) {
			Logger.ERROR("IO Error while searching leaf index: "+_index,ioe);
		}
		finally {
			try {
				if(reader !=null){
					reader.close();
				}
			} catch (IOException e) {
				Logger.ERROR("IO Error while searching leaf index: "+_index,e);
			}
		}
		return count;
	}
	
	/**
	 * Holds the text written for one report, exactly the ReportEntity text.
	 */
	private class Entity implements ISiteConstants{ 
		private String leafData="";

		/**
		 * Empty Constructor
		 */
		public Entity(){
		}
		public Entity(ReportEntity e){
			leafData  = e.toString();
		}

		public String toString(){
			return leafData;
		}
	}//class Entity
}
