/*
 * Tests that Environment parses its file once and caches the result, that an absent file fails
 * with an unchecked exception, and that EnvironmentModule exposes both the Environment and each
 * key as a named String binding through Guice.
 */
package common.guice.module.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvironmentTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	private String write(String text) throws Exception
	{
		final File file = tmp.newFile();
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}
	
	@Test
	public void getOrLoadReadsTheFileOnce() throws Exception
	{
		// The spaces around the equals sign in 'b = two' check that Properties trims them, giving
		// 'two'.
		final String file = write("a=1\nb = two\n");
		final Environment env = new Environment(file);
		final Map<String, String> map = env.getOrLoad();
		assertEquals(Map.of("a", "1", "b", "two"), map);
		
		// Rewriting the file after the first load must not change the result: the same map
		// instance comes back.
		Files.writeString(new File(file).toPath(), "c=3\n");
		assertSame(map, env.getOrLoad());
	}
	
	@Test(expected = UncheckedIOException.class)
	public void getOrLoadFailsOnUnreadableFile()
	{
		new Environment(tmp.getRoot() + "/missing.properties").getOrLoad();
	}
	
	@Test
	public void moduleBindsEnvironmentAndEachKey() throws Exception
	{
		final Environment env = new Environment(write("db.url=jdbc:test\n"));
		final Injector injector = Guice.createInjector(new EnvironmentModule(env));
		assertSame(env, injector.getInstance(Environment.class));
		assertEquals("jdbc:test", injector.getInstance(Key.get(String.class, Names.named("db.url"))));
	}
}
