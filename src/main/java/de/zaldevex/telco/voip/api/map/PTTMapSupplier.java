/*
 * Supplies 256-pixel map tile images to a MapView, keeping decoded images in an in-memory table
 * that is backed by a persistent object store named "tiles". Lookups return a cached image or one
 * of three shared placeholder images, and start a request for a missing tile. A view change starts
 * requests directly only while fewer than 8 are active; the rest wait in a pending list that
 * finishRequest drains one tile at a time. Requests go either through the connector or, on layer
 * 3, to four local loader threads that fetch tile URLs over HTTP and answer through the same
 * callback interface. Each decoded image is written to the store with its version, address, layer
 * and date, so a later instance reloads it. Until that reload has run, finishRequest does nothing.
 */
package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.api.utils.IconLoader;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTMapSupplier implements MapSupplier {
	static final Log log = LogFactory.getLog(PTTMapSupplier.class);

	/**
	 * Shared by all instances and reassigned by each constructor; placeholders are recognised by
	 * reference, so these exact objects must be the ones put into tileImages.
	 */
	public static BufferedImage loadingImage, errorImage, unavailableImage;
	public static final int TILES_SIZE = 256;

	// TODO: Don't forget to increase version on incompatible storage OR protocol changes!
	private static final PTTVersion protocolVersion = PTTVersion.buildVersion("2.0.0");

	/**
	 * Created only when the layer is 3; stays null otherwise.
	 */
	private Thread loaderThreads[];
	private PTTConnector client = null;
	private ObjectStore store = null;
	MapView mapView = null;
	/**
	 * The constructor always overwrites this default; the value 3 selects the local HTTP loaders.
	 */
	private int layer = 4;

	// **************************** Local Map ***********************

	volatile Stack<Tile> jobQueue = new Stack<Tile>();
	/**
	 * Holds callbacks of tiles that are queued in jobQueue but not yet taken by a loader; its
	 * monitor also guards jobQueue and is what idle loaders wait on.
	 */
	final HashMap<Tile, LinkedList<PTTResponseCallback>> jobCallbacks = new HashMap<Tile, LinkedList<PTTResponseCallback>>();
	/**
	 * Holds callbacks of tiles a loader has taken; deliverTileData removes the list and answers
	 * every callback in it.
	 */
	final HashMap<Tile, LinkedList<PTTResponseCallback>> inFlightCallbacks = new HashMap<Tile, LinkedList<PTTResponseCallback>>();

	private final int loaderCount = 4;
	/**
	 * requestTileLocal fails the oldest jobs while more than this many are queued, so up to 65 can
	 * be queued right after a push.
	 */
	private final int maxQueuedJobs = 64;

	// Loaded Map tile images
	final Hashtable<Tile, BufferedImage> tileImages = new Hashtable<Tile, BufferedImage>();

	/**
	 * Holds tiles that were sent and not yet answered or timed out; onMapViewChanged starts new
	 * requests only while this holds fewer than 8.
	 */
	final Vector<Tile> activeRequests = new Vector<Tile>();

	/**
	 * Holds tiles waiting for a free request slot; they are taken from index 0 first.
	 */
	private final Vector<Tile> pendingRequests = new Vector<Tile>();

	/**
	 * Daemon timer that runs the delayed store load and the per-request timeouts.
	 */
	private Timer timer = new Timer("MapRequestTimeoutTimer", true);

	/**
	 * Set once the stored tiles have been read; before that, finishRequest is a no-op and view
	 * changes only queue tiles.
	 */
	boolean storeLoaded = false;

	/**
	 * Upper bound on in-memory images, checked both when reading the store and before caching a
	 * new image.
	 */
	private int cacheSize;

	/**
	 * Creates a fully initialized PTTMapSupplier.
	 *
	 * @param client
	 *            a fully constructed and initialized connector that loads the map tiles
	 * @param cacheSize
	 *            the temporary cache size for map tiles
	 * @param layer
	 *            the map source, as a layer number (3 loads the tiles from their URLs in local loader threads, any
	 *            other layer requests them through the connector)
	 */
	public PTTMapSupplier(PTTConnector client, int cacheSize, int layer) {
		this.client = client;
		this.layer = layer;
		this.cacheSize = cacheSize;
		// Placeholders come from bundled icons; if any load throws, all three are drawn locally as
		// 256x256 images, with the error and unavailable ones labelled at the centre.
		try {
			loadingImage = IconLoader.actualLoadImage("/map_icons/loading.png");
			errorImage = IconLoader.actualLoadImage("/map_icons/error.png");
			unavailableImage = IconLoader.actualLoadImage("/map_icons/unavailable.png");
		} catch (Exception e) {
			loadingImage = new BufferedImage(TILES_SIZE, TILES_SIZE, BufferedImage.TYPE_INT_RGB);
			loadingImage.getGraphics().setColor(Color.WHITE);
			loadingImage.getGraphics().fillRect(0, 0, TILES_SIZE, TILES_SIZE);
			loadingImage.getGraphics().setColor(Color.BLACK);
			errorImage = new BufferedImage(TILES_SIZE, TILES_SIZE, BufferedImage.TYPE_INT_RGB);
			Graphics g = errorImage.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, TILES_SIZE, TILES_SIZE);
			g.setColor(Color.BLACK);
			g.drawString("ERROR", TILES_SIZE / 2, TILES_SIZE / 2);
			unavailableImage = new BufferedImage(TILES_SIZE, TILES_SIZE, BufferedImage.TYPE_INT_RGB);
			g = unavailableImage.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, TILES_SIZE, TILES_SIZE);
			g.setColor(Color.BLACK);
			g.drawString("unavailable", TILES_SIZE / 2, TILES_SIZE / 2);
		}
		// Each new connection starts one pending request, since tiles queued while disconnected
		// are otherwise only started when another request ends.
		client.addConnectorListener(new PTTConnectorListener() {
			@Override
			public void onPTTConnected(PTTClientSocket socket, ClientDescriptor desc) {
				finishRequest(null);
			}
		});
		// The store is read on the timer thread, so the constructor returns before any stored tile
		// is in memory.
		initStore();
		if (this.layer == 3) {
			startLoaderThreads();
		}
	}

	/**
	 * Compares by reference with the three shared placeholders; a null image gives false.
	 */
	public static boolean isPlaceholderImage(BufferedImage image) {
		return errorImage.equals(image) || unavailableImage.equals(image) || loadingImage.equals(image);
	}

	/**
	 * Opens the "tiles" store and reads it 500 ms later, then marks the store loaded and starts
	 * the first pending request. If loadStoredTiles throws, storeLoaded stays false and
	 * finishRequest keeps doing nothing.
	 */
	private void initStore() {
		this.store = client.getStore("tiles");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					loadStoredTiles();
					storeLoaded = true;
					finishRequest(null);
				} catch (IOException e) {
					log.error("map supplier", e);
				}
			}
		}, 500);
	}

	/**
	 * Reads stored objects in sortedListAll(false) order into tileImages. An object is kept only
	 * if its version is current, its part 0 has bytes available, the cache still has room and
	 * reading it raises no IOException; any other non-null object is deleted from the store. For
	 * example, with an empty table, cacheSize 100 and 150 valid stored tiles, the first 100 are
	 * loaded and the other 50 deleted. Any exception that escapes the loop wipes the whole store.
	 */
	final void loadStoredTiles() throws IOException {
		try {
			Vector<StoredObject> storedTiles = store.sortedListAll(false);
			for (int i = 0; i < storedTiles.size(); i++) {
				StoredObject o = storedTiles.elementAt(i);
				boolean readOk = false;
				if (o != null) {
					if (isVersionCurrent(o)) {
						InputStream tile = o.getPart(0);
						if (tile.available() > 0) {
							synchronized (tileImages) {
								if (tileImages.size() < cacheSize) {
									try {
										Tile address = readTile(o);
										BufferedImage img = ImageIO.read(tile);
										if (tileImages.get(address) != null) {
											o.deleteObject();
										}
										if (tileImages.contains(address)) {
											o.deleteObject();
										}
										tileImages.put(address, img);
										readOk = true;
									} catch (IOException e) {
										log.warn("error reading cached map image data", e);
									}
								}
							}
						}
						if (o.hasParam("date")) {
							Calendar c = Calendar.getInstance();
							c.add(Calendar.DAY_OF_MONTH, -1);
							if (c.after(o.getDateValue("date"))) {
								log.info("reload outdated map tile");
								requestTile(readTile(o));
							}
						}
						// Objects that were read skip the delete below; all others fall through to
						// it.
						if (readOk) {
							continue;
						}
					} else {
						log.info("removed outdated map tile from stored cache");
					}
				}
				o.deleteObject();
				log.debug("removed empty map tile from cache");
			}
			log.info("Loaded " + tileImages.size() + " tiles from StoredObjects");
		} catch (Exception e) {
			log.warn("error loading stored cache", e);
			store.deleteAll();
		}
	}

	// **************************Storage utils*****************************//
	private boolean isVersionCurrent(StoredObject o) {
		// Objects without a "version" parameter count as 1.0.0. An object is current only when
		// protocolVersion.lowerEqualsThan returns true for its version, and loadStoredTiles
		// deletes the rest.
		PTTVersion v = new PTTVersion(1, 0, 0);
		if (o.hasParam("version")) {
			v = PTTVersion.buildVersion(o.getTextValue("version"));
		}
		if (protocolVersion.lowerEqualsThan(v)) {
			return true;
		}
		return false;
	}

	@Override
	public void setMapView(MapView view) {
		mapView = view;
	}

	/**
	 * Returns a map tile if present or queues a request to load that one.
	 * 
	 * @param tile
	 *            The tile you need
	 * @return The tile image if already present (possibly a placeholder), ErrorImage if the tile was neither loaded
	 *         nor loading, or LoadingImage if the tile is being requested
	 */
	@Override
	public BufferedImage getTile(Tile tile) {
		// With no entry, the result is loadingImage if the tile is active or pending; otherwise a
		// request is sent and errorImage is returned for now. A loadingImage entry that is neither
		// active nor pending is requested again. Error and unavailable entries are returned
		// without a new request; onMapViewChanged is what retries them.
		BufferedImage ret = tileImages.get(tile);
		if (ret == null) {
			if (activeRequests.contains(tile) || pendingRequests.contains(tile)) {
				ret = loadingImage;
			} else {
				log.warn("tile not loaded nor loading");
				requestTile(tile);
				ret = errorImage;
			}
		} else if (ret.equals(loadingImage)) {
			if (activeRequests.contains(tile)) {
				log.debug("still loading tile, no response yet");
			} else if (pendingRequests.contains(tile)) {
				log.debug("tile will be requested later");
			} else {
				log.warn("already loading tile, no response yet");
				requestTile(tile);
			}
		} else if (ret.equals(unavailableImage)) {
			log.warn("already tried to load tile, but did not get an image from server");
		} else if (ret.equals(errorImage)) {
			log.warn("already tried to load tile, but request failed");
		}
		return ret;
	}

	/**
	 * Implementation of {@link MapSupplier#onMapViewChanged(Vector)}. You have to provide the tiles needed to display
	 * the map view. Missing tiles are requested directly while fewer than 8 requests are active, the others are
	 * queued.
	 * 
	 * @param tiles
	 *            The current view in tiles.
	 */
	@Override
	public void onMapViewChanged(Vector tiles) {
		Vector<Tile> tilesToLoad = new Vector<Tile>();
		// Tiles with a real image are nulled so the second check skips them. A remaining tile is
		// dropped if it is already active. It is requested at once if fewer than 8 are active, the
		// client is connected and the store is loaded; otherwise it stays in tilesToLoad for
		// queueing.
		for (Tile tile : (Vector<Tile>) tiles) {
			if (tile != null) {
				BufferedImage image = tileImages.get(tile);
				if ((image == null) || isPlaceholderImage(image)) {
					tilesToLoad.add(tile);
				} else {
					tile = null;
				}
			}
			if (tile != null) {
				synchronized (activeRequests) {
					if (activeRequests.contains(tile)) {
						tilesToLoad.remove(tile);
					} else {
						if (activeRequests.size() < 8 && client.isConnected() && storeLoaded) {
							// requesting tile
							requestTile(tile);
							tilesToLoad.remove(tile);
						} // else queue
					}
				}
			}
		}
		// Tiles that are already pending are not added twice, and new ones go to the front so the
		// current view is served first: pending [A, B] with tilesToLoad [B, C] becomes [C, A, B].
		synchronized (pendingRequests) {
			for (Tile tile : pendingRequests) {
				if (tilesToLoad.contains(tile)) {
					tilesToLoad.remove(tile);
				}
			}
			pendingRequests.addAll(0, tilesToLoad);
		}
		log.debug(
				"active map requests: " + activeRequests.size() + " - pending map requests: " + pendingRequests.size()
						+ " - cached tile images: " + tileImages.size() + " - stored map tiles: " + store.size());
	}

	/**
	 * Marks the tile active before sending, so getTile reports it as loading, and arms a 3500 ms
	 * timeout for the request.
	 */
	private void sendTileRequest(final Tile tile, PTTResponseCallback callback) {
		synchronized (activeRequests) {
			activeRequests.addElement(tile);
		}
		// mark the tile unavailable if it is still loading after 3.5 seconds
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A tile still showing loadingImage when the timeout fires is switched to
				// unavailableImage and redrawn, but only once the store is loaded. If the tile was
				// still active, finishRequest(null) also starts the next pending tile.
				boolean unanswered = activeRequests.remove(tile);
				BufferedImage i = tileImages.get(tile);
				if (storeLoaded && loadingImage.equals(i)) {
					synchronized (tileImages) {
						tileImages.put(tile, unavailableImage);
					}
					mapView.onMapTileReceived(tile);
				}
				if (unanswered) {
					finishRequest(null);
				}
			}
		}, 3500);
		// Layer 3 goes to the local loader queue and other layers to the connector; both answer
		// through the same callback.
		if (layer == 3) {
			requestTileLocal(tile, callback);
		} else {
			client.sendRequest(new PTTMapRequest(tile, null), callback);
		}
		// Only an existing placeholder entry is turned into loadingImage. A tile with no entry
		// stays absent, and getTile reports it as loading through activeRequests instead.
		if (isPlaceholderImage(tileImages.get(tile))) {
			synchronized (tileImages) {
				tileImages.put(tile, loadingImage);
			}
		}
	}

	/**
	 * Sends a request for the tile
	 * 
	 * @param tile
	 *            The tile to request
	 */
	private void requestTile(final Tile tile) {
		// The callback stores the decoded image, unavailableImage when the response has no data,
		// or errorImage on failure, then tells the view and frees the request slot.
		sendTileRequest(tile, new PTTResponseCallback() {

			@Override
			public void onResponseReceived(PTTPacket response) {
				PTTMapResponse cmd = (PTTMapResponse) response;
				try {
					BufferedImage i;
					if (cmd.getData() == null) {
						log.warn("Map tile not found!");
						synchronized (tileImages) {
							tileImages.put(tile, unavailableImage);
						}
					} else {
						// cacheTileImage may itself return a placeholder; it is stored like an
						// image, and a later view change retries the tile.
						i = cacheTileImage(tile, cmd.getData());
						synchronized (tileImages) {
							tileImages.put(tile, i);
						}
					}
					mapView.onMapTileReceived(tile);
					finishRequest(tile);
				} finally {
					if (cmd.getData() != null) {
						try {
							cmd.getData().close();
						} catch (IOException ioe) {
						}
					}
				}
			}

			@Override
			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				log.warn("Request map tile failed: " + errorMessage);
				synchronized (tileImages) {
					tileImages.put(tile, errorImage);
				}
				mapView.onMapTileReceived(tile);
				finishRequest(tile);
			}

		});
	}

	// **************************** Local Map ***********************

	public void requestTileLocal(Tile tile, PTTResponseCallback callback) {
		// All queue changes happen under the jobCallbacks monitor, and each notify wakes one
		// waiting loader for a pushed or moved tile.
		synchronized (jobCallbacks) {
			// cancel and empty if stack is filled too much
			while (jobQueue.size() > maxQueuedJobs) {
				// Index 0 is the bottom of the stack, so the oldest jobs are dropped and their
				// callbacks get ERROR_CODE_CANT_SEND_REQUEST.
				Tile t = jobQueue.remove(0);
				for (PTTResponseCallback cb : jobCallbacks.remove(t)) {
					cb.onRequestFailed(0, PTTResponseCallback.ERROR_CODE_CANT_SEND_REQUEST, "too many jobs");
				}
			}
			// A tile that is already queued gets the extra callback instead of a second job.
			if (jobCallbacks.containsKey(tile)) {
				jobCallbacks.get(tile).add(callback);
				// move last-requested tile to top
				if (jobQueue.indexOf(tile) < jobQueue.size() - 1) {
					jobQueue.removeElement(tile);
					jobQueue.push(tile);
					jobCallbacks.notify();
				}
				return;
			}
			// A new job is created only if no loader is fetching this tile yet.
			if (!inFlightCallbacks.containsKey(tile)) {
				jobCallbacks.put(tile, new LinkedList<PTTResponseCallback>());
				jobCallbacks.get(tile).add(callback);
				jobQueue.push(tile);
				jobCallbacks.notify();
				return;
			}
		}
		// already getting job, just add callback
		synchronized (inFlightCallbacks) {
			// The in-flight list is looked up after jobCallbacks is released, so this thread never
			// holds both locks. If the loader delivered in the meantime and the entry is gone, the
			// recursive call below queues the tile as a new job.
			LinkedList<PTTResponseCallback> inFlight = inFlightCallbacks.get(tile);
			if (inFlight != null) {
				inFlight.add(callback);
				return;
			}
		}
		requestTileLocal(tile, callback);
	}

	/**
	 * Starts four daemon loaders that take jobs from the top of the stack, so the most recently
	 * requested tile is fetched first.
	 */
	private void startLoaderThreads() {
		loaderThreads = new Thread[loaderCount];
		for (int i = 0; i < loaderCount; i++) {
			final int threadIndex = i;
			loaderThreads[i] = new Thread("PTTClient MapLoader thread: " + i) {
				@Override
				public void run() {
					while (true) {
						Tile tile = takeJob();
						// takeJob returns null only after an interrupt, which ends the loader
						// thread.
						if (tile == null) {
							return;
						}
						// A failed fetch leaves data null; deliverTileData then sends a code-2
						// response built with a null stream.
						byte[] data = null;
						try {
							data = requestTileRemote(tile);
						} catch (IOException e) {
							log.warn("error fetching maptile: ", e);
						}
						try {
							deliverTileData(tile, data);
						} catch (Throwable t) {
							log.warn("error finishing job: ", t);
						}
					}
				}

				private Tile takeJob() {
					synchronized (jobCallbacks) {
						while (jobQueue.size() == 0) {
							try {
								log.debug("map supplier thread " + threadIndex + " waiting");
								jobCallbacks.wait();
								// retard starttime of threads
								Thread.sleep(threadIndex * 20);
							} catch (InterruptedException e) {
								log.debug("jobQueue shutdown");
								return null;
							}
						}
						// begin job
						Tile tile = jobQueue.pop();
						// get the registered callbacks
						synchronized (inFlightCallbacks) {
							// The callbacks move to inFlightCallbacks before the lock is released,
							// so requestTileLocal attaches later callers to the running fetch
							// instead of queueing a duplicate.
							inFlightCallbacks.put(tile, jobCallbacks.remove(tile));
						}
						return tile;
					}
				}
			};
			loaderThreads[i].setDaemon(true);
			loaderThreads[i].start();
		}
	}

	/**
	 * Fetches the tile URL with a single GET and returns the body bytes, or null when the tile has
	 * no URL or any IOException occurs.
	 */
	public byte[] requestTileRemote(Tile tile) throws IOException {
		byte[] ret = null;
		String url = tile.getUrl();
		if (url == null) {
			return null;
		}
		URL server = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			server = new URL(url);
			// Sets the JVM-wide http.agent system property, which is seen by every HTTP connection
			// opened later in the process.
			System.setProperty("http.agent",
					"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			connection = (HttpURLConnection) server.openConnection();
			// setFollowRedirects is static and changes the default for every HttpURLConnection
			// created afterwards.
			HttpURLConnection.setFollowRedirects(false);
			// Waits are capped at 500 ms to connect and 2500 ms for each read.
			connection.setConnectTimeout(500);
			connection.setReadTimeout(2500);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
			connection.connect();
			in = connection.getInputStream();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			IOUtils.copyNclose(in, bao);
			ret = bao.toByteArray();
		} catch (IOException e) {
			log.warn("IOException on maptile request: " + url, e);
		}
		return ret;
	}

	/**
	 * A response with code 1 carries the bytes, and a response with code 2 carries none.
	 */
	private void deliverTileData(Tile tile, byte[] data) {
		PTTMapResponse response;
		if (data != null) {
			response = new PTTMapResponse(1, tile.tileX, tile.tileY, tile.zoom, new ByteArrayInputStream(data));
		} else {
			response = new PTTMapResponse(2, tile.tileX, tile.tileY, tile.zoom, null);
		}
		// get all registered callbacks for the tile
		try { // fix java.util.ConcurrentModificationException
			LinkedList<PTTResponseCallback> list;
			synchronized (inFlightCallbacks) {
				list = inFlightCallbacks.remove(tile);
			}
			// Each callback gets a fresh ByteArrayInputStream over the same bytes, because
			// onResponseReceived closes the stream it reads; with null data, all callbacks share
			// the code-2 response.
			for (PTTResponseCallback cb : list) {
				if (data != null) {
					response = new PTTMapResponse(1, tile.tileX, tile.tileY, tile.zoom, new ByteArrayInputStream(data));
				}
				cb.onResponseReceived(response);
			}
		} catch (ConcurrentModificationException e) {
			log.debug("Concurrent modification for received tile: ", e);
		}
	}

	// Image format utils
	/**
	 * Save the tile image in the store so it can be loaded from there again when the supplier is created the next
	 * time.
	 */
	private BufferedImage cacheTileImage(Tile tile, InputStream stream) {
		// A missing or empty stream gives unavailableImage and a failing available() gives
		// errorImage; neither case writes to the store.
		try {
			if (stream == null || stream.available() < 1) {
				log.debug("no map tile image provided to store");
				return unavailableImage;
			}
		} catch (IOException e) {
			log.debug("exception when trying to evaluate map tile image input stream", e);
			return errorImage;
		}
		BufferedImage image;
		// Stored tiles are evicted in sortedListAll(true) order, from both memory and the store,
		// until there is room for one more or no stored tile is left.
		if (tileImages.size() >= cacheSize) {
			Vector<StoredObject> storedTiles = store.sortedListAll(true);
			while (tileImages.size() >= cacheSize && !storedTiles.isEmpty()) {
				StoredObject o = storedTiles.elementAt(0);
				Tile address = readTile(o);
				synchronized (tileImages) {
					tileImages.remove(address);
				}
				storedTiles.removeElementAt(0);
				try {
					o.deleteObject();
				} catch (IOException e) {
					log.warn("can't delete cached map tile", e);
				}
			}
		}
		StoredObject o = null;
		try {
			image = ImageIO.read(stream);
			// Bytes that ImageIO can't decode give unavailableImage and create no stored object.
			if (image == null) {
				return unavailableImage;
			}
			o = store.newObject();
			// isVersionCurrent checks this parameter when the next instance loads the store.
			o.setTextValue("version", protocolVersion.getVersionString());
			storeTileMetadata(o, tile);
			// The image is re-encoded as PNG into part 0, the part that loadStoredTiles reads
			// back.
			OutputStream out = o.addPart(0);
			ImageIO.write(image, "png", out);
			o.saveObject();
			return image;
		} catch (IOException e) {
			log.warn("map supplier", e);
			// A partly written object is deleted so it is not loaded later.
			if (o != null) {
				try {
					o.deleteObject();
				} catch (IOException e1) {
					log.warn("map supplier", e1);
				}
			}
		}
		return errorImage;
	}

	/**
	 * readTile uses addrLong and layer to rebuild the Tile.
	 */
	private void storeTileMetadata(StoredObject o, Tile tile) {
		o.setLongValue("addrLong", tile.addressLong);
		o.setIntValue("layer", tile.layer);
		o.setDateValue("date", new Date());
	}

	/**
	 * Missing parameters default to address 0 and layer 4.
	 */
	private Tile readTile(StoredObject o) {
		return new Tile(o.getLongValue("addrLong", 0), o.getIntValue("layer", 4));
	}

	/**
	 * Make place for the next pending tile after a request has finished
	 */
	private void finishRequest(Tile tile) {
		// Called with the finished tile, or with null from the timeout, connect and store-load
		// paths, where no slot is freed here. Each call starts at most one pending tile.
		if (!storeLoaded) {
			return;
		}
		if (tile != null) {
			synchronized (activeRequests) {
				activeRequests.removeElement(tile);
			}
		}
		Tile tileToRequest = null;
		synchronized (pendingRequests) {
			// The head of the list holds the tiles of the most recent view.
			if (pendingRequests.size() > 0) {
				tileToRequest = pendingRequests.elementAt(0);
				pendingRequests.removeElementAt(0);
			}
		}
		if (tileToRequest != null) {
			requestTile(tileToRequest);
		}
	}

	@Override
	public void clearCache() {
		synchronized (tileImages) {
			tileImages.clear();
		}
		store.deleteAll();
	}
}
