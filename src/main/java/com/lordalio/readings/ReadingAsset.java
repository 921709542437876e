package com.lordalio.readings;

/**
 * One reading of a readable asset, as a data collector stored it.
 */
public class ReadingAsset {

	private final int waveformCount;

	public ReadingAsset(int waveformCount) {
		this.waveformCount = waveformCount;
	}

	/** Whether the reading holds waveform arrays. */
	public boolean isArraysLoaded() {
		return waveformCount > 0;
	}
}
