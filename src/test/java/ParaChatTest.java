/*
 * Drives a real ParaChat through AppletHost, with one test per feature: the startup text and room
 * URL, the button that opens the room, the order in which settings are looked up, and the banner
 * canvas running scripts. Each test writes conf, language, script and image files into a fresh
 * temporary folder, sets parameters, starts the applet and then checks widget text or the recorded
 * showDocument calls. Banner work happens over time, so those checks poll with waitFor. Every
 * applet started is stopped after its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, each through a real ParaChat started as the host starts it.
 */
public class ParaChatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled by start so that stopApplets can stop every applet, even when an assertion fails
	 * partway through a test.
	 */
	private final List<ParaChat> started = new ArrayList<ParaChat>();

	private ParaChat start(AppletHost host) {
		ParaChat applet = host.start();
		started.add(applet);
		return applet;
	}

	@After
	public void stopApplets() {
		// The After method runs whether the test passed or failed, which keeps applet threads from
		// outliving their test.
		for (ParaChat applet : started) {
			applet.stop();
		}
	}

/*-----------------------------------------------------------------------------
	start: the message, the button and the room URL to copy.
-----------------------------------------------------------------------------*/
	@Test
	public void startShowsConfTextAndRoomUrl() throws Exception {
		AppletHost host = new AppletHost(tmp.newFolder());
		host.write("conf/chat.conf", "Conv.Msg=Moved here\nConv.Btn=Go now\nConv.URL.Lead=http://rooms.example/?r=\n");
		// The expected URL shows the leading '#' characters stripped and the space encoded as '+',
		// appended to the lead, with a newline after it in the text area.
		host.params.put("Channel", "##my room");
		ParaChat applet = start(host);
		assertEquals("Moved here", AppletHost.find(applet, Label.class).getText());
		assertEquals("Go now", AppletHost.find(applet, Button.class).getLabel());
		assertEquals("http://rooms.example/?r=my+room\n", AppletHost.find(applet, TextArea.class).getText());

		// No conf file at all, and a channel of only '#'.
		host = new AppletHost(tmp.newFolder());
		// Stripping every '#' leaves an empty room name, so the text is just the default lead.
		host.params.put("Channel", "###");
		applet = start(host);
		assertEquals("This room has been moved to a new page.", AppletHost.find(applet, Label.class).getText());
		assertEquals("Click Here to Load Room", AppletHost.find(applet, Button.class).getLabel());
		assertEquals("http://chat.example/chat2/login.html?room=\n", AppletHost.find(applet, TextArea.class).getText());
	}

/*-----------------------------------------------------------------------------
	open the room: the button hands the URL to the host, in a new window.
-----------------------------------------------------------------------------*/
	@Test
	public void buttonOpensRoomInNewWindow() throws Exception {
		AppletHost host = new AppletHost(tmp.newFolder());
		host.write("conf/chat.conf", "Conv.URL.Lead=http://rooms.example/?r=\n");
		host.params.put("Channel", "#lobby");
		press(start(host));
		// The room opens with the target _blank.
		assertEquals(Arrays.asList("http://rooms.example/?r=lobby _blank"), host.shown);

		// A relative lead is no URL, so nothing opens.
		host = new AppletHost(tmp.newFolder());
		host.write("conf/chat.conf", "Conv.URL.Lead=rooms/?r=\n");
		press(start(host));
		assertEquals(Collections.emptyList(), host.shown);
	}

	private static void press(ParaChat applet) {
		Button button = AppletHost.find(applet, Button.class);
		// Dispatching ACTION_PERFORMED straight to the button runs its listeners on this thread,
		// with no visible window needed.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

/*-----------------------------------------------------------------------------
	settings: parameters, then chat.conf, then the language file.
-----------------------------------------------------------------------------*/
	@Test
	public void settingsComeFromParamsConfAndLanguage() throws Exception {
		AppletHost host = new AppletHost(tmp.newFolder());
		// " 12 " with spaces parses as 12 and "twelve" falls back to the default 3. "YES" and "No"
		// read as true and false, and "maybe" is neither, so the caller's default is returned
		// either way.
		host.write("conf/chat.conf", "Conv.Msg=Conf message\nConv.Btn=Conf button\nctrl.Language=en.lang\n"
				+ "Size= 12 \nRetries=twelve\nSound=YES\nLog=No\nBeep=maybe\n");
		host.write("conf/en.lang", "Conv.Btn=Language button\n");
		host.params.put("Conv.Msg", "Param message");
		ParaChat applet = start(host);
		ConvConfig conf = applet.paraConf;

		assertEquals("Param message", conf.get(ConvConfig.CONV_MSG));
		// The label keeps the chat.conf text while get prefers the parameter, so the label is
		// built from the file values and not through get.
		assertEquals("Conf message", AppletHost.find(applet, Label.class).getText());
		assertEquals("Language button", AppletHost.find(applet, Button.class).getLabel());
		// A lowercase key finds the value stored under "Conv.Btn", and the language file wins over
		// chat.conf.
		assertEquals("Language button", conf.get("conv.btn"));

		assertEquals(12, conf.getInt("Size", 3));
		assertEquals(3, conf.getInt("Retries", 3));
		assertTrue(conf.getBool("Sound", false));
		assertFalse(conf.getBool("Log", true));
		assertTrue(conf.getBool("Beep", true));
		assertFalse(conf.getBool("Beep", false));
	}

/*-----------------------------------------------------------------------------
	banner: the script chosen, its image, click and next script.
-----------------------------------------------------------------------------*/
	@Test
	public void bannerRunsGroupScriptOrDefault() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured because the canvas reports a script it cannot parse by printing it;
		// autoflush makes each println reach the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			// No script for the group: the default one, whose last key has no value.
			AppletHost host = new AppletHost(tmp.newFolder());
			host.params.put(ConvConfig.UI_GROUP, "g2");
			host.write("scripts/default_up.ups", "ct http://x.example/kept img\n");
			ConvAdCanvas fallback = AppletHost.find(start(host), ConvAdCanvas.class);
			// The printed message carries the whole line, yet the click below still uses the ct
			// URL from it.
			waitFor(() -> printed.toString().contains("not valid script,ct http://x.example/kept img"));
			click(fallback);
			assertEquals(Arrays.asList("http://x.example/kept _blank"), host.shown);
		} finally {
			// System.out is restored even when an assertion fails, so later tests print normally.
			System.setOut(out);
		}

		File dir = tmp.newFolder();
		AppletHost host = new AppletHost(dir);
		host.params.put(ConvConfig.UI_GROUP, "g1");
		// The group's start script sits under groupscripts/<group>, and its nxt name resolves at
		// the top of the code base, where second.ups is written. The default script is also
		// present, which shows the group script wins.
		host.write("groupscripts/g1/start_up.ups", "img a.png ct http://x.example/ad del 0 nxt second.ups\n");
		host.write("second.ups", "ct http://x.example/second\n");
		host.write("scripts/default_up.ups", "ct http://x.example/default\n");
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 4);
		// A solid red 4x4 PNG lets the test tell by one pixel whether the canvas has drawn it.
		ImageIO.write(red, "png", new File(dir, "a.png"));

		ConvAdCanvas canvas = AppletHost.find(start(host), ConvAdCanvas.class);
		waitFor(() -> {
			BufferedImage shot = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			// Paints into an offscreen image on each poll until the loaded picture shows up at
			// (2,2).
			canvas.paint(shot.getGraphics());
			return shot.getRGB(2, 2) == Color.RED.getRGB();
		});
		click(canvas);
		assertEquals(Arrays.asList("http://x.example/ad _blank"), host.shown);

		// After its 7 s first wait and the script's delay of 0, the canvas goes on to the next script.
		waitFor(() -> {
			// Cleared on each poll so that only a click made after the switch to second.ups can
			// match; until then a click still opens the ad URL.
			host.shown.clear();
			click(canvas);
			return host.shown.contains("http://x.example/second _blank");
		});
	}

	private static void click(ConvAdCanvas canvas) {
		// A single click, count 1, at (1,1).
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// A 15 s deadline leaves room for the 7 s first wait. The condition is checked every 100
		// ms, and the test fails with "timed out" once the deadline passes.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
