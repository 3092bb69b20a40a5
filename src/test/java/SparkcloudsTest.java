/*
 * Runs the Sparkclouds sketch in a real window through a recording subclass, then checks its
 * starting cloud, slider scrubbing and checkbox behaviour, and word counting on small generated
 * RSS feeds. The ordered tests share the one sketch started in start(), and each depends on the
 * state the previous one leaves, such as the slider value and the last frame's sparklineTops. The
 * unordered tests build fresh, unrun Sparkclouds instances, but feed() still loads its XML through
 * the running sketch.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.MouseEvent;
import processing.xml.XMLElement;

// needs a display: under xvfb-run where there is none
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparkcloudsTest {

	// the sketch, recording the text size each word is drawn at and how high the sparklines reach
	static class Recorder extends Sparkclouds {
		/**
		 * The animation thread writes this and the test thread reads it, hence the concurrent map;
		 * a word drawn more than once keeps only its latest size.
		 */
		final Map<String, Float> sizes = new ConcurrentHashMap<String, Float>();
		/**
		 * This flag is sticky: once any frame draws a non-whole slider value, it stays true,
		 * proving the thumb passed between ticks.
		 */
		volatile boolean fractionDrawn;
		volatile float sparklineTops;
		/**
		 * size holds the last textSize() argument, so text() records the size in effect for each
		 * word.
		 */
		float size, topsInFrame;

		public void draw() {
			final float value = slider.getValuef();
			// For a value of 1.4, Math.round gives 1, so the flag is set; whole values leave it
			// unchanged.
			fractionDrawn |= value != Math.round(value);
			// The total is reset before drawing and published to the volatile field only
			// afterwards, so the test never reads a partly summed frame.
			topsInFrame = 0;
			super.draw();
			sparklineTops = topsInFrame;
		}

		public void textSize(float size) {
			super.textSize(size);
			this.size = size;
		}

		public void text(String str, float x, float y) {
			super.text(str, x, y);
			sizes.put(str, size);
		}

		public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
			super.quad(x1, y1, x2, y2, x3, y3, x4, y4);
			// Each quad adds the y of its second and third corners; since y grows downward, a
			// larger total means lower sparkline tops.
			topsInFrame += y2 + y3;
		}
	}

	static Recorder sketch;

	@BeforeAll
	static void start() throws InterruptedException {
		sketch = new Recorder();
		PApplet.runSketch(new String[] { "--location=0,0", "Sparkclouds" }, sketch);
		// runSketch returns before the sketch is ready, so this polls every 20 ms until cb_scale
		// is assigned.
		while (sketch.cb_scale == null) {
			Thread.sleep(20);
		}
		frames(3);
	}

	static void frames(int n) throws InterruptedException {
		// The target frame is counted from the current one, and the 20 s deadline turns a stalled
		// sketch into a failed assertion instead of a hang.
		final int end = sketch.frameCount + n;
		final long deadline = System.currentTimeMillis() + 20000;
		while (sketch.frameCount < end && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(sketch.frameCount >= end, "the sketch stopped drawing");
	}

	static void mouse(int action, int x, int y) {
		// The event is handled on the sketch's thread, so callers wait with frames() before
		// checking its effect.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
	}

	@Test
	@Order(1)
	void startShowsTheCloudOfTheFeedsAtTheLastTimepoint() {
		assertEquals(11, sketch.timepoints.length);
		assertEquals(51, sketch.words_top75.size());
		for (Sparkclouds.MyWord word : sketch.words_top75) {
			assertTrue(sketch.isUseful(word.getWord()), word.getWord());
			assertTrue(sketch.sizes.containsKey(word.getWord()), word.getWord());
			assertTrue(word.getX() >= 0 && word.getX() + word.getWidth() <= 640, word.getWord());
			assertTrue(word.getY() + 50 < 440 - 60, word.getWord());
		}
		assertFalse(sketch.isUseful("The"));
		// Greece leads the last feed, Obama is not in it
		assertEquals(25f, (float) sketch.sizes.get("Greece"));
		assertEquals(8f, (float) sketch.sizes.get("Obama"));
	}

	@Test
	@Order(2)
	void draggingTheSliderScrubsBackAndSettlesOnATick() throws InterruptedException {
		// The press grabs the thumb on the track; the drags move its target left, and the release
		// rounds that target to the nearest tick.
		mouse(MouseEvent.PRESS, 620, 408);
		mouse(MouseEvent.DRAG, 300, 408);
		mouse(MouseEvent.DRAG, 87, 408);
		frames(2);
		mouse(MouseEvent.RELEASE, 87, 408);
		// Forty frames give the inertia time to carry the thumb onto the tick.
		frames(40);
		assertEquals(1f, sketch.slider.getValuef());
		assertTrue(sketch.fractionDrawn);
		// 25 May: Obama leads, Greece is not in the feed
		assertEquals(26f, (float) sketch.sizes.get("Obama"));
		assertEquals(8f, (float) sketch.sizes.get("Greece"));
	}

	@Test
	@Order(3)
	void theCheckboxSwitchesSparklinesToUnscaled() throws InterruptedException {
		final float scaled = sketch.sparklineTops;
		// cb_scale starts selected, so this click clears it.
		mouse(MouseEvent.CLICK, 100, 388);
		frames(3);
		assertFalse(sketch.cb_scale.isSelected());
		// unscaled, the sparklines of words that peak below the top word reach less high
		assertTrue(sketch.sparklineTops > scaled);
	}

	static XMLElement feed(String... titles) throws Exception {
		String rss = "<rss version=\"2.0\"><channel>";
		for (String title : titles) {
			// Each description holds only "The", which the stop words drop, so only title words
			// get counted.
			rss += "<item><title>" + title + "</title><description>The</description></item>";
		}
		final File file = File.createTempFile("feed", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), rss + "</channel></rss>");
		return new XMLElement(sketch, file.getAbsolutePath());
	}

	@Test
	void wordsAreCountedPerTimepointAndPerArticleWithoutStopWords() throws Exception {
		final Sparkclouds s = new Sparkclouds();
		s.words_useless.add("the");
		final XMLElement rss = feed("Greece votes Greece", "Greece cuts");
		s.countWordsRSS("t1", rss);
		s.countWordsRSS("t2", rss);
		// Three distinct words remain: Greece appears 3 times per feed, and the feed is counted at
		// two timepoints, giving a total of 6.
		assertEquals(3, s.words.size());
		final Sparkclouds.MyWord greece = s.words.get(0);
		assertEquals("Greece", greece.getWord());
		assertEquals(3, greece.getCount("t1"));
		assertEquals(6, greece.getCountAllTimeTotal());
		assertEquals(2, greece.getOccurrenceNumber("t1", "Greece votes Greece"));
		assertEquals(1, greece.getOccurrenceNumber("t2", "Greece cuts"));
	}

	@Test
	void topWordsPeakAtOneTimepointAndSizesInterpolateBetweenTwo() throws Exception {
		final Sparkclouds s = new Sparkclouds();
		s.words_useless.add("the");
		s.timepoints = new String[] { "t1", "t2", "t3" };
		s.countWordsRSS("t1", feed("steady steady"));
		s.countWordsRSS("t2", feed("steady burst", "burst steady", "burst burst"));
		s.countWordsRSS("t3", feed("steady steady"));
		final Sparkclouds.MyWord steady = s.words.get(0);
		assertEquals("burst", s.sort_perTimepoint(new ArrayList<Sparkclouds.MyWord>(s.words), 0).get(0).getWord());
		s.highestCountPerTimepoint_Setup(s.words);
		// steady: 2 of 4 at t2, 2 of 2 at t3, a quarter of the way from t2 to t3
		assertEquals(0.625f, steady.getFrequencyInterpolated(1.25f, "t2", "t3"));
	}
}
