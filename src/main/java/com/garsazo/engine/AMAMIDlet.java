/*
 * Reads a text list of app entries from the jar, keeps only the complete ones whose image exists,
 * and decodes those images; it then builds the canvas and starts the engine thread. Entries live
 * in static Vectors indexed alike, so slot i of texts, urls and imagePaths describes one app. The
 * constructor runs loadConfig before it creates the Stage and Engine singletons, so the lists are
 * settled before the engine thread starts. Pause, resume and shutdown are handed to the Engine,
 * and destroyApp ends the MIDlet only once Engine.stopped is set.
 */
package com.garsazo.engine;

import com.garsazo.lcdui.AlphaImage;
import com.garsazo.media.SoundPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AMAMIDlet extends MIDlet
{  
	public static Engine gameThread;	
	public static Stage canvas;
	public static AMAMIDlet instance;

	/**
	 * Set false when the config file is absent or no complete entry survives filtering; images are
	 * loaded only while it is true.
	 */
	public static boolean resourcesValid = true;
	
	/**
	 * Number of complete entries left after filtering; stays 0 when resourcesValid is false.
	 */
	public static int appCount = 0;
	public static int imageIndex = 0;
	
	public static Vector imagePaths = new Vector();
	public static Vector texts = new Vector();
	public static Vector urls = new Vector();
	public static Vector images = new Vector();
	
	/**
	 * Reads a whole jar resource into a byte array in 1 KB chunks; any exception, including a
	 * missing resource, is printed and null is returned.
	 */
	private final byte[] readResource(String filename)
	{
	   byte[] data = null;
	   ByteArrayOutputStream baos = null;
	   InputStream is = null;
	   try
	   {
	    baos = new ByteArrayOutputStream();
	    is = getClass().getResourceAsStream(filename);
	    byte[] b = new byte[1024];
	    int len = 0;
	    while( (len=is.read(b)) != -1 )
	     baos.write(b, 0, len);
	    data = baos.toByteArray();
	   }
	   catch(Exception e)
	   {
	    e.printStackTrace();
	   }
	   finally
	   {
	    if( baos != null ) try{ baos.close(); }catch(Exception e){}
	    if( is != null ) try{ is.close(); }catch(Exception e){}
	   } 
			 
	  return data;
	  
	} 

	/**
	 * Each config line holds a key and a value, and the value starts two characters after the key.
	 * For "apptext: Hello", 0 + 2 + 7 = 9, so the value is "Hello". A key with no value gives "".
	 */
	private final void loadConfig()
	{
		InputStream s = null;
		String c = null;
		int ch;

		s = getClass().getResourceAsStream("/gmg.txt");
		
		if ( s == null)
		{
			System.out.println("stream null");
			resourcesValid = false;
		}
		else
		{
			StringBuffer sb = new StringBuffer();
				
				// A read error ends parsing silently; entries already added are kept and still
				// filtered below.
				try
				{
					// Each byte becomes one character. A line ends only at '\r', and a following
					// '\n' starts the next buffer until trim strips it.
					while ((ch = s.read()) != -1)
					{
						if(ch != '\r') 
						{
								sb.append((char)ch);
								continue;
						}
							c = new String(sb);
				
							c = c.trim();
				
							// Keys are tried in this order, so a line holding both apptext and
							// appurl goes to texts only; a line with none of the three keys is
							// ignored.
							if (c.startsWith("apptext") || c.indexOf("apptext") != -1)
							{
								int i = c.indexOf("apptext") + 2 + "apptext".length();
								String n = c.substring(Math.min(i, c.length()));
								texts.addElement(n);
							}
							else if (c.startsWith("appurl") || c.indexOf("appurl") != -1)
							{
								int i = c.indexOf("appurl") + 2 + "appurl".length();
								String p = c.substring(Math.min(i, c.length()));
								urls.addElement(p);

							}
							else if (c.startsWith("appimg") || c.indexOf("appimg") != -1)
							{
								int i = c.indexOf("appimg") + 2 + "appimg".length();
								String p = c.substring(Math.min(i, c.length()));
								imagePaths.addElement(p);
							}
					   
							sb.delete(0,sb.length());
						
					}
					
					// The loop left the stream at its end, so this read returns -1 again and the
					// last line, which has no closing '\r', is parsed the same way.
					if (s.read() == -1)
					{
							c = new String(sb);
					
							c = c.trim();
								
							if (c.startsWith("apptext") || c.indexOf("apptext") != -1)
							{
								int i = c.indexOf("apptext") + 2 + "apptext".length();
								String n = c.substring(Math.min(i, c.length()));
								texts.addElement(n);
							 
							}
							else if (c.startsWith("appurl") || c.indexOf("appurl") != -1)
							{
								int i = c.indexOf("appurl") + 2 + "appurl".length();
								String p = c.substring(Math.min(i, c.length()));
								urls.addElement(p);
	
							}
							else if (c.startsWith("appimg") || c.indexOf("appimg") != -1)
							{
								int i = c.indexOf("appimg") + 2 + "appimg".length();
								String p = c.substring(Math.min(i, c.length()));
								imagePaths.addElement(p);
							}
						   
							sb.delete(0,sb.length());
					}

					s.close();

				} 
				catch (Exception e)
				{
				}

				// texts, urls and imagePaths are parallel by index, so dropping one entry drops
				// all three. i-- re-checks the element that shifted into slot i. Missing lines
				// leave null entries at the end, which are dropped too.
				int size = Math.max(texts.size(), Math.max(urls.size(), imagePaths.size()));
				// Example: two apptext lines, one appurl line and two appimg lines give size 2,
				// and urls gains a null at index 1, so the url check removes the second entry from
				// all three lists.
				texts.setSize(size);
				urls.setSize(size);
				imagePaths.setSize(size);
				for (int i = 0; i < (imagePaths.size()); i++)
				{
					Object path;
					
					path = imagePaths.elementAt(i);
					
					// A path counts only if the resource opens when '/' is put before the
					// configured path.
					if (path == null || getClass().getResourceAsStream("/"+path.toString()) == null)
					{
						texts.removeElementAt(i);
						urls.removeElementAt(i);
						imagePaths.removeElementAt(i);
						i--;
					}
				}
				for (int i = 0; i < (texts.size()); i++)
				{
					Object capText;
					
					capText = texts.elementAt(i);
					
					if (capText == null || capText.toString().length() == 0)
					{
						texts.removeElementAt(i);
						urls.removeElementAt(i);
						imagePaths.removeElementAt(i);
						i--;
					}
				}	
				for (int i = 0; i < (urls.size()); i++)
				{
					Object capText;
					
					capText = urls.elementAt(i);
					
					if (capText == null || capText.toString().length() == 0)
					{
						texts.removeElementAt(i);
						urls.removeElementAt(i);
						imagePaths.removeElementAt(i);
						i--;
					}
				}
					
				// The three lists always have equal length here, so these checks fail together
				// when every entry was removed.
				if (urls.size() == 0 || imagePaths.size() == 0 || texts.size() == 0)
				{
					resourcesValid = false;
				}
				else
				{ 
					appCount = urls.size();
					
					System.out.println("GMG APPS = "+ appCount);
				}
							
		}
				
		if (resourcesValid)
		{
				// load the app images
				for (int i = 0; i < imagePaths.size(); i++)
				{
					try
					{
						Image.createImage("/" +  imagePaths.elementAt(imageIndex).toString());
						// Each image is read as raw bytes and wrapped in an AlphaImage, appended
						// in the order of imagePaths.
						images.addElement(new AlphaImage(readResource("/" + imagePaths.elementAt(i).toString())));
	
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
		} 
				
	}
    
	public AMAMIDlet()
   	{ 		 
		loadConfig();
		
		instance = this;
   		// Both are shared singletons; the engine thread starts here, before startApp makes the
   		// canvas current.
   		canvas = Stage.getInstance();
   		gameThread = Engine.getInstance();
   		(new Thread(gameThread)).start();
   	}
 
   	public final void startApp()
   	{ 		 
   		// On a restore the canvas is current already: setting it again would show it and then hide
   		// it, so the game is resumed instead.
   		if (Display.getDisplay(this).getCurrent() != canvas) Display.getDisplay(this).setCurrent(canvas);
   		else gameThread.resume();
   		canvas.setFullScreenMode(true);
   	}
   
    public final void pauseApp() { gameThread.pause(); }

    public final void destroyApp(boolean unconditional)
    {
    	// While the loop runs, it is asked to stop at the end of its frame; once stopped, it calls
    	// this again.
    	if (!Engine.stopped) { gameThread.shutdown(); return; }
    	// Sound is stopped before the platform is told the MIDlet is finished.
    	SoundPlayer.stop();
    	notifyDestroyed();
    }
}
