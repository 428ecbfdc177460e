import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Settings read first from applet parameters, then from conf/chat.conf, then from the language
 * file named by ctrl.Language, whose keys overwrite matching config keys.
 */
public final class ConvConfig  {
	private Properties	properties=null;
	private Properties	theDefault=null;
	
	private ParaChat guiApplet;
	
	
/*
============================================================================
						
	Public Static Vars.
			
============================================================================
*/

	//ctrl.xxx 		- keys controllling the client functions.
	//ui.xxx		- keys controlling the user interface appearance.
	
	// files.
	public static final String	CONFIG_DIR = "conf/";
	public static final String	CONFIG_FILE = CONFIG_DIR + "chat.conf";
	
	// useful keys, directly from the "properties" variable.
	//on server.
	public static final String	CONV_MSG 	= 	"Conv.Msg";
	public static final String	CONV_URL_L	=  	"Conv.URL.Lead";
	public static final String	CONV_BTN 	= 	"Conv.Btn";
	
	//client or none-applet user.
	public static final String	UI_LANGUAGE = 	"ctrl.Language";
	public static final String	UI_GROUP 	= 	"roam.Group";
	public static final String	NET_CHANNEL = 	"Channel";
	
	
/*
============================================================================

	Constructor:
	Load the config file.
	
	Second step, load the language file.
	
============================================================================
*/
	public ConvConfig(ParaChat applt) {
		guiApplet = applt;
		//local copy.
		
		initVariables(applt);	// properties.
		URL base = applt.getCodeBase();
		
		// A load failure is only logged, which leaves properties empty, so every lookup falls back
		// to its default.
		loadFile(base, CONFIG_FILE, properties);

		// Adds lower-case copies of the keys so both spellings resolve. Mixed-case keys stay too.
		lowerCase(properties);
		
		
		//second step, load the language.
		String theLang = get(UI_LANGUAGE);
		
		if (theLang != null) {
			Properties langProp = new Properties();
			// The language file name is taken relative to conf/. For example, "en.lang" loads
			// conf/en.lang.
			loadFile(base, CONFIG_DIR+theLang, langProp);
			// Language keys replace config keys of the same name, so the language file takes
			// priority.
			copyNewLang(langProp, properties);
			lowerCase(properties);
		}
		
		lowerCase(properties);
	
	}

/*
============================================================================

	private void copyNewLang();

============================================================================
*/


	private void copyNewLang(Properties newLang, Properties target) {
		// Copies every entry, overwriting existing keys in target.
		Enumeration keys = newLang.keys();
		Object key;

		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			target.put(key, newLang.get(key));
		}
	}
	

/*
============================================================================
	
	Load file.
============================================================================
*/

	private boolean loadFile(
			URL codeBase,
			String fName,
			Properties into) {
		
		URL urlname = null;
		URLConnection uc = null;
		FilterInputStream dis = null;

		try {
			// Construct URL
			urlname = new URL(codeBase, fName);
			uc = urlname.openConnection();
			uc.setDoInput(true);
		
			dis = new DataInputStream(uc.getInputStream());
			
			// read all of them.
			BufferedInputStream bis = new BufferedInputStream(dis);
			// Properties.load parses key=value lines. An unreachable file returns false through
			// the catch.
			into.load(bis);
			bis.close();
			
			return true;
		} catch (Exception e2){
			System.out.println("error 3892.");
			return false;
		} finally {
			// Closes the stream also when reading or parsing fails. After bis.close() this does nothing.
			try { if (dis != null) dis.close(); } catch (Exception e3) {}
		}


	}
	
	
/*
============================================================================

	Read the values.
	There are several ways to read the values.
	1. read not allowed or no returns - use default value.
============================================================================
*/

	
	/*-----------------------------------------------------------------------------
	Base Reading Method -
	
		applet params.
		local config.
	
	-----------------------------------------------------------------------------*/
	public String get(String str) {
		String res = null;
		if (properties == null)
			return null;
			
		if (properties != null) {
			try {
				// Applet parameters take priority over the config files. A null or failed lookup
				// falls through to the files.
				res = guiApplet.getParameter(str);
			} catch (Exception e) {
				System.out.println("Err #899,"+e);
			}
			
			if (res != null) {
				return res;
			}
			
			// Lookup falls through to theDefault, which initVariables leaves empty.
			res = properties.getProperty(str);
			
			return res;
			
		} 
			
		
		return null;
	}
	

	/*-----------------------------------------------------------------------------
	this does contain defaults.
	-----------------------------------------------------------------------------*/
	public String get(String str, String defaultV) {
		String res = get(str);
		if (res == null)
			return defaultV;
			
		return res;
	}
	
	
	/*-----------------------------------------------------------------------------
	 like get(str,defaultV), but reads only the server conf;
	 applet params are not consulted.
	-----------------------------------------------------------------------------*/
	public String serverConf(String str, String dft) {
		// Uses only the loaded config files. A matching applet parameter cannot override these
		// keys.
		String res = this.properties.getProperty(str);
		if (res != null)
			return res;
			
		return dft;
	}
	
	
	/*-----------------------------------------------------------------------------
	the getInt() method.
	-----------------------------------------------------------------------------*/
	public int getInt(String str, int dft) {
		String value = get(str);
		if (value == null)
			return dft;
			
		// Surrounding spaces are trimmed, so " 12 " gives 12. Unparsable values log and return
		// dft.
		value = value.trim();
		
		int res = dft;
		
		try {
			res = Integer.parseInt(value);
			
		} catch (NumberFormatException e){
			System.out.println("error E651. integer:"+value);
		}
		
		return res;
	}


	/*-----------------------------------------------------------------------------
	the getBool() method. 
	-----------------------------------------------------------------------------*/
	public boolean getBool(String str, boolean dft) {
		String res = get(str);
		if (res == null)
			return dft;
			
		// Accepts true/yes and false/no in any case. Anything else gives dft.
		res = res.trim();
		
		if (isTrue(res)) {
			return true;
		} else if (isFalse(res)) {
			return false;
		} else {
			return dft;
		}
		
	}
	
	
	//getBool, does not support default.
	public boolean getBool(String str) {
		String res = get(str);
		if (res == null)
			return false;
		
		res = res.trim();
			
		if (isTrue(res))
			return true;
			
		if (isFalse(res))
			return false;
			
		// An unrecognised value falls back to theDefault, and a missing entry there gives false.
		String useDft = theDefault.getProperty(str);
		return stringToBoolean(useDft);
	}
	

/*
============================================================================


private methods.

============================================================================
*/

/*-----------------------------------------------------------------------------
init variables into
... this is done only once.
-----------------------------------------------------------------------------*/
	private void initVariables(ParaChat applt) {
		theDefault = new Properties();
		// theDefault is the fallback table behind properties, so getProperty consults it when a
		// key is absent.
		properties = new Properties(theDefault);
		
	}
	

/*-----------------------------------------------------------------------------
the lowerize method. 
-----------------------------------------------------------------------------*/
	private void lowerCase(Properties inside) {
		/*
		this implementation:
			adds a lower-case copy of every key.
			the original keys are kept.
		*/
		
		try {
				// The keys() enumeration is taken before the loop puts new keys into the table.
				// Any exception is caught and printed, so keys not yet copied can lack their
				// lower-case form.
				Enumeration keys  = inside.keys();
				String key;
				
				while (keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					inside.put(key.toLowerCase(), inside.get(key));
				}
		} catch (Exception e){
			System.out.println("MS sucks.");
			e.printStackTrace();
		}
	}


/*
============================================================================
	Utils.
============================================================================
*/


/*-----------------------------------------------------------------------------
--- isTrue
-----------------------------------------------------------------------------*/
	private boolean isTrue(String str) {
		if (str == null)
			return false;
		
		if (str.equalsIgnoreCase("true") ||
			str.equalsIgnoreCase("yes")) {
				return true;
		}
		return false;
	}
	
	
/*-----------------------------------------------------------------------------
--- isFalse.
-----------------------------------------------------------------------------*/
	private boolean isFalse(String str) {
		if (str == null)
			return false;
			
		if (str.equalsIgnoreCase("false") ||
			str.equalsIgnoreCase("no")) {
			return true;
			}

		return false;
	}

/*-----------------------------------------------------------------------------
stringToBoolean() 
-----------------------------------------------------------------------------*/
	private boolean stringToBoolean(String str) {
		if (isTrue(str))
			return true;
			
		if (isFalse(str))
			return false;
			
		return false;
	}

}
