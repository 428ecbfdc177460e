/*
 * Stands in for the browser side of an applet so a real ParaChat can run inside a test. A test
 * builds it on a temporary folder, writes files there with write and fills params. Then start
 * makes it the stub of a new ParaChat and calls init and start in that order. The same object
 * serves as both stub and context, so code base, document base, parameter lookups and showDocument
 * calls all come back to it. find walks the applet's component tree so tests can reach its
 * widgets.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the applet host, doing what IcedTea-Web does when it runs the applet: the
 * code base is a folder the test writes, parameters come from a map, and showDocument calls are
 * recorded as "url target".
 */
class AppletHost implements AppletStub, AppletContext {
	/**
	 * Read by getParameter, and a name that was never put gives null.
	 */
	final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Wrapped as synchronized because showDocument can add from threads other than the test thread
	 * that reads and clears it. Each entry is the URL, a space and the target, and the
	 * one-argument form records the target as "null".
	 */
	final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	private final File base;

	AppletHost(File base) {
		this.base = base;
	}

	void write(String name, String text) throws IOException {
		File file = new File(base, name);
		// Creating the parent folders lets names with folders, such as "conf/chat.conf", be
		// written into a fresh folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

/*-----------------------------------------------------------------------------
	start: what the host does with the applet.
-----------------------------------------------------------------------------*/
	ParaChat start() {
		ParaChat applet = new ParaChat();
		// The stub must be set before init, so that parameters and the code base can be read
		// during init.
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

/*-----------------------------------------------------------------------------
	find: the first component of a type in the tree.
-----------------------------------------------------------------------------*/
	static <T> T find(Container parent, Class<T> type) {
		// Searches depth-first in component order, and a matching container is returned before its
		// own children are searched.
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public boolean isActive() { return true; }
	/**
	 * The document base is the same folder as the code base.
	 */
	public URL getDocumentBase() { return getCodeBase(); }
	public URL getCodeBase() {
		try {
			// A file URL for an existing folder ends in a slash, so relative names resolve inside
			// the folder.
			return base.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.<Applet>emptyEnumeration(); }
	public void showDocument(URL url) { showDocument(url, null); }
	public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
