/*
 * Runs as a thread that shows a small clickable image banner driven by one-line scripts fetched
 * from the applet's code base. Each cycle loads the script's first line, parses its key/value
 * pairs into image, click target, delay and next-script fields, loads the image, repaints, sleeps,
 * then either follows the next script or ends. The parsed fields are written by the worker thread
 * and read by paint and the mouse handlers on the AWT event thread. run must be given its own
 * thread, because every step blocks.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

public class ConvAdCanvas extends Canvas implements Runnable, MouseListener {
	private Image			currentImage;
	private Dimension		preferD;
	private Applet			currentApp;
	private String			scriptFile;
	private String			currentScript;
	private String			imageURL = null;
	private String			clickURL = null;
	private String			delayTime = null;
	private String 			nextFile = null;
	/**
	 * Written by stop() from another thread and by run() itself; volatile so the loop sees the
	 * change. The loop only checks it at the top of each cycle, so stopping takes effect after the
	 * current sleeps finish.
	 */
	private volatile boolean	isRunning = true;
	
	public ConvAdCanvas(Applet app, Dimension prefDim, String sfile) {
		currentImage = null;
		preferD = prefDim;
		currentApp = app;
		scriptFile = sfile;
		currentScript = null;
		this.addMouseListener(this);
	}
	
	public void stop() {
		isRunning = false;
	}
	
	public void run() {
		// The first image appears after 7000 ms; every later cycle waits only 500 ms before
		// repainting.
		int delMs = 7000;
		
		while (isRunning) {
			loadScript();
			processScript();
			doze(delMs);
			
			delMs = 500;
			repaint();

			// delay in seconds, taken from the script.
			int delSec = 600;
			// A script without a delay key falls back to 600 seconds; "del 30" gives delSec 30 and
			// a 30000 ms sleep, while a non-numeric value such as "abc" also gives 600.
			if (delayTime == null) {
				delayTime = "600";
			}
			try {
				delSec = Integer.parseInt(delayTime);
			} catch (NumberFormatException nfe) {
				delSec = 600;
			}
			
			doze(delSec * 1000);
			
			// A script without a next key shows its image once and then ends the thread; with one,
			// the next cycle fetches that file.
			if (nextFile != null) {
				scriptFile = nextFile;
			} else {
				isRunning = false;
			}
		}
	}
	
	private void processScript() {
		if (!doScript()) {
			System.out.println("not valid script,"+currentScript);
		}
		
		// No image key in the script clears the current image, so paint draws nothing.
		if (imageURL == null) {
			currentImage = null;
			
		} else {
			// The image path is resolved against the code base, and waitForAll blocks this thread
			// until the image has loaded or failed, so the following repaint sees a complete
			// image.
			currentImage = currentApp.getImage(currentApp.getCodeBase(), imageURL);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(currentImage, 0);
			try {
				tracker.waitForAll();
			} catch (InterruptedException ee){
				currentImage = null;
				ee.printStackTrace();
			}
		}
		
	}
	
	/**
	 * When scriptFile is null, currentScript keeps its old value. urlGet returns only the first
	 * line, or null on error; a null script makes doScript succeed with every value cleared.
	 */
	private void loadScript()  {
		if (scriptFile != null) {
			currentScript = ParaChat.urlGet(currentApp.getCodeBase(),scriptFile);
		} else {
		
			return;
		}
		
		
	}
	
	public Dimension getPreferredSize() {
		return(preferD);
	}

	public Dimension getMinimumSize() {
		return(preferD);
	}
	
	public void paint(Graphics g)  {
		if (currentImage != null) {
			g.drawImage(currentImage, 0, 0, this);
		}
		
	
	}


	public void mouseClicked(MouseEvent evt) { 
		if (clickURL != null) {
			ParaChat.fireURL(clickURL);
		}
   }
   
   public void mousePressed(MouseEvent evt) {}
   public void mouseReleased(MouseEvent evt) {}
   
   /**
    * The hand cursor only appears when the current script set a click target.
    */
   public void mouseEntered(MouseEvent evt) {
    	if (clickURL == null) {
			return;
		} else {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			return;
		}
    }
   public void mouseExited(MouseEvent evt) {
    	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    	return;
    }
	
	
	/**
	 * All four values are reset first, so keys missing from this script do not carry over. Pairs
	 * are matched without regard to case, e.g. "img ad.gif ct page.html del 30 nxt b.ups"; a
	 * repeated key keeps its last value. A key with no value returns false, but values parsed
	 * before it stay set and are still used.
	 */
	private boolean doScript() {
		imageURL = null;
		clickURL = null;
		delayTime = null;
		nextFile = null;
		
		if (currentScript == null) {
			return true;
		}
		
		// Only spaces separate tokens; a tab stays part of the token around it.
		StringTokenizer stk = new StringTokenizer(currentScript, " ");
		String aToken = null;
		
		while(stk.hasMoreTokens()) {
			aToken = stk.nextToken();
			if (aToken.equalsIgnoreCase("image") || aToken.equalsIgnoreCase("img")) {
				if (stk.hasMoreTokens()) {
					imageURL = stk.nextToken();
				} else {
					return false;
				}
			
			} else if (aToken.equalsIgnoreCase("click") ||
						aToken.equalsIgnoreCase("ct")) {
				if (stk.hasMoreTokens()) {
					clickURL = stk.nextToken();
				} else {
					return false;
				}
			
						
			} else if (aToken.equalsIgnoreCase("delay") ||
						aToken.equalsIgnoreCase("del")) {
				if (stk.hasMoreTokens()) {
					delayTime = stk.nextToken();
				} else {
					return false;
				}						
				
				
			} else if (aToken.equalsIgnoreCase("next") ||
						aToken.equalsIgnoreCase("nxt")) {
				if (stk.hasMoreTokens()) {
					nextFile = stk.nextToken();
				} else {
					return false;
				}	
					
			} else {
				// unknown key: skip its value.
				if (stk.hasMoreTokens()) {
					aToken = stk.nextToken();
				} else {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * An interruption ends the sleep early and is otherwise ignored.
	 */
	private void doze(int milliSec) {
		//milliseconds.
		try {
			Thread.sleep(milliSec);
		} catch (InterruptedException e) {
			return;
		}
		return;
	}
	
}
