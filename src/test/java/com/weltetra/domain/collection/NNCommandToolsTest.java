package com.weltetra.domain.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.util.NNFtpCommand;
import com.weltetra.common.util.NNTelnetCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The command-line tools that run the site's own NN_ collection commands. */
class NNCommandToolsTest {

	private static String run(Runnable tool) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			tool.run();
		} finally {
			System.setOut(out);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	@Test
	void telnetToolPrintsTheCommandsResult() throws Exception {
		Path f = Files.createTempFile("nn", ".txt");
		Files.writeString(f, "file content");
		assertEquals("file content", run(() -> NNTelnetCommand.main(new String[] { "NN_GFC", f.toString() })).trim());
		assertEquals("hello world", run(() -> NNTelnetCommand.main(new String[] { "NN_SV", "hello", "world" })).trim());
	}

	@Test
	void ftpToolWritesTheFetchedFile() throws Exception {
		Path f = Files.createTempFile("nn", ".txt");
		Files.writeString(f, "ftp content");
		String out = run(() -> NNFtpCommand.main(new String[] { "NN_GF", f.toString() }));
		File[] written = new File(FileKeyFactory.get_path() + "").listFiles(
		        x -> x.getName().endsWith("_" + f.getFileName()));
		assertEquals(1, written.length, out);
		assertEquals("ftp content", Files.readString(written[0].toPath()));
	}
}
