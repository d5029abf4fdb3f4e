/*
 * Holds only a callback interface for reporting a chosen colour.
 */
package de.ixvavan.colorpickerlite;

public class ColorPickerDialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
