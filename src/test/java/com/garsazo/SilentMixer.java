package com.garsazo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device in tests, where the machine has none: a mixer whose clips play
 * nothing and note what they are asked, so that a test can see the game's sounds reach the
 * phone's player. Found by Java Sound as a service of the test classpath.
 */
public class SilentMixer extends MixerProvider
{
	/** The clip calls in order: "open 800" (frames), "loop -1", "start", "stop", "close". */
	public static final Vector calls = new Vector();

	/**
	 * Mixer.Info's constructor is protected, hence the anonymous subclass.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "no sound device", "1") {};

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		// Every call returns a new proxy, whatever info is asked for.
		return (Mixer) proxy(Mixer.class);
	}

	private static Object proxy(Class type)
	{
		// One handler serves both the mixer and its clips. The method name decides what happens.
		return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[] { type }, new InvocationHandler()
		{
			public Object invoke(Object self, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getMixerInfo")) return INFO;
				// Only Clip lines are reported as supported.
				if (name.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
				if (name.equals("getLine")) return proxy(Clip.class);
				if (name.equals("getSourceLineInfo") || name.equals("getTargetLineInfo")) return new Line.Info[0];
				if (name.equals("getFormat")) return new AudioFormat(8000, 8, 1, false, false);
				// Only the one-argument open(AudioInputStream) is recorded, along with its frame
				// length.
				if (name.equals("open") && args != null && args.length == 1) calls.addElement("open " + ((AudioInputStream) args[0]).getFrameLength());
				else if (name.equals("start") || name.equals("stop") || name.equals("close")) calls.addElement(name);
				else if (name.equals("loop")) calls.addElement("loop " + args[0]);
				else if (name.equals("hashCode")) return new Integer(System.identityHashCode(self));
				else if (name.equals("equals")) return Boolean.valueOf(self == args[0]);
				// A proxy must not return null for a primitive return type, so the primitive types
				// handled here get a zero or false.
				Class result = method.getReturnType();
				if (result == boolean.class) return Boolean.FALSE;
				if (result == int.class) return new Integer(0);
				if (result == long.class) return new Long(0);
				if (result == float.class) return new Float(0);
				return null;
			}
		});
	}
}
