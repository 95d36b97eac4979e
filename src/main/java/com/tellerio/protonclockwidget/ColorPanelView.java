/*
 * Fills its whole area with one colour, translucent ones blending with what lies beneath; setColor
 * stores the colour and invalidates, so the next draw shows it and getColor reads it back.
 */
package com.tellerio.protonclockwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Panel filled with one colour: the stored one or the one being chosen in the picker dialog.
 */
public class ColorPanelView extends View {
	private int color;

	public ColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(color);
	}
}
