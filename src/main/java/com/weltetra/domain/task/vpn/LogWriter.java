/*
 * Appends the output of the VPN server process to a log file, one chunk at a time, as it arrives
 * through the OutputConsumer callbacks. Before the file is opened, a file that has reached 100 MiB
 * is moved aside to a name with "_old" before its extension, so one older generation is kept. A
 * separator line then marks the start of each new writer.
 */
package com.weltetra.domain.task.vpn;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

class LogWriter implements OutputConsumer {
	private static final String LOG_SEPARATOR = "===============================================================================================================================";

	private static final String OLD_FILE_SUFFIX = "_old";

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes; a file at or above this size is rolled when the next
	 * writer is created.
	 */
	private static final int MAX_FILE_SIZE = 100 * 1024 * 1024;
	private PrintWriter logWriter;

	LogWriter(String logFilePath) throws IOException {
		rollOutputFileIfNeeded(logFilePath);

		File logFile = new File(logFilePath);

		logFile.createNewFile();
		// Append mode keeps output from earlier runs in the file; createNewFile above does nothing
		// when the file already exists.
		logWriter = new PrintWriter(new FileOutputStream(logFile, true));
		logWriter.println(LOG_SEPARATOR);
	}

	public void dataReceived(byte[] data, int length) {
		// Decodes only the first length bytes with the platform default charset, since the rest of
		// the shared buffer is left over from earlier reads.
		String chunk = new String(data, 0, length);

		logWriter.print(chunk);
		// Flushing each chunk keeps the file current while the process is still running.
		logWriter.flush();
	}

	public void cleanUp() {
		try {
			logWriter.close();
		} catch (Exception ignore) {
		}
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			logWriter.close();
		} catch (Exception ignore) {
		}
	}

	private void rollOutputFileIfNeeded(String logFilePath) {
		File file = new File(logFilePath);

		if (file.exists() && file.length() >= MAX_FILE_SIZE) {
			int dotIndex = logFilePath.lastIndexOf('.');
			// For example vpn.log becomes vpn_old.log; the split is made at the last dot of the
			// whole path.
			File fileOld = new File(logFilePath.substring(0, dotIndex) + OLD_FILE_SUFFIX + logFilePath.substring(dotIndex));

			// Any previous old file is removed first, so only one older generation is kept.
			if (fileOld.exists()) {
				fileOld.delete();
			}

			boolean isMoveSucceeded = HandleFiles.moveFile(file.getAbsolutePath(), fileOld.getAbsolutePath());

			// A failed move is only logged, and the constructor then keeps appending to the large
			// file.
			if (!isMoveSucceeded) {
				Logger.ERROR("VPN server log file failed to roll:" + logFilePath);
			}
		}
	}
}
