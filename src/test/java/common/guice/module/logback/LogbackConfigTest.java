/*
 * Drives LogbackConfig through Guice: each test writes a properties file, builds an injector over
 * EnvironmentModule and gets LogbackConfig, which applies the logback.* and logger.* settings to
 * the shared Logback context. The tests then log through SLF4J and check console output, a dated
 * rolling file, the configured levels, and the public methods for adding appenders and loggers by
 * hand.
 */
package common.guice.module.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import com.google.inject.Guice;

import common.guice.module.environment.Environment;
import common.guice.module.environment.EnvironmentModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * Logback's state lives for the whole JVM, so each test uses its own logger names.
 */
public class LogbackConfigTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	private LogbackConfig config(String properties) throws Exception
	{
		final File file = tmp.newFile();
		Files.writeString(file.toPath(), properties);
		return Guice.createInjector(new EnvironmentModule(new Environment(file.getPath())))
				.getInstance(LogbackConfig.class);
	}
	
	@Test
	public void consoleAppenderWithoutLogFile() throws Exception
	{
		config("logback.appender=console\nlogback.appender.pattern=[%level] %logger: %msg%n\n"
				+ "logger.console.x=debug\nlogger.console.y=warn\n");
		// System.out is swapped before logging and restored in finally, so the console appender's
		// output is captured and later tests keep the real stream.
		final PrintStream out = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			LoggerFactory.getLogger("console.x").debug("shown");
			// console.y is set to warn, so this info call is dropped and only the debug line from
			// console.x appears.
			LoggerFactory.getLogger("console.y").info("hidden");
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("[DEBUG] console.x: shown" + System.lineSeparator(), bytes.toString());
	}
	
	@Test
	public void rollingAppenderWritesDatedFile() throws Exception
	{
		config("logback.appender=rolling\nlogback.appender.pattern=%level %msg%n\n"
				+ "logback.file=" + tmp.getRoot() + "/app\nlogger.rolling.r=info\n");
		LoggerFactory.getLogger("rolling.r").info("written");
		// The file name is the logback.file prefix, then today's ISO date from LocalDate.toString,
		// then '.log'.
		assertEquals("INFO written\n", Files.readString(tmp.getRoot().toPath().resolve("app" + LocalDate.now() + ".log")));
	}
	
	@Test
	public void levelsOffAndUnknownText() throws Exception
	{
		config("logback.appender=console\nlogback.appender.pattern=%msg%n\n"
				+ "logger.levels.off=off\nlogger.levels.unknown=loud\n");
		assertEquals(Level.OFF, ((Logger) LoggerFactory.getLogger("levels.off")).getLevel());
		// Unrecognised level text such as 'loud' ends up as WARN, while 'off' is kept as OFF.
		assertEquals(Level.WARN, ((Logger) LoggerFactory.getLogger("levels.unknown")).getLevel());
	}
	
	@Test
	public void publicCallsAddAppenderAndLoggerAndStopRootConsoles() throws Exception
	{
		final LogbackConfig config = config("logback.appender=console\nlogback.appender.pattern=%msg%n\n");
		final String file = tmp.getRoot() + "/manual";
		// The appender is registered under the name 'manual', which addLogger then uses to route
		// manual.m to it at INFO.
		config.addDailyRollingFileAppender("manual", file, "%logger %msg%n");
		config.addLogger("manual.m", Level.INFO, "manual");
		LoggerFactory.getLogger("manual.m").info("by hand");
		assertEquals("manual.m by hand\n", Files.readString(Path.of(file + LocalDate.now() + ".log")));
		
		final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		// A console appender started and attached to the root logger by hand must be stopped by
		// disableDefaultConsoleAppender.
		final ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
		console.setContext(root.getLoggerContext());
		console.setEncoder(new PatternLayoutEncoder());
		console.start();
		root.addAppender(console);
		config.disableDefaultConsoleAppender();
		assertFalse(console.isStarted());
	}
}
