package com.x.base.core.project.logger;

/** Stand-in for the platform's logger factory. */
public class LoggerFactory {
	public static Logger getLogger(Class<?> cls) {
		return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
	}
}
