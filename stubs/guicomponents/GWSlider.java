// Stand-in for the slider of the old G4P library (guicomponents), which no registry serves: a horizontal
// track with a thumb, drawn after the sketch's draw() and driven by the sketch's mouse.
package guicomponents;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GWSlider {
	private final PApplet app;
	private final int x, y, width, height = 16;
	private int valueType, tickCount = 1, inertia = 1;
	private float min, max, value, target;
	private boolean stickToTicks, dragging;

	public GWSlider(PApplet app, int x, int y, int width) {
		this.app = app;
		this.x = x;
		this.y = y;
		this.width = width;
		app.registerMethod("draw", this);
		app.registerMethod("mouseEvent", this);
	}

	// 1: decimal values, else whole ones
	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public void setLimits(int init, int min, int max) {
		this.min = min;
		this.max = max;
		value = target = init;
	}

	public void setTickCount(int tickCount) {
		this.tickCount = tickCount;
	}

	public void setStickToTicks(boolean stickToTicks) {
		this.stickToTicks = stickToTicks;
	}

	// the thumb covers 1/inertia of the way to where it is dragged each frame
	public void setInertia(int inertia) {
		this.inertia = inertia;
	}

	public float getValuef() {
		return valueType == 1 ? value : Math.round(value);
	}

	public void draw() {
		value += (target - value) / Math.max(inertia, 1);
		if (Math.abs(target - value) < 0.001f) {
			value = target;
		}
		app.pushStyle();
		app.stroke(150);
		final float step = (float) width / tickCount;
		for (int i = 0; i <= tickCount; i++) {
			app.line(x + step * i, y + height * 0.5f - 5, x + step * i, y + height * 0.5f + 5);
		}
		app.fill(230);
		app.rect(x, y + height * 0.5f - 2, width, 4);
		app.fill(59, 67, 255);
		app.rect(PApplet.map(value, min, max, x, x + width) - 4, y, 8, height);
		app.popStyle();
	}

	public void mouseEvent(MouseEvent e) {
		switch (e.getAction()) {
		case MouseEvent.PRESS:
			dragging = e.getX() >= x - 4 && e.getX() <= x + width + 4 && e.getY() >= y && e.getY() <= y + height;
			// falls through: a press on the track moves the thumb there too
		case MouseEvent.DRAG:
			if (dragging) {
				target = PApplet.constrain(PApplet.map(e.getX(), x, x + width, min, max), min, max);
			}
			break;
		case MouseEvent.RELEASE:
			if (dragging && stickToTicks) {
				final float step = (max - min) / tickCount;
				target = min + Math.round((target - min) / step) * step;
			}
			dragging = false;
		}
	}
}
