/*
 * Holds a color as a hue in degrees plus saturation and value, built from raw components, from
 * another HSVColor with a power applied to its value, or from an RGBColor read through its
 * getters. There are no setters, so components are fixed once constructed. Equality and hashing
 * compare the bit patterns of all three floats, so 0.0 and -0.0 differ and NaN equals NaN.
 */
package com.ralmelia.android.client.utils.colors;

/**  An HSV (hue, saturation, value) color. */
public class HSVColor {
	private float		hue;
	private float		saturation;
	private float		value;

	/** Create an HSVColor using the specified components. */
	public HSVColor(final float h, final float s, final float v) {
		hue = h;
		saturation = s;
		value = v;
	}

	/**
	 * Create a copy of a color, adjusting the specified gamma value.
	 */
	public HSVColor(final HSVColor c, final float adjustGamma) {
		hue = c.getHue();
		saturation = c.getSaturation();
		// Only value changes: value 0.25 with adjustGamma 0.5 becomes 0.5, while hue and
		// saturation are copied unchanged.
		value = (float) Math.pow(c.getValue(), adjustGamma);
	}

	/** Convert from an RGBColor. */
	public HSVColor(final RGBColor rgb) {
		float max = rgb.getRed();
		if (max < rgb.getGreen()) {
			max = rgb.getGreen();
		}
		if (max < rgb.getBlue()) {
			max = rgb.getBlue();
		}

		float min = rgb.getRed();
		if (min > rgb.getGreen()) {
			min = rgb.getGreen();
		}
		if (min > rgb.getBlue()) {
			min = rgb.getBlue();
		}

		// Equal components are a grey with no defined hue, so hue is 0, which also avoids dividing
		// by max - min = 0 below.
		if (max == min) {
			hue = 0;
		} else if (max == rgb.getRed()) {
			// Red largest gives a raw hue from -60 to 60, and negatives wrap: r=1, g=0, b=0.5
			// gives (0 - 0.5) / 1 * 60 = -30, which becomes 330.
			hue = (rgb.getGreen() - rgb.getBlue()) / (max - min) * 60;
			if (hue < 0) {
				hue += 360;
			}
		} else if (max == rgb.getGreen()) {
			hue = (rgb.getBlue() - rgb.getRed()) / (max - min) * 60 + 120;
		} else {
			hue = (rgb.getRed() - rgb.getGreen()) / (max - min) * 60 + 240;
		}

		// Black would divide by zero, so its saturation is 0.
		if (max <= 0) {
			saturation = 0;
		} else {
			saturation = (max - min) / max;
		}

		value = max;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(hue);
		result = prime * result + Float.floatToIntBits(saturation);
		result = prime * result + Float.floatToIntBits(value);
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
		final HSVColor other = (HSVColor) obj;
		if (Float.floatToIntBits(hue) != Float.floatToIntBits(other.hue)) {
			return false;
		}
		if (Float.floatToIntBits(saturation) != Float
				.floatToIntBits(other.saturation)) {
			return false;
		}
		if (Float.floatToIntBits(value) != Float.floatToIntBits(other.value)) {
			return false;
		}
		return true;
	}

	/* Getters */
	public float getHue() {
		return hue;
	}

	public float getSaturation() {
		return saturation;
	}

	public float getValue() {
		return value;
	}
}
