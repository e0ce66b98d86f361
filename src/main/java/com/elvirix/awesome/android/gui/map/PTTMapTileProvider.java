/*
 * Loads map tiles for osmdroid by sending map requests through the PTT client of PTTService,
 * rather than over HTTP. osmdroid obtains the loader from getTileLoader and calls loadTile on its
 * worker threads. loadTile turns the tile index into a Tile, sends a PTTMapRequest and buffers the
 * reply's bytes in memory. It then optionally writes those bytes to the filesystem cache and
 * decodes them with the current tile source. The tile source sits in an AtomicReference so that a
 * setTileSource call from another thread is seen by the loader threads, and every failure yields a
 * null drawable.
 */
package com.elvirix.awesome.android.gui.map;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;

public class PTTMapTileProvider extends MapTileModuleProviderBase {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Null until setTileSource runs; while null, loadTile returns nothing and the zoom getters
	 * fall back to defaults.
	 */
	private final AtomicReference<ITileSource> mTileSource =
			new AtomicReference<ITileSource>();

	private MyTileLoader tileLoader = null;
	private final IFilesystemCache mFilesystemCache;

	public PTTMapTileProvider(final ITileSource pTileSource, final IFilesystemCache filesystemCache) {
		// osmdroid's base constructor takes the thread pool size and the pending queue size: 4
		// loader threads and at most 10 queued requests.
		super(4, 10);

		mFilesystemCache = filesystemCache;

		setTileSource(pTileSource);
	}

	@Override
	public int getMaximumZoomLevel() {
		ITileSource tileSource = mTileSource.get();
		if (tileSource != null) {
			return tileSource.getMaximumZoomLevel();
		}
		// With no source set, the limit is osmdroid's global maximum zoom level.
		return TileSystem.getMaximumZoomLevel();
	}

	@Override
	public int getMinimumZoomLevel() {
		ITileSource tileSource = mTileSource.get();
		if (tileSource != null) {
			return tileSource.getMinimumZoomLevel();
		}
		return 0;
	}

	@Override
	public String getThreadGroupName() {
		return getName() + "ThreadGroup";
	}

	@Override
	public TileLoader getTileLoader() {
		// Created on the first call and reused by all later calls.
		if (tileLoader == null) {
			tileLoader = new MyTileLoader();
		}
		return tileLoader;
	}

	@Override
	public boolean getUsesDataConnection() {
		// Tells osmdroid that this module needs the network.
		return true;
	}

	@Override
	public String getName() {
		return "PTTMapSupplier";
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		mTileSource.set(pTileSource);
	}

	public class MyTileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		public Drawable loadTileIfReachable(final long pMapTileIndex) throws CantContinueException {
			// Tiles that the base class reports as unreachable return null without a request to
			// the client.
			if (!isTileReachable(pMapTileIndex)) {
				return null;
			}
			return loadTile(pMapTileIndex);
		}

		@Override
		public Drawable  loadTile(final long pMapTileIndex) throws CantContinueException {

			// The source is read once, so a single load decodes and caches with the same source
			// even if setTileSource runs meanwhile.
			ITileSource tileSource = mTileSource.get();
			PTTMapResponse tmpData = null;
			OutputStream outputStream = null;

			if (tileSource == null){
				return null;
			}else{

					PTTClient pttClient = PTTService.getInstance().getClient();
					// Without a client there is nowhere to send the request, so the tile stays
					// empty.
					if (pttClient == null) return null;

					// The osmdroid index is split into x, y and zoom, plus the client's geo layer;
					// for example, zoom 5, x 10, y 12 gives Tile(10, 12, 5, layer).
					Tile tile = new Tile(
							MapTileIndex.getX(pMapTileIndex),
							MapTileIndex.getY(pMapTileIndex),
							MapTileIndex.getZoom(pMapTileIndex),
							pttClient.getGeoLayer());

					try {
						// The call waits for the reply, which is why it can throw
						// InterruptedException; the reply is cast to the map response type.
						tmpData = (PTTMapResponse) pttClient.sendRequest(
								new PTTMapRequest(tile, null));
						if (tmpData.getData() == null) {
							return null;
						}
						// Response code 2 marks an error reply, even when data is present.
						if (tmpData.getResponsecode() == 2) {
							Log.e(TAG, "response is not valid, responsecode error");
							return null;
						}
						// The reply stream is read fully into memory so that the same bytes can be
						// written to the cache and then decoded.
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						outputStream = new BufferedOutputStream(
								byteStream, StreamUtils.IO_BUFFER_SIZE);

						// Copy the data from the tmpData into an outputStream
						StreamUtils.copy(tmpData.getData(), outputStream);

						// Flush the output stream
						outputStream.flush();

						byte[] arrayTmpData = byteStream.toByteArray();

						InputStream inputStream =
								new ByteArrayInputStream(arrayTmpData);
						// If we have a filesystem cache, save the stream to it
						if (mFilesystemCache != null) {
							mFilesystemCache.saveFile(tileSource, pMapTileIndex, inputStream, 8000L);
							// Reset the stream
							inputStream.reset();
						}
						// Get the drawable out of the stream
						return tileSource.getDrawable(inputStream);
					} catch (IOException e) {
						// the tile stays unloaded
					} catch (InterruptedException e) {
						// Interrupts restore the thread's flag and low memory is only printed; every
						// caught failure ends in the null return below.
						e.printStackTrace();
						Thread.currentThread().interrupt();
					} catch (BitmapTileSourceBase.LowMemoryException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						// Decoding errors are logged with the response code and packet, to help
						// trace bad tile data.
						Log.e(TAG, "IllegalArgumentEx in decoding map tile, "
								+ "responsecode " + tmpData.getResponsecode()
								+ " packet " + tmpData.toString());
					} finally {
						// Runs on every path, including the early returns, so the reply stream and
						// the buffer stream are always closed.
						if (tmpData != null && tmpData.getData() != null) {
							StreamUtils.closeStream(tmpData.getData());
						}
						StreamUtils.closeStream(outputStream);
					}

				// Reached only after one of the catch blocks above.
				return null;
			}
		}
	}
}
