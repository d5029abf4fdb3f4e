/*
 * Stand-in for the colour class of the Android port of iText that the order screens were
 * written against: java.awt.Color under that name, so that iText 2.1.7 takes it.
 */
package harmony.java.awt;

public class Color extends java.awt.Color {

	public Color(int r, int g, int b) {
		super(r, g, b);
	}
}
