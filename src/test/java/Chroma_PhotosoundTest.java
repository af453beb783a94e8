/*
 * Launches the sketch through its own main, finds its canvas and sketch object, and drives it with
 * clicks, key presses and image loads posted to that canvas. Results are checked by reading screen
 * pixels with Robot and by reading the sketch's fields. All tests share one running sketch, so
 * most of them load the split image before acting. The sound object is replaced with a recorder
 * that keeps each chord's first three pitches and the current cell count instead of playing them.
 */
import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.*;
import org.junit.rules.Timeout;

import arb.soundcipher.SoundCipher;
import processing.core.*;

// Starts the sketch by its main under Xvfb and posts a user's clicks and keys to its window.
public class Chroma_PhotosoundTest {

	/**
	 * Opaque ARGB values, matching what Robot's getRGB returns for on-screen pixels.
	 */
	static final int RED = 0xffff0000, BLUE = 0xff0000ff;
	static Chroma_Photosound sketch;
	static Canvas canvas;
	static File split;
	/**
	 * Filled from the sketch's animation thread and read by the test thread; Vector's methods are
	 * synchronized.
	 */
	static Vector<float[]> chords = new Vector<>();

	/**
	 * This also bounds the wait loops below, which have no limit of their own.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void start() throws Exception {
		PApplet.useNativeSelect = false; // a Swing file chooser, which a test can answer
		Chroma_Photosound.main(new String[0]);
		// main returns before the window is up, so poll until the first frame is showing.
		while (Frame.getFrames().length == 0 || !Frame.getFrames()[0].isShowing()) {
			Thread.sleep(100);
		}
		canvas = (Canvas) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
		// Reaches the surface that encloses the canvas, then that surface's sketch field, since no
		// public getter is used here.
		Field surface = canvas.getClass().getDeclaredField("this$0"), owner = PSurfaceNone.class.getDeclaredField("sketch");
		surface.setAccessible(true);
		owner.setAccessible(true);
		sketch = (Chroma_Photosound) owner.get(surface.get(canvas));
		// A 40×30 image whose left 20 columns are red and whose right 20 are blue.
		split = image(40, 30, new Rectangle(20, 30));
		sketch.sc = new SoundCipher(sketch) {
			public void playChord(float[] pitches, float dynamic, float duration) {
				// Only the first three pitches are kept, together with the cell counter at play
				// time.
				chords.add(new float[] { pitches[0], pitches[1], pitches[2], sketch.count });
			}
		};
	}

	static void frames(int n) throws Exception {
		// The end value is fixed at entry, so the wait lasts n frames counted from when the call
		// begins.
		for (int end = sketch.frameCount + n; sketch.frameCount < end;) {
			Thread.sleep(10);
		}
	}

	static void post(AWTEvent... events) throws Exception {
		// invokeAndWait returns only after every event has been dispatched on the event thread, in
		// the given order.
		EventQueue.invokeAndWait(() -> Arrays.stream(events).forEach(canvas::dispatchEvent));
		// Two frames give the sketch's draw loop time to act on the events.
		frames(2);
	}

	static void click(int x, int y) throws Exception {
		post(new MouseEvent(canvas, MOUSE_PRESSED, 0, 0, x, y, 1, false, BUTTON1), new MouseEvent(canvas, MOUSE_RELEASED, 0, 0, x, y, 1, false, BUTTON1));
	}

	static void press(char key, int times) throws Exception {
		// KEY_PRESSED events with key code 0, carrying only the character.
		post(Collections.nCopies(times, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, 0, key)).toArray(new AWTEvent[0]));
	}

	static int screen(int x, int y) throws Exception {
		Point at = canvas.getLocationOnScreen();
		// The position is relative to the canvas's top-left corner on screen.
		return new Robot().getPixelColor(at.x + x, at.y + y).getRGB();
	}

	// A w×h image, red inside the rectangle red and blue around it.
	static File image(int w, int h, Rectangle red) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < w * h; i++) {
			// The index walks the image row by row: with w = 40, i = 45 is column 5, row 1.
			image.setRGB(i % w, i / w, red.contains(i % w, i / w) ? RED : BLUE);
		}
		// Writing fails unless the target directory already exists.
		File file = new File("target", w + "x" + h + ".png");
		ImageIO.write(image, "png", file);
		return file;
	}

	static void load(File file) throws Exception {
		// Calls the chooser's callback directly, so no dialog is opened.
		sketch.folderSelected(file);
		frames(2);
	}

	static JFileChooser chooser() throws Exception {
		click(747, 775);
		while (true) {
			for (Window window : Window.getWindows()) {
				// The first showing JDialog is taken to be the chooser opened by the click.
				if (window instanceof JDialog && window.isShowing()) {
					return (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void startDrawsFooterAndButtons() throws Exception {
		assertEquals(0xffc8c8c8, screen(400, 775));
		assertEquals(0xff646464, screen(25, 775));
		assertEquals(0xff3c3c3c, screen(61, 775));
	}

	@Test
	public void loadImageOpensTheChooserAndLoadsTheFile() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		PImage before = sketch.img;
		EventQueue.invokeAndWait(chooser()::cancelSelection);
		frames(2);
		System.setOut(out);
		assertSame(before, sketch.img);
		// Cancelling leaves the image unchanged and prints only this line.
		assertEquals("Window was closed or Load Image was cancelled.", printed.toString().trim());
		load(split);
		assertNotSame(before, sketch.img);
	}

	@Test
	public void gridFitsEachRatioIntoTheCells() throws Exception {
		load(split);
		click(425, 37);
		assertEquals(RED, screen(5, 5));
		assertEquals(BLUE, screen(795, 595));
		assertEquals("outline", 0xffffffff, screen(420, 30));
		assertEquals("strip", BLUE, screen(400, 700));
		load(image(40, 40, new Rectangle(0, 3, 40, 34))); // taller: its top and bottom bands are cut off
		assertEquals(RED, sketch.c[0]);
		load(image(60, 30, new Rectangle(8, 0, 44, 30))); // wider: its side bands are cut off
		assertEquals(RED, sketch.c[0]);
	}

	@Test
	public void playTurnsEachCellIntoAChordAndMovesOn() throws Exception {
		load(split);
		click(795, 595);
		chords.clear();
		click(25, 775);
		click(61, 775);
		// The first chord is recorded at count 4799 and the next at 0, so play goes from that cell
		// back to the first.
		assertArrayEquals(new float[] { 21, 21, 108, 4799 }, chords.get(0), 0);
		assertArrayEquals(new float[] { 108, 21, 21, 0 }, chords.get(1), 0);
		// A sketch that was never started has no image, so pressing play must leave ccount at 0.
		Chroma_Photosound idle = new Chroma_Photosound();
		idle.mouseX = 25;
		idle.mouseY = 775;
		idle.mousePressed();
		assertEquals("play before an image", 0, idle.ccount);
	}

	@Test
	public void pauseKeepsTheCurrentCell() throws Exception {
		load(split);
		click(25, 775);
		click(61, 775);
		int count = sketch.count;
		frames(3);
		assertEquals(count, sketch.count);
	}

	@Test
	public void clickOnTheGridPicksTheCell() throws Exception {
		load(split);
		click(25, 37);
		assertEquals(242, sketch.count);
		click(700, 600);
		assertEquals(4790, sketch.count);
	}

	@Test
	public void plusAndMinusChangeTheFrameRate() throws Exception {
		float fr = sketch.fr;
		press('+', 10);
		assertEquals(fr + 10, sketch.fr, 0);
		int start = sketch.frameCount;
		Thread.sleep(1000);
		// Up to 4 frames of slack are allowed for scheduling jitter.
		assertEquals("frames in a second", fr + 10, sketch.frameCount - start, 4);
		press('-', 10);
		assertEquals(fr, sketch.fr, 0);
	}
}
