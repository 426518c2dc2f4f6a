package com.weltetra.common.tool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class UTFFileWriter extends BufferedWriter {
	
	private boolean autoFlush = false;

	/**
	 * @param file
	 * @param append
	 * @param flushAutomatic flush after every write when true
	 * @throws IOException 
	 */
	public UTFFileWriter(File file, boolean append, boolean flushAutomatic) throws IOException {
		super(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"));
		autoFlush = flushAutomatic;
	}
	
	/**
	 * @param pathName
	 * @param flushAutomatic flush after every write when true
	 * @throws IOException 
	 */
	public UTFFileWriter(String pathName, boolean flushAutomatic) throws IOException {
		this(new File(pathName), flushAutomatic);
	}

	/**
	 * @param pathName
	 * @param append
	 * @param flushAutomatic flush after every write when true
	 * @throws IOException 
	 */
	public UTFFileWriter(String pathName, boolean append, boolean flushAutomatic) throws IOException {
		this(new File(pathName), append, flushAutomatic);
	}
	
	public UTFFileWriter(File file, boolean flushAutomatic) throws IOException {
		this(file, true, flushAutomatic);
		
	}
	
	/**
	 * @param outputStream
	 * @throws IOException 
	 */
	public UTFFileWriter(OutputStream outputStream) throws IOException {
		super(new OutputStreamWriter(outputStream, "UTF-8"));

	}
	
	public void newLine() throws IOException {
		super.newLine();
		if(autoFlush){
			flush();
		}
	}
	
	public void write(byte[] bytes) throws IOException {
		super.write(StringUtils.toUTFString(bytes));
		if(autoFlush){
			flush();
		}
	}	
	
	public void writeln(byte[] bytes) throws IOException {
		super.write(StringUtils.toUTFString(bytes));
		newLine();
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#write(java.lang.String)
	 */
	public void write(String text) throws IOException {
		super.write(text);
		if(autoFlush){
			flush();
		}		
	}
	
	public void writeln(String text) throws IOException {
		super.write(text);
		newLine();
	}
}
