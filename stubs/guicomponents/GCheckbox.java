// Stand-in for the checkbox of the old G4P library (guicomponents), which no registry serves: a box with
// its label, drawn after the sketch's draw(); a click on it toggles it.
package guicomponents;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GCheckbox {
	private final PApplet app;
	private final String text;
	private final int x, y, height = 16;
	private float width;
	private boolean selected;

	public GCheckbox(PApplet app, String text, int x, int y, int width) {
		this.app = app;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		app.registerMethod("draw", this);
		app.registerMethod("mouseEvent", this);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void draw() {
		app.pushStyle();
		app.stroke(100);
		app.fill(255);
		app.rect(x, y + 2, 12, 12);
		if (selected) {
			app.line(x + 3, y + 8, x + 5, y + 11);
			app.line(x + 5, y + 11, x + 10, y + 4);
		}
		app.fill(0);
		app.textSize(12);
		app.textAlign(PApplet.LEFT);
		app.text(text, x + 16, y + 12);
		// the label belongs to the box: a click on it toggles it too
		width = Math.max(width, 16 + app.textWidth(text));
		app.popStyle();
	}

	public void mouseEvent(MouseEvent e) {
		if (e.getAction() == MouseEvent.CLICK && e.getX() >= x && e.getX() <= x + width && e.getY() >= y
				&& e.getY() <= y + height) {
			selected = !selected;
		}
	}
}
