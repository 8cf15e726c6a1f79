/*
 * Binds the Environment for the given file and gets LogbackConfig so logging is set up first; two
 * loggers then emit one line per level, showing which levels the settings let through.
 */
package example;

import com.google.inject.Guice;
import com.google.inject.Injector;

import common.guice.module.environment.Environment;
import common.guice.module.environment.EnvironmentModule;
import common.guice.module.logback.LogbackConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up logging from the properties file given as the first argument,
 * then logs a few lines at several levels.
 */
public class Example
{
	public static void main(String[] args)
	{
		// args[0] is required; with no argument this throws before any setup.
		final Injector injector = Guice.createInjector(new EnvironmentModule(new Environment(args[0])));
		injector.getInstance(LogbackConfig.class);
		
		for(String name : new String[] {"app.db", "app.web"})
		{
			final Logger log = LoggerFactory.getLogger(name);
			log.debug("debug line");
			log.info("info line");
			log.warn("warn line");
			log.error("error line");
		}
	}
}
