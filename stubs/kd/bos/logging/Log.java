/*
 * Forwards to a java.util.logging Logger.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;

/** Stand-in for the kd.bos platform. */
@AllArgsConstructor
public class Log {
	private final Logger logger;

	public void info(String message) {
		logger.info(message);
	}

	public void error(Throwable e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
	}
}
