/*
 * Converts integer values between two scales by a fixed density factor, rounding each result to
 * the nearest whole number.
 */
package com.apptimize;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityConverter implements Converter<Number, Number> {
	private float density;

	public DensityConverter(float density) {
		this.density = density;
	}

	public static DensityConverter fromDensity(Resources res) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		return new DensityConverter(metrics.density);
	}

	public static DensityConverter fromScaledDensity(Resources res) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		// scaledDensity also takes the user's font size setting into account, unlike density.
		return new DensityConverter(metrics.scaledDensity);
	}

	@Override
	public Number toSource(Number value) {
		// Divides by density; for example, 15 at density 2.0 gives 7.5 + 0.5 = 8.0, which becomes
		// 8. A fractional input is truncated by intValue first.
		return (int) ((value.intValue() / density) + 0.5f);
	}

	@Override
	public Number toTarget(Number value) {
		// Multiplies by density; for example, 10 at density 1.5 gives 15.0 + 0.5 = 15.5, which is
		// cast to 15.
		return (int) ((value.intValue() * density) + 0.5f);
	}

	@Override
	public Class<Number> getSourceType() {
		return Number.class;
	}

	@Override
	public Class<Number> getTargetType() {
		return Number.class;
	}
}
