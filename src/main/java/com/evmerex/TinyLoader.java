/*
 * Starts the application behind a small splash window, all on the Swing event thread. It draws the
 * splash and checks that a platform-specific library jar in the save directory's .cache folder
 * matches an expected SHA checksum, downloading the jar again through the detected proxies when a
 * fetched version plist allows it. It then appends the jar to the system class loader. A later
 * event-thread task calls a static load method by reflection and then closes the splash. splash
 * and canvas are shared statics, so drawSplash must run before anything draws.
 */
package com.evmerex;

import com.evmerex.service.PreferencesService;
import com.evmerex.service.enums.PrefKeys;
import com.evmerex.util.FileUtil;
import com.evmerex.util.HttpUtil;
import com.sun.jna.Platform;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TinyLoader {
  private static final PreferencesService ps = PreferencesService.getInstance();
  /**
   * Platform suffix used in the cached jar name and in the version plist paths; for example, win
   * gives lib-win.jar and lib/win/sig.
   */
  private static final String OS = Platform.isMac()?"osx":Platform.isWindows()?"win":"linux";

  private static JFrame splash;
  private static Canvas canvas;

  public static void main(final String[] args) throws Exception {

    // main waits for this task. An exception from the splash or library steps is swallowed, and
    // loadTiny is then never scheduled.
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
            try {
                drawSplash();
                findLibs();
                updateSplash("TinyUmbrella: Reticulating splines...");
                // Queued after the current task, so the splash is hidden and disposed only once
                // load returns or its error dialog closes.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        loadTiny();
                        canvas.setVisible(false);
                        splash.setVisible(false);
                        splash.dispose();
                    }
                });
            } catch (Exception ignored) {
            }
        }
    });

  }

    private static void drawSplash() {
        splash = new JFrame();
        canvas = new Canvas();
        splash.setGlassPane(canvas);
        splash.setBackground(Color.black);
        canvas.setBackground(Color.black);
        splash.setUndecorated(true);
        splash.setSize(310, 40);
        splash.setLocationRelativeTo(null);
        canvas.setVisible(true);
        splash.setVisible(true);
        updateSplash("TinyUmbrella: Verifying Libraries...");
    }

  /**
   * The checksum comes from the remote plist when it can be fetched and from the built-in value
   * otherwise; a missing or mismatching cached jar is downloaded again only in the first case.
   */
  private static void findLibs() {
	  String sdir = ps.get(PrefKeys.SAVE_DIRECTORY);

	  File dir;
	  File cacheLib;

	  dir = new File(sdir+File.separator+".cache");

	  if (!dir.exists()) {
		  dir.mkdirs();
	  }

	  cacheLib = new File(dir,"lib-"+OS+".jar");

	  // Built-in checksums: the first is replaced by the plist value when one is available, while
	  // the second is always accepted as well.
	  String libSha = "0a6463149752b1a7d09b7b68be6b6068d187bda0";
	  String libSha0 = "67485ea900738fa11463a4daa1f97e6b7f4ef121";

      PList versionConfig = checkVersion();
      if (versionConfig!=null) {
          libSha = versionConfig.getPath("lib/"+OS+"/sig").asString();
          if (!cacheLib.exists() || !verifyLib(libSha, cacheLib)) {
              cacheLib = grabLib("lib", versionConfig);
          }
      }

      if (!verifyLib(libSha, cacheLib) && !verifyLib(libSha0, cacheLib)) {
          updateSplash("Unable to validate libraries...");
          return;
      }

      TinyClassLoader.addFile(cacheLib);
  }

    /**
     * Any failure returns null, which findLibs treats as having no remote plist.
     */
    private static PList checkVersion() {
        try {
            ByteBuffer data = HttpUtil.readImage(HttpUtil.readIDContentInURL("https://data-host.example/data", "latest-tag"));
            return JPListUtil.buildPList(data.array());
        } catch (Exception e) {
            return null;
        }
    }

  /**
   * Tries each proxy the selector returns, in order, and returns the body of the first connection
   * that answers HTTP 200. A failed connect is reported back to the selector and skipped, any
   * other status moves on to the next proxy, and null means none worked.
   */
  private static InputStream getStream(String url) throws IOException {
  	URL latestUrl = new URL(url);
	List<Proxy> proxies = getProxy(url);
  	HttpURLConnection con;
    int proxyIndex=0;
  	for (Proxy proxy : proxies) {
  		updateSplash("TinyUmbrella: Detected Proxy...");
  		con = (HttpURLConnection) latestUrl.openConnection(proxy);

  		con.setDoOutput(true);
  		con.setDoInput(true);
  		con.setInstanceFollowRedirects(true);		
  		con.setUseCaches(false);
  		con.setConnectTimeout(30000);

        try {
  	        updateSplash("TU: Trying Proxy["+(proxyIndex++)+"] (30s timeout)...");
            con.connect();
        } catch (IOException ioe) {
            try {
                ProxySelector.getDefault().connectFailed(latestUrl.toURI(),proxy.address(), ioe);
            } catch (Exception ignored) {
            }
            continue;
        }

  		int statusCode = con.getResponseCode();
  		if (statusCode == HttpURLConnection.HTTP_OK) {
  	  		updateSplash("TinyUmbrella: Downloading...");
  			return con.getInputStream();
  		}
  	}
  	return null;
  }

  private static List<Proxy> getProxy(String url) {
	  // Set before the default selector is asked, so that it can use the operating system's proxy
	  // settings; loadTiny switches it off again.
	  System.setProperty("java.net.useSystemProxies", "true");
	  try {
		  url = url.trim();
		  URL uurl = new URL(url);
		  return ProxySelector.getDefault().select(uurl.toURI());
	  } catch (Exception e) {
		  e.printStackTrace();
		  // Any error falls back to a single direct connection.
		  return Collections.singletonList(Proxy.NO_PROXY);
	  }
  }
  private static boolean verifyLib(String libSha, File cacheLib) {
    try {
        return FileUtil.verifySHA(FileUtil.readFile(cacheLib), libSha);
    } catch (Exception ignored) {
        return false;
    }
  }
  /**
   * Downloads the jar named by the url and size entries under prefix/OS into .cache. Download or
   * write errors are swallowed and the path is returned regardless, leaving the checksum check in
   * findLibs to reject a bad file.
   */
  private static File grabLib(String prefix, PList versionConfig) {
    splash.setVisible(true);
	  String sdir = ps.get(PrefKeys.SAVE_DIRECTORY);

	  File dir;
	  File file;
	  String url;

	  dir = new File(sdir, ".cache");
	  file = new File(dir, prefix+"-"+OS+".jar");

    url  = versionConfig.getPath(prefix + "/" + OS + "/url").asString();
    int size = (int)versionConfig.getPath(prefix+"/"+OS+"/size").asLong();

    try {
      byte[] bytes = doDownload("TinyUmbrella: Fetching Libraries...", url, size);

      FileUtil.writeFile(file.getAbsolutePath(), bytes);
    } catch (Exception ignored) {
    }
    
    return file;
  }

  /**
   * Reads exactly fileSize bytes from the stream getStream opens, redrawing a progress banner each
   * time the whole percentage changes. A stream that ends early, the lack of any working stream,
   * or any other error gives null.
   */
  private static byte[] doDownload(String state, String fileToDL, int fileSize) {
	  try {
		  fileToDL = fileToDL==null?"":fileToDL.trim();

		  Font font = new Font("Helvetica", Font.BOLD, 13);
		  FontMetrics fontMetrics = canvas.getFontMetrics(font);

		  byte[] data = new byte[fileSize];

		  Color color = new Color(0x2043cb);

		  String text;


		  InputStream input = getStream(fileToDL);
          int i = -1;
          int o = 0;
          int clientW = splash.getWidth();
          int clientH = splash.getHeight();

		  while(o < data.length) {
			  int n = data.length - o;
			  if(n > 1000)
				  n = 1000;
			  n = input.read(data, o, n);
			  if(n < 0)
				  throw new EOFException();
			  o += n;

			  // Example: with fileSize 250000, p is 2 after 5000 bytes; a pass that leaves p
			  // unchanged skips the redraw.
			  int p = 100 * o / data.length;
			  if(p == i)
				  continue;

              try {
                  Graphics g = canvas.getGraphics();
                  // getGraphics gives null while the canvas is not displayable. i stays unchanged,
                  // so the same percentage is tried again after the next chunk.
                  if (g==null) {
                      canvas.repaint();
                      continue;
                  }
                  // Only remember the percentage once it has actually been drawn
                  i = p;
		          text = state+" - "+i+"%";
		          g.setColor(Color.black);
		          g.fillRect(0,0,clientW,clientH);
		          g.setColor(color);
		          // Two nested outlines are centred on the window, the outer 303 by 34 and the
		          // inner 299 by 30, inset 2 pixels on every side; the text is centred
		          // horizontally with its baseline 4 pixels below the centre.
		          g.drawRect(clientW/2-152,clientH/2-18,303,34);
		          g.drawRect(clientW/2-150,clientH/2-16,299,30);
		          g.setFont(font);
		          g.setColor(Color.white);
		          g.drawString(text,(clientW-fontMetrics.stringWidth(text))/2,clientH/2+4);
              } catch (Exception ignored) {
              }
		  }

		  input.close();

		  return data;
	  } catch (Exception ignored) {
	  }
		return null;
  }

  /**
   * Prints the message, then paints it in the same frame and layout as doDownload. While the
   * canvas has no Graphics it only asks for a repaint, so that message shows only on standard
   * output.
   */
  private static void updateSplash(String msg) {
      System.out.println("Drawing ["+msg+"]");
      int clientW = splash.getWidth();
      int clientH = splash.getHeight();
      Font font = new Font("Helvetica", Font.BOLD, 13);
      FontMetrics fontMetrics = canvas.getFontMetrics(font);

      Color color = new Color(0x2043cb);

      try {
          Graphics g = canvas.getGraphics();
          if (g==null) {
              canvas.repaint();
              return;
          }
          g.setColor(Color.black);
          g.fillRect(0,0,clientW,clientH);
          g.setColor(color);
          g.drawRect(clientW/2-152,clientH/2-18,303,34);
          g.drawRect(clientW/2-150,clientH/2-16,299,30);
          g.setFont(font);
          g.setColor(Color.white);
          g.drawString(msg,(clientW-fontMetrics.stringWidth(msg))/2,clientH/2+4);
          canvas.repaint();
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * Turns system proxy lookup off again, then invokes the static no-argument load method of the
   * application class by reflection.
   */
  private static void loadTiny() {
      try {
          System.setProperty("java.net.useSystemProxies", "false");
          Class cls = Class.forName("com.evmerex.TinyUmbrella");
          Method method = cls.getDeclaredMethod("load");
          method.setAccessible(true);
          method.invoke(null);
      } catch (Throwable t) {
          t.printStackTrace();
          // Shows the cause when there is one, that is, the exception thrown inside load rather
          // than its reflective wrapper.
          JOptionPane.showMessageDialog(null, "TinyUmbrella: Unable to start - " + (t.getCause() == null ? t : t.getCause()), "TinyUmbrella", JOptionPane.ERROR_MESSAGE);
      }
  }

    private static class TinyClassLoader
    {
        private static final java.lang.Class[] parameters = new Class[]{URL.class};

        /**
         * Errors are swallowed, so callers cannot tell whether the jar was added.
         */
        public static void addFile(File file)
        {
            try
            {
                addURL(file.toURI().toURL());
            } catch (Exception ignored)
            { }
        }

        public static void addURL(URL u) throws IOException
        {
            if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
                // Java 9 and later: the application class loader takes a jar the way an agent adds
                // one (run with --add-opens java.base/jdk.internal.loader=ALL-UNNAMED)
                try {
                    Method method = ClassLoader.getSystemClassLoader().getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                    method.setAccessible(true);
                    // The URL is turned back into a file path, so only file URLs work here.
                    method.invoke(ClassLoader.getSystemClassLoader(), new File(u.toURI()).getPath());
                    return;
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new IOException("Error, could not add URL to system classloader");
                }
            }
            // On Java 8 and earlier the system loader is a URLClassLoader, whose protected addURL
            // is opened by reflection.
            URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Class sysclass = URLClassLoader.class;
            try {
                Method method = sysclass.getDeclaredMethod("addURL", parameters);
                method.setAccessible(true);
                method.invoke(sysloader, new Object[]{u});
            } catch (Throwable t) {
                t.printStackTrace();
                throw new IOException("Error, could not add URL to system classloader");
            }
        }
    }

}
