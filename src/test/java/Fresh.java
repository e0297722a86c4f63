import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Runs each test on a new phone: the test class, the game and MicroEmulator are loaded again by a
 * class loader of their own, so no static of a test reaches the next one (as on a phone, where each
 * start of the MIDlet gets a new VM). Only the JDK and JUnit are shared.
 */
public class Fresh extends BlockJUnit4ClassRunner
{
	public Fresh(Class<?> type) throws InitializationError
	{
		super(type);
	}

	@Override
	protected void runChild(final FrameworkMethod method, RunNotifier notifier)
	{
		try
		{
			// A new loader per test gives that test its own statics.
			Class<?> type = Class.forName(getTestClass().getName(), true, new Loader());
			new BlockJUnit4ClassRunner(type)
			{
				@Override
				protected List<FrameworkMethod> getChildren()
				{
					// The inner runner runs only the method this child stands for.
					for (FrameworkMethod m : super.getChildren())
					{
						if (m.getName().equals(method.getName()))
						{
							return Collections.singletonList(m);
						}
					}
					return Collections.emptyList();
				}
			}.run(notifier);
		}
		catch (Exception e)
		{
			// Loading errors count as a failure of this test.
			notifier.fireTestFailure(new Failure(describeChild(method), e));
		}
	}

	static final class Loader extends URLClassLoader
	{
		Loader() throws Exception
		{
			super(classPath(), Fresh.class.getClassLoader());
		}

		private static URL[] classPath() throws Exception
		{
			// Maven's surefire sets its own class path. Otherwise the JVM's is used.
			String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			List<URL> urls = new ArrayList<URL>();
			for (String entry : path.split(File.pathSeparator))
			{
				// Leaving out these API jars makes javax.microedition classes come from the
				// remaining entries.
				if (!entry.contains("midpapi") && !entry.contains("cldcapi"))
				{
					urls.add(new File(entry).toURI().toURL());
				}
			}
			return urls.toArray(new URL[0]);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			synchronized (getClassLoadingLock(name))
			{
				Class<?> c = findLoadedClass(name);
				// Child first: every class except the JDK, JUnit, Hamcrest, XML and
				// non-microedition javax is defined anew here. Those shared ones come from the
				// parent, so runner and test agree on JUnit's types.
				if (c == null && !name.matches("(java|sun|jdk|org\\.junit|junit|org\\.hamcrest|org\\.w3c|org\\.xml)\\..*")
						&& !(name.startsWith("javax.") && !name.startsWith("javax.microedition.")))
				{
					try
					{
						c = findClass(name);
					}
					catch (ClassNotFoundException e)
					{
					}
				}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}
	}
}
