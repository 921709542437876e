package com.lordalio.readings;

/**
 * One reading of a readable asset, as a data collector stored it.
 */
public class ReadingAsset {

	private final int id;
	private final int assetReadableId;
	private final long readingDate;
	private final int waveformCount;

	public ReadingAsset(int id, int assetReadableId, long readingDate, int waveformCount) {
		this.id = id;
		this.assetReadableId = assetReadableId;
		this.readingDate = readingDate;
		this.waveformCount = waveformCount;
	}

	public int getId() {
		return id;
	}

	public int getAssetReadableId() {
		return assetReadableId;
	}

	public long getReadingDate() {
		return readingDate;
	}

	/** Whether the reading holds waveform arrays. */
	public boolean isArraysLoaded() {
		return waveformCount > 0;
	}
}
