/*
 * Applet that shows a notice that a chat room has moved. It has a banner canvas on its own thread
 * at the top, a message label and a button in the middle, and a read-only text area holding the
 * new room URL. init logs the environment, loads the config, then reads the channel name and
 * builds the layout. start launches the banner thread and writes the URL, and the button opens
 * that URL in a new browser window. The static helpers urlGet and fireURL rely on staticApplet and
 * are also called from the banner canvas.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ParaChat extends Applet implements ActionListener
{
	public static final String VERSION	= "1.0"; 
	private static final String RELEASE	= "v10-rel-1000";
	
	public ConvConfig	paraConf =	null;
	private String		channelName;

	// the main UI
	private TextArea			showText;
	private Button				pGenericBtn;

	private Thread				pUpperThread;
	
	/**
	 * Set in init; fireURL reads it, so URLs can only be opened after init has run.
	 */
	public static ParaChat		staticApplet = null;
	//this variable will be used in various static tasks.

/*-----------------------------------------------------------------------------
	init:
-----------------------------------------------------------------------------*/
	public void init() {
		String jvmver = System.getProperty ("java.vendor", "#70") + " " + System.getProperty ("java.version", "#71");
		System.out.println (jvmver);

		String osver = System.getProperty ("os.name", "#72") + " " + System.getProperty ("os.version", "#73");
		System.out.println (osver);
		System.out.println("ParaChat: " + VERSION);
		System.out.println("release: " + RELEASE);
		
		staticApplet = this;
		// The config must exist before buildGUI, because readParameters and the panel builders all
		// read from it.
		paraConf = new ConvConfig(this);
		
		buildGUI();		
	}

/*-----------------------------------------------------------------------------
	start:
-----------------------------------------------------------------------------*/
	public void start()
	{
		// Started here rather than in buildNorthPanel. stop() clears the field, so a later start()
		// does not bring the banner back.
		if (pUpperThread != null) {
			pUpperThread.start();
		}

		showPage();
	}

/*-----------------------------------------------------------------------------
	stop:
-----------------------------------------------------------------------------*/
	public void stop()
	{	
		System.out.println("Quit applet.");
		//call upper panels to stop.
		if (pUpperThread != null) {
			pUpperThread.stop();
			pUpperThread = null;
		}
	}

/*-----------------------------------------------------------------------------
	readParameters:
-----------------------------------------------------------------------------*/
	private void readParameters() // Sequence is critical.
	{
		// The config value is stripped of '#' before it is trimmed. "##lobby " becomes "#lobby ",
		// then "lobby ", then "lobby". A value with a leading space, such as " #lobby", keeps its
		// '#' and ends up as "#lobby".
		channelName = paraConf.get(ConvConfig.NET_CHANNEL);
		channelName = channelSimpleName();
		channelName = strippedName();
		
		
		//remove empty space, just in case.
		if (channelName != null) {
			// strippedName never returns null, so after it channelName is at least "".
			channelName = channelName.trim();
		}
		
		
	}

/*-----------------------------------------------------------------------------
	buildGUI:
-----------------------------------------------------------------------------*/
	private void buildGUI() {
		readParameters(); // Sequence is critical.
		buildLayout();
	}

/*-----------------------------------------------------------------------------
	buildLayout:
-----------------------------------------------------------------------------*/
	private void buildLayout() {
		Panel northP = buildNorthPanel();
		Panel centralP= buildCenterPanel();

		setLayout(new BorderLayout(1,10));

		add("North", northP);
		add("Center",centralP);
	}

/*-----------------------------------------------------------------------------
	buildNorthPanel:
-----------------------------------------------------------------------------*/
	private Panel buildNorthPanel() {
		// Passed to the canvas as both its preferred and minimum size.
		final int w = 325, h = 60;
		pUpperThread = null;
		
		String group = paraConf.get(ConvConfig.UI_GROUP);
		if (group != null) {
			group = group.trim();
		}
		
		String upperScript;
		// For a group "blue", the script is "groupscripts/blue/start_up.ups" if urlGet returns a
		// first line for it; otherwise the default script is used.
		if (group != null) {
			upperScript = "groupscripts/"+group+"/start_up.ups";
			if (!scriptExists(upperScript)) {
				upperScript = "scripts/default_up.ups";
			} 
		
		} else {
			upperScript = "scripts/default_up.ups";
		}
		
		ConvAdCanvas upperPanel = new ConvAdCanvas(this, new Dimension(w, h), upperScript);	
		// The thread is only created here; start() starts it.
		pUpperThread = new Thread(upperPanel); //thread it up.
		
		Panel mainP = new Panel();	mainP.setLayout(new BorderLayout());
		mainP.add("Center", upperPanel);
		
		return mainP;
	}

/*-----------------------------------------------------------------------------
	buildCenterPanel:
-----------------------------------------------------------------------------*/
	private Panel buildCenterPanel() {
		Panel p = new Panel();
		p.setLayout(new BorderLayout(1,1));
		
		p.add("Center",buildButton());
		p.add("South", buildText());
		
		return p;
	}
	
	
/*-----------------------------------------------------------------------------
	buildMsg()
-----------------------------------------------------------------------------*/
	private Component buildMsg() {
		final String dftMsg = "This room has been moved to a new page.";
		// serverConf reads only the config file, so an applet parameter cannot override this
		// message; the same holds for the button label.
		String msg = paraConf.serverConf(ConvConfig.CONV_MSG, dftMsg);

		Font font = new Font("Dialog", Font.BOLD, 14);
		Component  p = new Label(msg, Label.CENTER);
		p.setFont(font);
		p.setForeground(Color.blue);
		
		return p;
	}


/*-----------------------------------------------------------------------------
	buildButton()
-----------------------------------------------------------------------------*/	
	private Panel buildButton() {
		final String dftLabel = "Click Here to Load Room";
		Font font = new Font("Dialog", Font.BOLD, 16);
		pGenericBtn = new Button(paraConf.serverConf(ConvConfig.CONV_BTN,dftLabel));
		pGenericBtn.setFont(font);
		pGenericBtn.addActionListener(this);
		
		Container p = new Panel();
		// Stacks the message above the button in two equal-height rows; the GridBagLayout wrapper,
		// with no constraints, keeps them centred at their preferred size.
		p.setLayout(new GridLayout(2,1));
		p.add(buildMsg());
		p.add(pGenericBtn);
		
		Panel thisp = new Panel();
		
		thisp.setLayout(new GridBagLayout());
		thisp.add(p);
		
		return thisp;
	}

/*-----------------------------------------------------------------------------
	buildText:
-----------------------------------------------------------------------------*/
	private Component buildText() {
		int rows = 2, cols = 48;
		// Left read-only so the user can copy the URL when the new window does not open.
		showText = new TextArea("", rows, cols, TextArea.SCROLLBARS_NONE);
		showText.setEditable(false);
		
		Component label = new Label("Copy the URL below if new chat window is blocked.", Label.LEFT);
		label.setForeground(Color.red);
		
		Container mainP = new Panel();
		mainP.setLayout(new BorderLayout(1,1));
		mainP.add("North",label);
		mainP.add("Center",showText);
		
		return mainP;
	}

/*-----------------------------------------------------------------------------
	minimumSize:
-----------------------------------------------------------------------------*/
	public Dimension minimumSize() {
        return new Dimension(600,420);
    }
	

/*-----------------------------------------------------------------------------
	channelSimpleName:
-----------------------------------------------------------------------------*/
	private String channelSimpleName() {
		if (channelName == null) {
			return null;
		}

		if (channelName.length() == 0) {
			return channelName;
		}

		// Strips only one leading '#'. strippedName then strips any that remain.
		if (channelName.charAt(0) == '#') {
			return channelName.substring(1);
		}

		return channelName;
	}
	
	
/*-----------------------------------------------------------------------------
	Derived channel name:
	
	No '#' infront of channel name.
-----------------------------------------------------------------------------*/	
	private String strippedName() {
		// Returns "" rather than null, so channelName is never null once readParameters has run.
		// The loop removes every leading '#'; "###" returns "" from inside the loop, so charAt(0)
		// is never called on an empty string.
		if (channelName == null) {
			return "";
		}
		
		if (channelName.length() == 0) {
			return "";
		}
		
		String channel = channelName;
		
		while (channel.charAt(0) == '#') {
			channel = channel.substring(1);
			if (channel.length() == 0) {
				return channel;
			} else{
				continue;
			}
		}
		
		return channel;
	}
		
/*-----------------------------------------------------------------------------
figureURL:
	takes a string S, and return a URL for this string.
-----------------------------------------------------------------------------*/
	public static URL figureURL(String urltxt) {
		// No base URL is given, so only an absolute URL parses; any failure is printed and gives
		// null.
		if (urltxt == null) {
			return null;
		}

		URL url = null;
		
		try {
			url = new URL(urltxt);
		}  
		catch (Exception e) {
			e.printStackTrace();
			url = null;
		}
	
		return url;
	}

/*-----------------------------------------------------------------------------
fireURL:
	fire the URL.
-----------------------------------------------------------------------------*/
	public static void fireURL(String urltxt) {
		// Opens the URL in a new window through the applet context; any failure is silently
		// dropped.
		URL url = figureURL(urltxt);
		if (url == null) {
			return;
		}
		
		try {
			staticApplet.getAppletContext().showDocument(url,"_blank");
		} catch (Exception e) {
			return;
		}
	}
	
	
	
/*-----------------------------------------------------------------------------
	scriptExists()
-----------------------------------------------------------------------------*/	
	private boolean scriptExists(String scp) {

		// The resource counts as existing only if a first line was read, so an empty file is
		// treated as missing.
		String firstLine = urlGet(this.getCodeBase(), scp);
		if (firstLine == null)
			return false;
		
		return true;
	}

/*-----------------------------------------------------------------------------
	urlGet:
		gets a resource from URL.
		return the first line of this URL.
-----------------------------------------------------------------------------*/
	public static String urlGet(URL base, String srcName) {
		// Returns only the first line of the resource. Caching is turned off so that each banner
		// cycle sees the current script. Returns null for a malformed URL, an I/O error or empty
		// content.
		URL urlname = null;
		URLConnection uc = null;
		DataInputStream dis = null;

		
		try {
			// Construct URL
			urlname = new URL(base, srcName);
			uc = urlname.openConnection();
			uc.setDoInput(true);
			uc.setDoOutput(true);
	
			//supress File Cache, usually.
			uc.setDefaultUseCaches(false);
			uc.setUseCaches(false);
			
			//get input stream.
			dis = new DataInputStream(uc.getInputStream());
			String str = dis.readLine();
			dis.close();
			
			return str;
		} catch (MalformedURLException e1) {
			System.out.println("warn843,"+srcName);
			//Got illegal URL.
			return null;
		} catch (IOException e2){
			return null;
		} finally {
			// Also closes the stream when reading fails. A second close does nothing.
			try { if (dis != null) dis.close(); } catch (IOException e3) {}
		}

	}

/*-----------------------------------------------------------------------------
	showPage:
-----------------------------------------------------------------------------*/
	
	private void showPage() {
		String pageURL = newPage();
		if (pageURL == null) {
			return;
		}

		// Replaces the text, so a restart by the browser shows the URL once.
		showText.setText(pageURL);
		showText.append("\n");
	}
	
/*-----------------------------------------------------------------------------
	actionPerformed:
-----------------------------------------------------------------------------*/
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == pGenericBtn) {
			String newPage = newPage();
			if (newPage == null) {
				return;
			}
			
			fireURL(newPage);
		}
	}

/*-----------------------------------------------------------------------------
	newPage:
-----------------------------------------------------------------------------*/
	private String newPage() {
		// Uses the configured URL lead (the applet parameter first, then the config file) or the
		// built-in one, and appends the URL-encoded channel name. A lead ending in "room=" with
		// channel "my room" gives "room=my+room". If no channel was set, the lead is returned with
		// "" appended.
		String urllead = paraConf.get(ConvConfig.CONV_URL_L, "http://chat.example/chat2/login.html?room=");
		if (urllead == null) {
			return null;
		}
		
		return urllead+URLEncoder.encode(channelName);
	}


}
