/*
 * Holds red, green and blue as floats where 1.0 is full intensity. It converts from a packed color
 * int, from an HSVColor by the six-sector hue formula, and back to an opaque packed int through
 * getAndroidColor. The fields are package-private, so classes in this package can read and write
 * them directly. Equality and hashing compare float bit patterns.
 */
package com.ralmelia.android.client.utils.colors;

/** An RGB color. */
public class RGBColor {

	/* Components */
	float	red;
	float	green;
	float	blue;

	/** Create an RGBColor with the specified components. */
	public RGBColor(final float r, final float g, final float b) {
		red = r;
		green = g;
		blue = b;
	}

	/** Create an RGBColor from an Android color integer. */
	public RGBColor(final int color) {
		// Alpha bits are masked off; 0xFF8040 gives red 1.0, green 128/255 ≈ 0.502, blue 64/255 ≈
		// 0.251.
		red = ((color >> 16) & 0xFF) / 255.0f;
		green = ((color >> 8) & 0xFF) / 255.0f;
		blue = ((color) & 0xFF) / 255.0f;
	}

	/** Create an RGBColor from an HSVColor. */
	public RGBColor(final HSVColor color) {
		// h measures hue in 60-degree sectors, i is the sector and f the fraction within it: hue
		// 330 with s=1, v=1 gives h=5.5, i=5, f=0.5, p=0, q=0.5, t=0.5, so case 5 yields red 1,
		// green 0, blue 0.5.
		final float h = color.getHue() / 60;
		// The modulo maps hue 360 back to sector 0; a negative hue gives a negative i, which falls
		// to the default case.
		final int i = ((int) Math.floor(h)) % 6;
		final float f = (float) (h - Math.floor(h));
		final float p = color.getValue() * (1 - color.getSaturation());
		final float q = color.getValue()
				* (1 - (color.getSaturation() * f));
		final float t = color.getValue()
				* (1 - (color.getSaturation() * (1 - f)));

		switch (i) {
		// Default covers sector 0 and any i outside 1 to 5.
		default:
			red = color.getValue();
			green = t;
			blue = p;
			break;
		case 1:
			red = q;
			green = color.getValue();
			blue = p;
			break;
		case 2:
			red = p;
			green = color.getValue();
			blue = t;
			break;
		case 3:
			red = p;
			green = q;
			blue = color.getValue();
			break;
		case 4:
			red = t;
			green = p;
			blue = color.getValue();
			break;
		case 5:
			red = color.getValue();
			green = p;
			blue = q;
			break;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(blue);
		result = prime * result + Float.floatToIntBits(green);
		result = prime * result + Float.floatToIntBits(red);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RGBColor other = (RGBColor) obj;
		if (Float.floatToIntBits(blue) != Float.floatToIntBits(other.blue)) {
			return false;
		}
		if (Float.floatToIntBits(green) != Float.floatToIntBits(other.green)) {
			return false;
		}
		if (Float.floatToIntBits(red) != Float.floatToIntBits(other.red)) {
			return false;
		}
		return true;
	}

	/** Convert a float color component to an integer. */
	private int toInt(final float f) {
		// Rounds to the nearest step and clamps to 0 to 255: 0.502 gives 128, and 1.2 gives 306,
		// clamped to 255.
		int tmp = (int) Math.floor((f * 255.0) + 0.5);
		if (tmp < 0) {
			tmp = 0;
		}
		if (tmp > 255) {
			tmp = 255;
		}
		return tmp;
	}

	/** Get an Android color value for this color. */
	public int getAndroidColor() {
		// Alpha is always 0xFF, so the result is fully opaque and negative as an int.
		return toInt(blue) | (toInt(green) << 8) | (toInt(red) << 16) | (0xFF << 24);
	}

	/* Getters */
	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

}
