package com.x.base.core.project.logger;

import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for the platform's logger: hands on to java.util.logging. */
public class Logger {
	private java.util.logging.Logger logger;

	Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String format, Object... args) {
		for (Object arg : args) {
			format = StringUtils.replaceOnce(format, "{}", String.valueOf(arg));
		}
		logger.fine(format);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(Exception e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
	}
}
