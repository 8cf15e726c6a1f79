/*
 * Reads a properties file into a string map once and keeps it; getOrLoad is synchronized, so
 * threads racing on the first call share a single read.
 */
package common.guice.module.environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The application's settings: the key/value pairs of a properties
 * file, read on first use.
 */
public class Environment
{
	private final String file;
	
	private Map<String, String> map;
	
	public Environment(String file)
	{
		this.file = file;
	}
	
	/**
	 * Reads the file on the first call; later calls return the same map.
	 */
	public synchronized Map<String, String> getOrLoad()
	{
		if(map == null)
		{
			final Properties props = new Properties();
			try(InputStream in = Files.newInputStream(Paths.get(file)))
			{
				props.load(in);
			}
			catch(IOException ex)
			{
				// Map is still null here, so a failed read throws unchecked and the next call
				// tries the file again.
				throw new UncheckedIOException(ex);
			}
			map = new HashMap<>();
			for(String key : props.stringPropertyNames())
			{
				map.put(key, props.getProperty(key));
			}
		}
		return map;
	}
}
