// Stand-in for the installer host's error log service (com.zerog.ia.api.pub, not served on any
// registry). StandInHost implements it by writing to stderr.
package com.zerog.ia.api.pub;

public interface CustomError {
	void appendError(String text, int type);

	void setLogDescription(String text);

	void setRemedialText(String text);

	void log();
}
