package com.garsazo;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.microedition.midlet.MIDlet;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Vector;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator: boots the phone headless with the MIDlet that the class
 * names (an idle one by default) and runs the test methods on an instance of the class loaded
 * through the MIDlet's class loader, so the game's classes, statics and resources are those the
 * phone gives the MIDlet. Each test class runs in a JVM of its own.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner
{
	/**
	 * The test class as the MIDlet's class loader gives it. The tests run on instances of this
	 * class, not of the class that JUnit loaded.
	 */
	private final Class<?> loaded;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Midlet
	{
		String value();

		/** A folder of resources found ahead of the game's own. */
		String resources() default "";
	}

	/**
	 * Boots the phone while the runner is built, so each test class starts its own phone.
	 */
	public PhoneRunner(Class<?> test) throws Exception
	{
		super(test);
		loaded = boot(test);
	}

	protected Object createTest() throws Exception
	{
		// The test class needs a public no-argument constructor.
		return loaded.getConstructor().newInstance();
	}

	protected Statement methodInvoker(FrameworkMethod method, Object test)
	{
		// The framework method belongs to JUnit's copy of the class, so calling it on the loaded
		// instance would fail. The method is found again by name instead.
		return call(method, test);
	}

	protected Statement withBefores(FrameworkMethod method, Object test, Statement next)
	{
		// Each @Before runs on the loaded instance in turn. A failing one stops the others and the
		// test.
		return around(getTestClass().getAnnotatedMethods(org.junit.Before.class), test, next, true);
	}

	protected Statement withAfters(FrameworkMethod method, Object test, Statement next)
	{
		// Each @After runs in a finally block, so it runs even when the test fails.
		return around(getTestClass().getAnnotatedMethods(org.junit.After.class), test, next, false);
	}

	private static Statement around(final List<FrameworkMethod> methods, final Object test, final Statement next, final boolean before)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				if (before) for (FrameworkMethod m : methods) call(m, test).evaluate();
				try { next.evaluate(); }
				finally { if (!before) for (FrameworkMethod m : methods) call(m, test).evaluate(); }
			}
		};
	}

	/** Calls the method of the same name on the instance of the loaded class. */
	private static Statement call(final FrameworkMethod method, final Object test)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				// Only public methods with no arguments can be found this way. The cause is
				// unwrapped so that a failed assertion is reported as itself.
				try { test.getClass().getMethod(method.getName()).invoke(test); }
				catch (InvocationTargetException e) { throw e.getCause(); }
			}
		};
	}

	private static Class<?> boot(Class<?> test) throws Exception
	{
		Midlet midlet = test.getAnnotation(Midlet.class);
		// The game's classes come before the test classes on the MIDlet's class path.
		String path = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
		// A resources folder is put first on the path, so its files are found ahead of the game's.
		if (midlet != null && midlet.resources().length() > 0) path = new File(midlet.resources()).getAbsolutePath() + File.pathSeparator + path;
		// With no @Midlet annotation, the phone runs Idle.
		Headless.main(new String[] { "--appclasspath", path, midlet == null ? Idle.class.getName() : midlet.value() });
		// This depends on Headless.main having set up the MIDlet's class loader.
		return MIDletResourceLoader.classLoader.loadClass(test.getName());
	}

	/** A MIDlet that does nothing, for tests that build the game's parts themselves. */
	public static class Idle extends MIDlet
	{
		protected void startApp() {}

		protected void pauseApp() {}

		protected void destroyApp(boolean unconditional) {}
	}

	/**
	 * The phone as the MIDlet sees it, noting the URLs that the MIDlet asks it to open and whether
	 * the MIDlet has said that it is destroyed.
	 */
	public static final class Host implements MicroEmulator
	{
		/**
		 * The emulator in place when the host is built. All calls the host does not note go on to
		 * it.
		 */
		private final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		public final Vector requests = new Vector();
		public boolean destroyed;

		public static Host install()
		{
			Host host = new Host();
			MIDletBridge.setMicroEmulator(host);
			return host;
		}

		public RecordStoreManager getRecordStoreManager() { return phone.getRecordStoreManager(); }

		public Launcher getLauncher() { return phone.getLauncher(); }

		public String getAppProperty(String key) { return phone.getAppProperty(key); }

		public InputStream getResourceAsStream(String name) { return phone.getResourceAsStream(name); }

		/**
		 * The call is not passed on, so the phone stays up after the MIDlet says it is destroyed.
		 */
		public void notifyDestroyed(MIDletContext context) { destroyed = true; }

		public void destroyMIDletContext(MIDletContext context) { phone.destroyMIDletContext(context); }

		public int checkPermission(String permission) { return phone.checkPermission(permission); }

		public boolean platformRequest(String url)
		{
			requests.addElement(url);
			// The URL is only recorded, never opened.
			return false;
		}
	}
}
