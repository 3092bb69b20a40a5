// Stand-in for processing.xml.XMLElement of Processing 1, which Processing 2 no longer has: only what
// Sparkclouds calls, handed on to processing.data.XML.
package processing.xml;

import processing.core.PApplet;
import processing.data.XML;

public class XMLElement {
	private final XML xml;

	public XMLElement(PApplet sketch, String filename) {
		this(sketch.loadXML(filename));
	}

	private XMLElement(XML xml) {
		this.xml = xml;
	}

	// path such as "channel/item"
	public XMLElement[] getChildren(String path) {
		final XML[] children = xml.getChildren(path);
		final XMLElement[] elements = new XMLElement[children.length];
		for (int i = 0; i < children.length; i++) {
			elements[i] = new XMLElement(children[i]);
		}
		return elements;
	}

	public XMLElement getChild(String name) {
		// A missing child gives a wrapper around null here, where Processing 1 returned null.
		return new XMLElement(xml.getChild(name));
	}

	public String getContent() {
		return xml.getContent();
	}
}
