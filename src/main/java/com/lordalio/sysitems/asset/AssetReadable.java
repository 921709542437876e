package com.lordalio.sysitems.asset;

import java.util.List;

/**
 * The readable part of an asset: the one data collectors store readings for.
 */
public class AssetReadable {

	private final int assetReadableId;
	private final int assetId;
	private final List<Integer> readingAssetIdList;

	public AssetReadable(int assetReadableId, int assetId, List<Integer> readingAssetIdList) {
		this.assetReadableId = assetReadableId;
		this.assetId = assetId;
		this.readingAssetIdList = readingAssetIdList;
	}

	public int getAssetReadableId() {
		return assetReadableId;
	}

	public int getAssetId() {
		return assetId;
	}

	public List<Integer> getReadingAssetIdList() {
		return readingAssetIdList;
	}
}
