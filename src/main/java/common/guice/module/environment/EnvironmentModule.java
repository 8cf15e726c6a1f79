package common.guice.module.environment;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * Binds a single instance of {@link Environment}, and binds its
 * key/value pairs as {@link com.google.inject.name.Names names}
 * of {@code String} values. 
 */
public class EnvironmentModule extends AbstractModule
{
	private final Environment e;
	
	public EnvironmentModule(Environment e)
	{
		this.e = e;
	}
	
	protected void configure()
	{
		bind(Environment.class).toInstance(e);
		// Each key of the loaded map becomes a String constant bound under @Named(key);
		// LogbackConfig reads "logback.file", "logback.appender" and "logback.appender.pattern"
		// this way.
		Names.bindProperties(binder(), e.getOrLoad());
	}
}
