/*
 * Edits one ARGB colour by touch, kept as an HSV triple plus a separate alpha so hue survives
 * while saturation or value change. onDraw derives three rectangles from the current size and
 * paints gradients and markers from that state. onTouchEvent picks the area from the same
 * rectangles, updates one part of the state, redraws and reports the combined colour to the
 * listener. setColor replaces the whole state without calling the listener.
 */
package com.tellerio.protonclockwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker chosen by touch: a saturation/value square, a hue bar on its right and an alpha
 * bar below both.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * hsv[0] is hue in degrees 0 to 360, hsv[1] saturation and hsv[2] value, both 0 to 1.
	 */
	private final float[] hsv = new float[3];
	private int alpha;
	private OnColorChangedListener listener;
	private final Paint paint = new Paint();
	private final float bar, spacing;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The bar thickness and gap are given in dp and turned into pixels: 24 and 8 at density 1,
		// 72 and 24 at density 3.
		bar = 24 * density;
		spacing = 8 * density;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	private RectF svRect() {
		// At density 1 in a 300x200 view the square is 0,0 to 268,168, the hue bar 276 to 300
		// across and the alpha bar 176 to 200 down.
		return new RectF(0, 0, getWidth() - bar - spacing, getHeight() - bar - spacing);
	}

	private RectF hueRect() {
		return new RectF(getWidth() - bar, 0, getWidth(), getHeight() - bar - spacing);
	}

	private RectF alphaRect() {
		return new RectF(0, getHeight() - bar, getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF sv = svRect(), hue = hueRect(), alphaBar = alphaRect();
		int pure = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		// Whites to the left, full hue to the right gives saturation along x; the second pass
		// darkens downward for value, so the order of the two fills matters.
		paint.setShader(new LinearGradient(sv.left, 0, sv.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
		canvas.drawRect(sv, paint);
		paint.setShader(new LinearGradient(0, sv.top, 0, sv.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(sv, paint);

		// Seven stops at 0, 60 … 360 degrees, so the bar starts and ends on red.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		paint.setShader(new LinearGradient(0, hue.top, 0, hue.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hue, paint);

		// Alpha is forced to full and then to zero for the gradient's two ends, so the bar runs
		// from see-through to solid in the current colour.
		int opaque = getColor() | 0xff000000;
		paint.setShader(new LinearGradient(alphaBar.left, 0, alphaBar.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
		canvas.drawRect(alphaBar, paint);

		// markers for the chosen saturation/value, hue and alpha
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(sv.left + hsv[1] * sv.width(), sv.top + (1 - hsv[2]) * sv.height(), spacing, paint);
		float y = hue.top + hsv[0] / 360f * hue.height();
		canvas.drawLine(hue.left, y, hue.right, y, paint);
		float x = alphaBar.left + alpha / 255f * alphaBar.width();
		canvas.drawLine(x, alphaBar.top, x, alphaBar.bottom, paint);
		// Reset to FILL because the paint is reused and the next onDraw fills its rectangles with
		// it.
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		RectF sv = svRect(), hue = hueRect(), alphaBar = alphaRect();
		// Rows below the square's bottom, the gap included, set alpha; at x 150 of 300 that gives
		// round(127.5) = 128.
		if (y >= sv.bottom) {
			alpha = Math.round(255 * fraction(x, alphaBar.left, alphaBar.width()));
		} else if (x >= sv.right) {
			hsv[0] = 360f * fraction(y, hue.top, hue.height());
		} else {
			hsv[1] = fraction(x, sv.left, sv.width());
			hsv[2] = 1f - fraction(y, sv.top, sv.height());
		}
		invalidate();
		if (listener != null)
			listener.onColorChanged(getColor());
		// Returning true keeps the rest of the gesture, so moves keep updating the colour.
		return true;
	}

	private static float fraction(float position, float start, float length) {
		// Clamps to 0 to 1, so touches past a bar's ends give its end values.
		return Math.max(0f, Math.min(1f, (position - start) / length));
	}
}
