/*
 * Bitmap tile source for the PTT map. A decode from a file path swallows a low-memory failure and
 * returns null. A decode from a stream still throws it, so the caller can handle it, as
 * PTTMapTileProvider's loader does.
 */
package com.elvirix.awesome.android.gui.map;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

public class PTTMapTileSource extends BitmapTileSourceBase {

	private final String TAG = getClass().getSimpleName();

	public PTTMapTileSource(
			final String pName, final int pZoomMinLevel, final int pZoomMaxLevel,
			final int pTileSizePixels, final String pImageFilenameEnding) {
		super(pName, pZoomMinLevel, pZoomMaxLevel, pTileSizePixels,
				pImageFilenameEnding);
	}

	// A LowMemoryException while decoding is only logged; no drawable is returned
	@Override
	public Drawable getDrawable(final String aFilePath) {
		try {
			return super.getDrawable(aFilePath);
		} catch (LowMemoryException e) {
			Log.e(TAG, "getDrawable " + e);
			return null;
		}
	}

	/**
	 * Left throwing, so that loadTile's LowMemoryException catch sees the failure.
	 */
	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
		return super.getDrawable(aFileInputStream);
	}
};
