/*
 * Configures Logback when Guice builds this object: it stops the root logger's console appenders,
 * then creates either a console appender or a daily rolling file appender, depending on the
 * "logback.appender" setting. After that it attaches each logger listed in the Environment to an
 * appender. Every appender and encoder built here shares the one LoggerContext taken from the root
 * logger. The appenders map stores them by name so that addLogger can find them later.
 */
package common.guice.module.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import common.guice.module.environment.Environment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.ToString;

import org.slf4j.LoggerFactory;

/**
 * Adds rolling file appenders, i.e. writes to a file dated
 * by a given pattern, every day.
 */

@ToString
@Data
public class LogbackConfig
{
	private static final LoggerContext ctx;
	
	private static final Logger rootLogger = getLogger("ROOT");
	
	/**
	 * Static initializers run in the order they are written, so rootLogger is already set when
	 * this block reads its context.
	 */
	static
	{
		ctx = rootLogger.getLoggerContext();
	}
	
	/**
	 * Maps an appender name to its started appender; addDailyRollingFileAppender and
	 * addConsoleAppender add entries, and addLogger reads them.
	 */
	private ConcurrentHashMap<String, Appender<ILoggingEvent>> appenders = new ConcurrentHashMap<>();
	
	@Inject Environment environment;
	
	@Inject(optional = true) @Named("logback.file") private @Nullable String logFile;
	
	@Inject @Named("logback.appender.pattern") private String logPattern;
	
	@Inject @Named("logback.appender") private String appender;
	
	public LogbackConfig(){}
	
	public void addLogger(String logger, Level level, String appender)
	{
		getLogger(logger).setLevel(level);
		getLogger(logger).addAppender(appenders.get(appender));
	}

	public void addLogger(String logger, Level level)
	{
		// Takes whichever appender the map yields first. After init it holds only the one appender
		// just created. On an empty map nextElement throws NoSuchElementException.
		addLogger(logger, level, appenders.elements().nextElement().getName());
	}

	public void addDailyRollingFileAppender(String name, String file, String pattern)
	{
		final RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
		rollingFileAppender.setContext(ctx);
		rollingFileAppender.setFile(file);

		final PatternLayoutEncoder e = newEncoder(pattern);

		final TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
		policy.setContext(ctx);
		policy.setMaxHistory(5);
		// The date token is appended straight to the file value, so a file of "logs/app" gives
		// daily archives named "logs/app" plus the day and ".log". Only five of them are kept.
		policy.setFileNamePattern(file + "%d{yyyy-MM-dd}.log");
		policy.setParent(rollingFileAppender);
		policy.start();

		rollingFileAppender.setEncoder(e);	
		rollingFileAppender.setRollingPolicy(policy);
		// Prudent mode lets several processes write safely to the same log file.
		rollingFileAppender.setPrudent(true);
		rollingFileAppender.setName(name);
		rollingFileAppender.start();	
		appenders.put(name, rollingFileAppender);		
	}
	
	public void disableDefaultConsoleAppender()
	{
		// Matching appenders are only stopped, not detached, so they stay on the root logger but
		// no longer write output.
		final Iterator<Appender<ILoggingEvent>> iter = rootLogger.iteratorForAppenders();
		while(iter.hasNext())
		{
			Appender<ILoggingEvent> appender = iter.next();
			
			if(appender instanceof ConsoleAppender<?>)
			{
				appender.stop();
			}
		}
	}
	
	private PatternLayoutEncoder newEncoder(String pattern)
	{
		final PatternLayoutEncoder e = new PatternLayoutEncoder();
		e.setPattern(pattern);
		e.setContext(ctx);
		e.start();
		return e;
	}

	private void addConsoleAppender(String pattern)
	{
		final ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
		appender.setContext(ctx);
		appender.setEncoder(newEncoder(pattern));
		appender.setName("console");
		appender.start();
		appenders.put("console", appender);
	}

	
	private static Logger getLogger(String logger)
	{
		// A null name falls back to the root logger.
		return (Logger) LoggerFactory.getLogger(logger == null ? "ROOT" : logger);
	}
	
	@SuppressWarnings("static-access")
	private Map<String, Level> getLoggers()
	{
		final Map<String, String> props = environment.getOrLoad();
		final Set<String> keys = props.keySet();
		
		final Map<String, Level> loggers = new HashMap<>();
		
		for(String key : keys)
		{
			// A key such as "logger.com.foo" with the value " debug " gives the logger "com.foo"
			// at Level.DEBUG.
			key = key.trim();
			final String prefix = "logger.";
			
			if(key.startsWith(prefix))
			{
				final String logger = key.substring(prefix.length());
				loggers.put(logger, getLevel(props.get(key).trim()));
			}
		}
		
		return loggers;
	}
	
	private Level getLevel(String s)
	{
		if(Level.DEBUG.levelStr.equalsIgnoreCase(s))
		{
			return Level.DEBUG; 
		}
		else if(Level.WARN.levelStr.equalsIgnoreCase(s))
		{
			return Level.WARN; 
		}
		else if(Level.ERROR.levelStr.equalsIgnoreCase(s))
		{
			return Level.ERROR; 
		}
		else if(Level.INFO.levelStr.equalsIgnoreCase(s))
		{
			return Level.INFO; 
		}
		else if(Level.OFF.levelStr.equalsIgnoreCase(s))
		{
			return Level.OFF; 
		}
		else
		{
			// Logback reads the other levels, such as TRACE and ALL; unknown text falls back to WARN.
			return Level.toLevel(s, Level.WARN); 
		}
	}
	
	/**
	 * Guice calls this method after it fills the fields, so the pattern, the appender choice and
	 * the environment are already set.
	 */
	@Inject
	public void init()
	{
		disableDefaultConsoleAppender();

		if("console".equalsIgnoreCase(appender))
		{
			addConsoleAppender(logPattern);
		}
		else
		{
			addDailyRollingFileAppender("rolling", logFile, logPattern);
		}

		final Map<String, Level> loggers = getLoggers();
		for(String key : loggers.keySet())
		{
			addLogger(key, loggers.get(key));
		}
	}
}
