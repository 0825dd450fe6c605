// Stand-in for the host platform: a log; this stand-in keeps no log.
package kd.bos.logging;

public class Log {

	public void info(String message) {
		// no log is kept
	}

	public void error(String message) {
		// no log is kept
	}
}
