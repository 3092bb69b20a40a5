/*
 * Builds an animated word cloud from a fixed series of RSS XML snapshots, with a sparkline under
 * each word. setup reads a stopword list and counts each remaining token per snapshot and per
 * article title. It then moves the words with the largest single-snapshot count into words_top75,
 * records the top word of every snapshot, and measures and lays out the chosen words. This order
 * matters because frequencies divide by the per-snapshot top count, and layout needs the measured
 * widths. Each frame, draw reads the slider as a fractional snapshot index and draws every word at
 * a size and colour given by its frequency blended between the two neighbouring snapshots, along
 * with its sparkline and a marker for the current position.
 */
import guicomponents.GCheckbox;
import guicomponents.GWSlider;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import processing.core.PApplet;
import processing.core.PFont;
import processing.xml.XMLElement;

public class Sparkclouds extends PApplet {

	private static final long serialVersionUID = -6242579307021267767L;

	public static void main(String args[]) {
		PApplet.main(new String[] { "--location=0,0", "Sparkclouds" });
	}

	/**
	 * Holds every counted word; sort_perTimepoint removes the selected words from it, so after
	 * setup it holds only the words left out.
	 */
	ArrayList<MyWord> words = new ArrayList<MyWord>();
	ArrayList<MyWord> words_top75 = new ArrayList<MyWord>();
	/**
	 * Stopwords matched case-insensitively by isUseful; tokens equal to any of them are never
	 * counted.
	 */
	ArrayList<String> words_useless = new ArrayList<String>();
	/**
	 * Snapshot file names, used both as files to load and as keys in each word's occurrence map
	 * and in highestCountPerTimeslot; their order sets the slider and sparkline order.
	 */
	String[] timepoints;
	/**
	 * For each snapshot, the selected word with the largest count there; frequencies divide by
	 * that word's count, so this must be filled before any frequency is asked for.
	 */
	HashMap<String, MyWord> highestCountPerTimeslot = new HashMap<String, MyWord>();

	GWSlider slider;
	GCheckbox cb_scale;

	/**
	 * Index k holds Arial at size k + 1 (sizes 1 to 29), so drawSparkBox picks a font by
	 * subtracting one from the integer size.
	 */
	ArrayList<PFont> fonts = new ArrayList<PFont>();

	/**
	 * Matches runs of two or more word characters, so single letters are never counted.
	 */
	final String WORD = "\\w\\w+";
	/**
	 * Text size is sqrt(maxTextSize * frequency); a frequency of 1 gives sqrt(676) = 26, inside
	 * the font range.
	 */
	final int maxTextSize = 676;

	public void setup() {

		BufferedReader reader = createReader("stopwords.txt");
		String line = null;
		while (true) {
			try {
				// An IOException is printed and treated like end of file, ending the loop with the
				// lines read so far.
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				line = null;
			}
			if (line == null) {
				break;
			}
			words_useless.add(line);
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		words_useless.add("");
		words_useless.add("");
		words_useless.add("");

		size(640, 440);
		for (int i = 1; i < 30; i++) {
			fonts.add(createFont("Arial", i, true));
		}

		background(0);
		noFill();

		noStroke();
		frameRate(60);
		ellipseMode(CENTER);

		timepoints = new String[] { "2011-05-24_0730.xml", "2011-05-25_0930.xml", "2011-05-26_1430.xml",
				"2011-05-27_0830.xml", "2011-05-28_1030.xml", "2011-05-29_1230.xml", "2011-06-01_0930.xml",
				"2011-06-04_1000.xml", "2011-06-05_1400.xml", "2011-06-06_1000.xml", "2011-06-07_1030.xml" };

		for (String filename_xml : timepoints) {
			XMLElement rss = new XMLElement(this, filename_xml);
			countWordsRSS(filename_xml, rss);
		}

		// Keeps up to 51 words, since sort_perTimepoint runs its loop for j from 0 to stopAt
		// inclusive.
		words_top75 = sort_perTimepoint(words, 50);

		highestCountPerTimepoint_Setup(words_top75);

		// update size here, as it depends on HighestFrequencyTotal!
		println(words_top75.get(0));
		println(words_top75.get(1));
		println(words_top75.get(2));
		println(words_top75.get(words_top75.size() - 1));
		for (int i = 0; i < words_top75.size(); i++) {
			final MyWord word = words_top75.get(i);
			// Measures each word at the size of its own peak frequency, with a floor of 25 px so
			// short words still leave room for a sparkline.
			textSize(sqrt((float) (maxTextSize * word.getHighestFrequencyAllTime())));
			word.setWidth((int) max(textWidth(word.getWord()), 25));
		}

		// Runs after the widths are set, because row breaking depends on them.
		initPositions(words_top75);

		slider = new GWSlider(this, 20, height - 40, width - 40);
		slider.setValueType(1);
		slider.setLimits(timepoints.length - 1, 0, timepoints.length - 1);
		slider.setTickCount(timepoints.length - 1);
		slider.setStickToTicks(true);
		slider.setInertia(3);

		cb_scale = new GCheckbox(this, "scale up sparklines", 20, height - 60, 30);
		cb_scale.setSelected(true);

	}

	public void draw() {

		// Paints a white rectangle over the whole window each frame, erasing the previous frame.
		fill(255);
		noStroke();
		rect(0, 0, width, height);

		for (int i = 0; i < words_top75.size(); i++) {
			drawSparkBox(slider.getValuef(), words_top75.get(i));
		}
	}

	void drawSparkBox(final float ct_in, final MyWord word) {

		if (!word.isDisplay()) {
			return;
		}

		float ct = ct_in;
		// Clamps the position to the valid index range 0 to n - 1.
		if (ct < 0) {
			ct = 0;
		}
		if (ct > timepoints.length - 1) {
			ct = timepoints.length - 1;
		}
		int ts_index1 = (int) Math.floor(ct);
		// The last snapshot has no following one, so the last pair is used with a position just
		// under n - 1; with 11 snapshots, ct = 10 becomes index 9 with a weight of about 0.999999,
		// giving almost exactly the last snapshot's frequency.
		if (ct >= timepoints.length - 1) {
			ts_index1 = timepoints.length - 2;
			ct = timepoints.length - 1.000001f;
		}
		final String timeslot1 = timepoints[ts_index1];
		final String timeslot2 = timepoints[ts_index1 + 1];

		int x = word.getX();
		int y = word.getY();

		float frequency = word.getFrequencyInterpolated(ct, timeslot1, timeslot2);

		float textSize = sqrt(maxTextSize * frequency);
		fill(59, 67, 255);

		noStroke();
		// Words whose size would fall below 8 are drawn at 8 in grey instead of blue.
		if (textSize < 8) {
			textSize = 8;
			fill(195, 195, 195);
		}
		textSize((int) textSize);
		// Sizes 8 to 26 map to fonts indices 7 to 25.
		textFont(fonts.get((int) textSize - 1));
		if (frequency > 1) {
			println("critical error: frequency=" + frequency);
		}

		textAlign(CENTER);
		// Centres the text over the word's laid-out box, 30 px below its row top; the sparkline
		// baseline sits 20 px lower.
		text(word.getWord(), x + word.getWidth() * 0.5f, y + 30);

		drawSparkline(ct, frequency, word, x, y + 50);
	}

	void drawSparkline(final float ct, final float frequency, final MyWord word, final int x_in, final int y) {
		float width = word.getWidth();
		int x = x_in;
		final float widthMax = 60;
		// Sparklines wider than 60 px are shrunk to 60 and centred under the word.
		if (width > widthMax) {
			x = (int) (x + width * 0.5f - widthMax * 0.5f);
			width = widthMax;
		}
		// With 11 snapshots and a 60 px width, each segment spans 6 px.
		final float widthStepSize = width / (timepoints.length - 1);
		final float xStart = x;
		final float xEnd = x + width;
		final float yStart = y;
		final float height = 15;

		// scale the sparkline so that the word's own peak reaches full height
		float heightModify = 1f / (float) word.getHighestFrequencyAllTime();
		// Unchecked, values stay relative to each snapshot's top word, so only a word that leads a
		// snapshot reaches the full 15 px.
		if (!cb_scale.isSelected()) {
			heightModify = 1f;
		}

		// draw a filled quad and a line for each segment between two timepoints
		for (float i = 0; i < timepoints.length - 1; i++) {

			// The float loop counter is cast to an index for lookups and kept as a float for the x
			// positions.
			final float f1 = heightModify * (float) word.getFrequency(timepoints[(int) i]);
			final float f2 = heightModify * (float) word.getFrequency(timepoints[(int) i + 1]);

			noStroke();
			fill(225, 225, 250);
			quad(xStart + widthStepSize * i, yStart, xStart + widthStepSize * i, yStart - height * f1,
					xStart + widthStepSize * (i + 1), yStart - height * f2, xStart + widthStepSize * (i + 1), yStart);

			stroke(204, 102, 0);
			line(xStart + widthStepSize * i, yStart - height * f1, xStart + widthStepSize * (i + 1),
					yStart - height * f2);
		}
		// The marker uses the interpolated frequency passed in, so it moves smoothly between
		// segment end points as the slider moves.
		ellipse(xStart + widthStepSize * ct, yStart - height * frequency * heightModify, 3, 3);

		line(xStart, y, xEnd, y);
	}

	void countWordsRSS(final String timeslot, final XMLElement rss) {
		println("counting words for timeslot=" + timeslot);
		// Each item's description and title are joined, so a word appearing in both is counted
		// twice for that article.
		final XMLElement[] item = rss.getChildren("channel/item");
		for (int h = 0; h < item.length; h++) {
			String text = item[h].getChild("description").getContent();
			text = text + " " + (item[h].getChild("title").getContent());
			final String[][] m = matchAll(text, WORD);
			// matchAll returns null when nothing matches, so such items are skipped.
			if (m == null) {
				continue;
			}
			for (int i = 0; i < m.length; i++) {
				MyWord current_word = null;

				// Linear search with case-sensitive comparison, so differently cased spellings
				// become separate words, while the stopword check ignores case.
				for (int k = 0; k < words.size(); k++) {
					if (words.get(k).equals(m[i][0])) {
						current_word = words.get(k);
					}
				}

				if (isUseful(m[i][0])) {
					if (current_word == null) {
						current_word = new MyWord(m[i][0]);
						words.add(current_word);
					}
					// Counts against the item's title, so repeated matches within one article add
					// to the same occurrence.
					current_word.incNumber(timeslot, item[h]);
				}
			}
		}
	}

	boolean isUseful(final String word) {
		for (int i = 0; i < words_useless.size(); i++) {
			if (word.equalsIgnoreCase(words_useless.get(i)))
				return false;
		}
		return true;
	}

	void initPositions(ArrayList<MyWord> words_in) {
		// Works on a copy so the caller's list keeps all its words.
		ArrayList<MyWord> words_all = (ArrayList<MyWord>) words_in.clone();
		final int padding_x = 10;
		int y = 0;
		while (!words_all.isEmpty()) {
			int widthCount = 0;
			ArrayList<MyWord> wordLine = new ArrayList<MyWord>();
			for (int i = 0; i <= words_all.size() - 1; i++) {
				final MyWord word = words_all.get(i);
				// Ends the row at the first word that would not fit, including padding on both
				// sides, keeping list order.
				if (widthCount + word.getWidth() + padding_x + padding_x > width) {
					break;
				}
				widthCount += word.getWidth() + padding_x;
				wordLine.add(word);
				// After removal the next word shifts into index i, so i-- keeps the loop on it; in
				// effect the loop always takes from the front.
				words_all.remove(i);
				i--;
			}

			// Centres the row by splitting the unused width evenly; rows are 47 px apart, leaving
			// room for the text and the sparkline below it.
			int x = (int) (0.5f * (width - widthCount));
			for (final MyWord word : wordLine) {
				word.setX(x);
				word.setY(y);
				x += word.getWidth() + padding_x;
			}

			y += 47;
		}
	}

	@Deprecated
	void sort_top75() {
		// Picks up to 75 words by total count over all snapshots, moving them from words into
		// words_top75.
		for (int j = 0; j <= min(words.size() - 1, 74); j++) {
			int maxTotalCurrent = 0;
			int lastInc = words.size() - 1;
			for (int i = words.size() - 1; i >= 0; i--) {
				final MyWord wordCurrent = words.get(i);
				if (wordCurrent.getCountAllTimeTotal() > maxTotalCurrent) {
					lastInc = i;
					maxTotalCurrent = wordCurrent.getCountAllTimeTotal();
				}
			}
			words_top75.add(words.get(lastInc));
			words.remove(lastInc);
		}
	}

	// moves the words with the highest count at any single timepoint from w into a new list
	ArrayList<MyWord> sort_perTimepoint(ArrayList<MyWord> w, final int stopAt) {
		ArrayList<MyWord> words_out = new ArrayList<MyWord>();
		for (int j = 0; j <= min(w.size() - 1, stopAt); j++) {
			int highestCount = 0;
			// Scanning runs from the end and only a strictly larger count replaces the choice, so
			// among ties the word with the highest index wins; if every count is 0, the last word
			// is taken. Each pass removes its pick, so the output is in descending order.
			int lastInc = w.size() - 1;
			for (int i = w.size() - 1; i >= 0; i--) {
				final MyWord wordCurrent = w.get(i);
				int highestCountCurrent = 0;
				for (final String ts : timepoints) {
					highestCountCurrent = max(highestCountCurrent, wordCurrent.getCount(ts));
				}
				if (highestCountCurrent > highestCount) {
					lastInc = i;
					highestCount = highestCountCurrent;
				}
			}
			words_out.add(w.get(lastInc));
			w.remove(lastInc);
		}
		return words_out;
	}

	ArrayList<MyWord> sort_alphabetically(ArrayList<MyWord> words_in) {
		Collections.sort(words_in, new Comparator<MyWord>() {
			@Override
			public int compare(MyWord dis, MyWord dat) {
				// Compares lowercased words for a case-insensitive order; the list is sorted in
				// place and also returned.
				return dis.getWord().toLowerCase().compareTo(dat.getWord().toLowerCase());
			}
		});
		return words_in;
	}

	void highestCountPerTimepoint_Setup(ArrayList<MyWord> Ws) {
		for (final String ts : timepoints) {
			MyWord wordOfHighestFrequency = null;
			for (MyWord w : Ws) {
				if (wordOfHighestFrequency == null) {
					wordOfHighestFrequency = w;
				}
				// Only a strictly larger count replaces the current choice, so ties keep the
				// earlier word in Ws.
				if (w.getCount(ts) > wordOfHighestFrequency.getCount(ts)) {
					wordOfHighestFrequency = w;
				}
			}
			highestCountPerTimeslot.put(ts, wordOfHighestFrequency);
		}
	}

	int getHighestCount(String timeslot) {
		return highestCountPerTimeslot.get(timeslot).getCount(timeslot);
	}

	class MyWord {
		private String word;
		private boolean display = true;
		// maps each timepoint to the occurrences (one per article) of this word
		private TreeMap<String, ArrayList<MyOccurrence>> occurrences;
		private int x = 0, y = 0, width = 0;

		public int getX() {
			return x;
		};

		public int getY() {
			return y;
		};

		public void setX(int X) {
			x = X;
		};

		public void setY(int Y) {
			y = Y;
		};

		public void setWidth(int w) {
			this.width = w;
		};

		public int getWidth() {
			return this.width;
		};

		public boolean isDisplay() {
			return display;
		}

		MyWord(final String word) {
			occurrences = new TreeMap<String, ArrayList<MyOccurrence>>();
			this.word = word;
		}

		public String getWord() {
			return this.word;
		}

		public boolean equals(String s) {
			return this.word.equals(s);
		}

		public String toString() {
			String timeslotTotals = "";
			// Lists per-snapshot totals in the TreeMap's sorted key order.
			for (Map.Entry<String, ArrayList<MyOccurrence>> entry : occurrences.entrySet()) {
				timeslotTotals += " (" + entry.getKey() + "," + this.getCount(entry.getValue()) + ")";
			}
			return "Word=" + this.getWord() + " Total=" + getCountAllTimeTotal() + timeslotTotals;
		}

		/**
		 * Peak of the word's count divided by its snapshot's top count; for a word that leads some
		 * snapshot, this is 1.
		 */
		public double getHighestFrequencyAllTime() {
			double f = 0;
			for (final String ts : timepoints) {
				f = Math.max(f, getFrequency(ts));
			}
			if (f == 0)
				println("oje");
			return f;
		}

		public int getCountAllTimeTotal() {
			int number = 0;
			for (Map.Entry<String, ArrayList<MyOccurrence>> entry : occurrences.entrySet()) {
				number += getCount(entry.getValue());
			}
			return number;
		}

		public int getCount(String timepoint) {
			// Snapshots with no occurrences give null from the map, which the private getCount
			// turns into 0.
			return getCount(occurrences.get(timepoint));
		}

		public double getFrequency(final String timepoint) {
			return (double) getCount(occurrences.get(timepoint)) / getHighestCount(timepoint);
		}

		public int getCountInterpolated(double weight, String timeslot1, String timeslot2) {
			// Only the fractional part is used as the weight: 3.25 gives 0.25, so the result is
			// 75% of the first count plus 25% of the second, truncated to int.
			weight -= (long) weight;
			final int a = getCount(occurrences.get(timeslot1));
			final int b = getCount(occurrences.get(timeslot2));
			return (int) (a * (1 - weight) + b * weight);
		}

		public float getFrequencyInterpolated(final float weight_in, String timeslot1, String timeslot2) {
			float weight = weight_in;
			weight -= (long) weight;
			final float a = getCount(occurrences.get(timeslot1));
			final float b = getCount(occurrences.get(timeslot2));
			final float aMax = getHighestCount(timeslot1);
			final float bMax = getHighestCount(timeslot2);
			// Each count is normalised by its own snapshot's top count before blending; counts of
			// 4 of 8 and 6 of 6 at weight 0.5 give 0.5 * 0.5 + 1 * 0.5 = 0.75.
			return a / aMax * (1 - weight) + b / bMax * weight;
		}

		private int getCount(ArrayList<MyOccurrence> occ) {
			if (occ == null) {
				return 0;
			}
			int number = 0;
			for (int i = 0; i < occ.size(); i++) {
				final MyOccurrence o = occ.get(i);
				number += o.getNumber();
			}
			return number;
		}

		private void addItem(String timepoint, XMLElement item) {
			if (occurrences.get(timepoint) == null) {
				// The list for a snapshot is created on first use.
				occurrences.put(timepoint, new ArrayList<MyOccurrence>());
			}
			occurrences.get(timepoint).add(new MyOccurrence(item));
		}

		public void incNumber(String timepoint, XMLElement item) {
			final String title = item.getChild("title").getContent();
			MyOccurrence occ = getOccurrence(timepoint, title);
			if (occ == null) {
				addItem(timepoint, item);
				// Looks up again after adding, since addItem does not return the new occurrence;
				// it is found by the same title.
				occ = getOccurrence(timepoint, title);
			}
			occ.incNumber();
		}

		public int getOccurrenceNumber(String timepoint, String title) {
			return getOccurrence(timepoint, title) == null ? 0 : getOccurrence(timepoint, title).getNumber();
		}

		public MyOccurrence getOccurrence(String timepoint, String title) {
			ArrayList<MyOccurrence> al_occ = occurrences.get(timepoint);
			if (al_occ == null) {
				return null;
			}

			for (int i = 0; i < al_occ.size(); i++) {
				final MyOccurrence occ_current = al_occ.get(i);
				// Occurrences match by the stored item's title, so items with the same title in
				// one snapshot share one occurrence.
				if (occ_current.equals(title)) {
					return occ_current;
				}
			}
			return null;
		}

	}

	/**
	 * Counts how often a word appears in one RSS item, identified by that item's title.
	 */
	class MyOccurrence {
		private XMLElement item;
		private int number = 0;

		MyOccurrence(XMLElement item) {
			this.item = item;
		}

		public int getNumber() {
			return this.number;
		}

		public void incNumber() {
			this.number++;
		}

		public XMLElement getItem() {
			return this.item;
		}

		public boolean equals(final String testtitle) {
			return testtitle.equals(item.getChild("title").getContent());
		}
	}
}
