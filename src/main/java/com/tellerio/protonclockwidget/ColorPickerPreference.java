/*
 * Edits an int colour setting through a dialog: onClick inflates the picker layout, seeds the
 * picker and both panels with the persisted colour, and lets picker changes repaint only the new
 * panel, so the old panel keeps showing the stored colour. Pressing the new panel reads its colour
 * and offers it to the change listener. It stores the colour only if the listener accepts, and
 * closes the dialog either way.
 */
package com.tellerio.protonclockwidget;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Preference holding an ARGB colour as an int. A click opens a picker dialog; pressing the new
 * colour panel offers the colour to the change listener and stores it when the listener agrees.
 */
public class ColorPickerPreference extends Preference {

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Colour as "#AARRGGBB" text, for example "#80000000" for Integer.MIN_VALUE.
	 */
	public static String convertToARGB(int color) {
		// %08X pads to eight hex digits and prints a negative int as its unsigned bits, so
		// 0x00FF0000 gives "#00FF0000".
		return "#" + String.format("%08X", color);
	}

	@Override
	protected void onClick() {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_color_picker, null);
		ColorPickerView picker = layout.findViewById(R.id.color_picker_view);
		ColorPanelView oldPanel = layout.findViewById(R.id.old_color_panel);
		final ColorPanelView newPanel = layout.findViewById(R.id.new_color_panel);

		// Integer.MIN_VALUE (alpha 0x80, RGB 0) is what the dialog starts from when nothing is
		// stored yet.
		int color = getPersistedInt(Integer.MIN_VALUE);
		picker.setColor(color);
		oldPanel.setColor(color);
		newPanel.setColor(color);
		picker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			public void onColorChanged(int color) {
				newPanel.setColor(color);
			}
		});

		final Dialog dialog = new Dialog(getContext());
		dialog.setTitle(R.string.dialog_color_picker);
		dialog.setContentView(layout);
		newPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Boxed because callChangeListener takes an Object, so the listener receives an
				// Integer.
				Integer chosen = newPanel.getColor();
				if (callChangeListener(chosen))
					persistInt(chosen);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
