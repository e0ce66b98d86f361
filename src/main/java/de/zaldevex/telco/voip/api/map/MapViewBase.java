/*
 * Keeps a grid of map tiles around a center given in fractional tile coordinates, with the grid a
 * little larger than the visible area, and draws those tiles. The navigation methods (moveTo,
 * moveXY, zoom) only change the zoom and center and clear tilesInitialized. initTiles then
 * rebuilds the grid lazily on the next size change, coordinate query, visibility check or paint.
 * Whenever the grid's top-left tile changes, the tiles are handed to the MapSupplier, center tile
 * first. Painting takes each image from a cache or from the subclass's createImage, and shared
 * state is guarded by synchronizing on lock, which also wakes threads blocked in
 * waitUntilTilesAvailable.
 */
package de.zaldevex.telco.voip.api.map;

import com.elvirix.obfuscated.QuadKeys;

import de.zaldevex.telco.util.geo.Tile;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MapViewBase {
	private final static Log log = LogFactory.getLog(MapViewBase.class);

	/**
	 * pixel offset of the top left tile relative to the visible area
	 */
	private int offsetX;
	private int offsetY;
	private MapSupplier mapSupplier;
	
	/**
	 * Map center in tile units at the current zoom: initTiles takes the integer part as the center
	 * tile and derives the pixel offsets from the fraction.
	 */
	private double centerX;
	private double centerY;
	
	private int height;
	private int width;
	private int zoom;
	private Tile[][] tiles = null;
	
	/**
	 * Copied into every Tile that initTiles builds; changing it through setLayer also drops the
	 * cached images.
	 */
	private int layer = 4;
	
    //cache of the created tile images
    private final Hashtable<Tile, BufferedImage> tileImageCache = new Hashtable<Tile, BufferedImage>();
    
    private String lock = "not empty!";

    
    public MapViewBase() {
	}
    
    public MapViewBase(int layer) {
		super();
		setLayer(layer);
	}

    
	/**
	 * Must return a BufferedImage or null, because paintTile casts the result; null makes
	 * paintTile request the tile from the supplier instead.
	 */
	public abstract Object createImage(Tile tx);
	public abstract void drawImage(Object g, Object image, int offsetX, int offsetY);

    
	
	private int tileColumns = 3;
	private int tileRows = 3;
	private boolean tilesInitialized = false;
	
	public BufferedImage getTileImage(Tile tile) {
		return tileImageCache.get(tile);
	}

	
	public void setLayer(int layer) {
		this.layer = layer;
		synchronized (lock) {
			// Only the top-left tile is checked, since every tile in the grid is given the same
			// layer.
			if (tiles != null && tiles[0][0].layer != layer) {
				for (int i=0; i < tileColumns; i++) {
					for (int j=0; j < tileRows; j++) {
						tiles[i][j].layer = layer;
					}
				}
			}
		}
		// Cached images belong to the old layer, so they are discarded even when no grid exists
		// yet.
		clearImageCache();
	}

	
	public int getLayer() {
		return layer;
	}
	
	
	public void setMapSupplier(MapSupplier quadSupplier) {
		this.mapSupplier = quadSupplier;
	}


	
	private void initTiles() {
		if (tilesInitialized) return;
		log.debug("initTiles");
		long startTime = System.currentTimeMillis();
		
		synchronized (lock) {
			// One tile per 256 pixels plus at least four spare: a width of 800 gives 4 + 3 = 7
			// columns, and a width of 100 gives 4 + 1 = 5.
			tileColumns  = 4 + Math.max(width / 256, 1);
			tileRows = 4 + Math.max(height / 256, 1);
			
			//tiles has to be an odd number in each direction
			if (tileColumns % 2 == 0) tileColumns += 1;
			if (tileRows % 2 == 0) tileRows += 1;
			
			if (tiles == null || tiles.length != tileColumns || tiles[0].length != tileRows)
				tiles = new Tile[tileColumns][tileRows];
		
			
			// Steps back half the counts from the center tile, so with 7 columns the grid starts 3
			// tiles to the left and the center tile lands in the middle column.
			Tile tile = new Tile((int)centerX, (int)centerY, zoom, layer);
			tile = tile.getRelativeTile(-tileColumns/2, -tileRows/2);
			// Neighbours and the supplier request are recomputed only when the top-left tile
			// changes; a pan within the same tile updates only the offsets below.
			if (tiles[0][0] == null || !tiles[0][0].equals(tile)) {
				tiles[0][0] = tile;
				
				for (int i=1; i < tileColumns; i++) {
					tiles[i][0] = tiles[i-1][0].getNextXTile();
				}
				for (int i=0; i < tileColumns; i++) {
					for (int j=1; j < tileRows; j++) {
						tiles[i][j] = tiles[i][j-1].getNextYTile();
					}
				}
				
				// Rings are walked from the outside in, and each tile is inserted at index 0, so
				// the innermost ring comes out first; on a 7x7 grid, tiles[3][3] heads the list.
				Vector<Tile> requestedTiles= new Vector<Tile>();
				//go through the tile squares in a spiral, inserting at the front so the center tiles are requested first
				for(int i = 0; i <= Math.min(tileColumns, tileRows) / 2; i++) {
					//top row
					requestedTiles.insertElementAt(tiles[i][i], 0);
					for(int j = i + 1; j < tileColumns - i; j++) {
						requestedTiles.insertElementAt(tiles[j][i], 0);
					}
					//right colum
					for(int j = i + 1; j < tileRows - i; j++) {
						requestedTiles.insertElementAt(tiles[tileColumns - 1 - i][j], 0);
					}
					//bottom row
					if ((tileRows - 1 - i) > i) {
						for(int j = i + 1; j < tileColumns - i; j++) {
							requestedTiles.insertElementAt(tiles[tileColumns - 1 - j][tileRows - 1 - i], 0);
						}
					}
					//left column
					if (i < (tileColumns - 1 - i)) {
						for(int j = i + 1; j < tileRows - i - 1; j++) {
							requestedTiles.insertElementAt(tiles[i][tileRows - 1 - j], 0);
						}
					}
				}
				
				if (mapSupplier != null) {
					mapSupplier.onMapViewChanged(requestedTiles);
				}
			}
			
			// Starts from the center's pixel inside its tile, then adds half the grid's overhang:
			// 7 columns span 1792 pixels, so an 800-pixel view adds (1792 - 800) / 2 = 496.
			offsetX = QuadKeys.fraction256X(centerX);
			offsetY = QuadKeys.fraction256Y(centerY);
			//compensate for the tile grid being larger than the visible area
			offsetX += (tileColumns * 256- getWidth()) / 2;
			offsetY += (tileRows * 256- getHeight()) / 2;
									
			offsetX -= 128;
			offsetY -= 128;

			
			for (int i=0; i < tileColumns; i++) {
				for (int j=0; j < tileRows; j++) {
					// The top-left tile sits at -offsetX, and each further column sits 256 pixels
					// to the right; getGeoCoords and getGuiCoords invert this layout.
					tiles[i][j].guiX = -offsetX + i * 256;
					tiles[i][j].guiY = -offsetY + j * 256;
				}
			}
			
			// Wakes threads blocked in waitUntilTilesAvailable; tiles stays non-null from here on.
			lock.notifyAll();
		}
		
		// moveTo, moveXY, zoom and setSize clear this flag, so the next initTiles call rebuilds
		// the grid.
		tilesInitialized = true;
		log.debug("initTiles took " + (System.currentTimeMillis() - startTime) + "ms");
	}
	
	/**
	 * Returns once the first initTiles call has allocated tiles; later rebuilds do not block it.
	 */
	public void waitUntilTilesAvailable() throws InterruptedException {
		while (true) 
			synchronized (lock) {
				if (tiles == null) {
					//wait until initTiles has been called
					lock.wait();
				}
				else break;
			}
	}
	
	
	public void moveTo(int zoom, double lon, double lat) {
		this.zoom = zoom;
		centerX = QuadKeys.lonToTileXFraction(lon, zoom);
		centerY = QuadKeys.latToTileYFraction(lat, zoom);

		tilesInitialized = false;
	}
	
	public void moveXY(int x, int y) {
		synchronized (lock) {
			// Dragging the content right by x pixels moves the center left by x/256 tiles; for
			// example, x = 128 subtracts half a tile.
			centerX -= x * 1.0 / 256;
			centerY -= y * 1.0 / 256;
		}
		
		tilesInitialized = false;
	}
	
	public boolean zoomIn() {
		return zoom(+1);
	}
	
	public boolean zoomOut() {
		return zoom(-1);
	}
	
	
	/**
	 * Keeps the point at (x, y) fixed on screen by moving it to the view center, zooming, then
	 * moving it back; with width 800 and x = 600, the first move adds 200/256 of a tile to
	 * centerX.
	 */
	public boolean zoom(int level, int x, int y) {
		//move center to position of zoom before zooming 
		int centerXOffset = getWidth() / 2; 
		int centerYOffset = getHeight() / 2; 
		moveXY(centerXOffset - x, centerYOffset - y);

		boolean zoomResult = zoom(level);
		
		moveXY(x - centerXOffset, y - centerYOffset);
		
		return zoomResult;
	}
	
	public boolean zoom(int level) {
		//limit zoom to possible levels
		int possibleZoom = Math.max(Math.min(level, 18 - zoom), 1 - zoom);
		
		if (possibleZoom == 0)
			return false;
		
		synchronized (lock) {
			// Wraps the center into the world's tile range, then doubles it per level gained, so x
			// = 10.5 becomes 21.0 one level deeper.
			centerX %= QuadKeys.tilesPerAxis(zoom);
			centerY %= QuadKeys.tilesPerAxis(zoom);
			
			zoom += possibleZoom;
			centerX *= Math.pow(2, possibleZoom);
			centerY *= Math.pow(2, possibleZoom);
		}
		tilesInitialized = false;
		
		return true;
	}
	
	public int getZoom() {
		return zoom;
	}
	
	public double getLon() {
		return QuadKeys.tileXToLon(centerX, zoom);
	}
	
	public double getLat() {
		return QuadKeys.tileYToLat(centerY, zoom);
	}
	
	
	
	
	/**
	 * Adds (guiX + offsetX) / 256 to the top-left tile's index, which gives a fractional tile
	 * position that is then converted to longitude and latitude.
	 */
	public double[] getGeoCoords(int guiX, int guiY) {
		initTiles();
		
		synchronized (lock) {
			double tmpX = tiles[0][0].tileX + (guiX + offsetX) * 1.0 / 256;
			double tmpY = tiles[0][0].tileY + (guiY + offsetY) * 1.0 / 256;
			return new double[] { QuadKeys.tileXToLon(tmpX, zoom), QuadKeys.tileYToLat(tmpY, zoom)};
		}
	}
	
	public double[] getTilesCoords(int guiX, int guiY) {
		initTiles();
		
		synchronized (lock) {
			return new double[] { tiles[0][0].tileX + (guiX + offsetX) * 1.0 / 256, tiles[0][0].tileY + (guiY + offsetY) * 1.0 / 256 };
		}
	}

	/**
	 * Returns {0, 0} before any grid exists; otherwise the result is whole tiles from the top-left
	 * times 256, minus the offset, plus the pixel inside the tile.
	 */
	public int[] getGuiCoords(double lon, double lat) {
		
		if (tiles == null)
			return new int[] { 0, 0 };
		
		synchronized (lock) {
			Tile tmpTx = new Tile(lon, lat, zoom, layer);
			int lonOffset = QuadKeys.lonSubTileByte(lon, zoom);
			int latOffset = QuadKeys.latSubTileByte(lat, zoom);
			
			return new int[] { (tmpTx.tileX - tiles[0][0].tileX) * 256 - offsetX + lonOffset,
							(tmpTx.tileY - tiles[0][0].tileY) * 256 - offsetY + latOffset };
		}
	}
	
	/**
	 * Placeholder images count as missing, so createImage is tried again on each paint; a null
	 * result requests only this tile and draws nothing.
	 */
	public void paintTile(Graphics g, Tile tx) {
        BufferedImage tileImage = getTileImage(tx);
        if (tileImage == null || PTTMapSupplier.isPlaceholderImage(tileImage)) {
			//create the image if it is not cached yet or only a placeholder
			tileImage = (BufferedImage) createImage(tx);
			
			if (tileImage == null) {
				log.warn("tile image is null in paintTile");
				if (mapSupplier !=null) {
					//request the tile
					Vector<Tile> requestedTiles= new Vector<Tile>();
					requestedTiles.add(tx);
					mapSupplier.onMapViewChanged(requestedTiles);
				}
				return;
			}

			tileImageCache.put(tx, tileImage);
		}
		
		drawImage(g, tileImage, tx.guiX, tx.guiY);
	}
	
	
	/**
	 * Draws nothing until an earlier call has created the grid; after that, it rebuilds a stale
	 * grid and paints every tile that overlaps the view.
	 */
	public void paintMap(Object g) {
		if (tiles == null) return;
		initTiles();
		
		synchronized (lock) {
			for (int i=0; i < tileColumns; i++) {
				for (int j = 0; j < tileRows; j++) {
					Tile tx = tiles[i][j];
					// A guiX of -256 puts the tile's right edge at pixel 0, so such a tile is
					// skipped as wholly outside the view.
					if (tx.guiX <= -256 || tx.guiX >= getWidth() || tx.guiY <= -256 || tx.guiY >= getHeight())
						continue;
					paintTile((Graphics) g, tx);
				}
			}
		}
	}

	public Tile getTopLeft() {
		if (tiles==null) return null;
		
		synchronized (lock) {
			return tiles[0][0];
		}
	}
	
	public Tile getBottomRight() {
		if (tiles==null) return null;
		
		synchronized (lock) {
			return tiles[tileColumns - 1][tileRows - 1];
		}
	}

	/**
	 * These bounds cover the whole grid, including the margin tiles, and each getter returns 0
	 * before the grid exists.
	 */
	public double getWest() {
		if (tiles==null) return 0;
		
		synchronized (lock) {
			return tiles[0][0].west;
		}
	}
	
	public double getNorth() {
		if (tiles==null) return 0;
		
		synchronized (lock) {
			return tiles[0][0].north;
		}
	}
	
	public double getEast() {
		if (tiles==null) return 0;
		
		synchronized (lock) {
			return tiles[tileColumns - 1][tileRows - 1].east;
		}
	}

	public double getSouth() {
		if (tiles==null) return 0;
		
		synchronized (lock) {
			return tiles[tileColumns - 1][tileRows - 1].south;
		}
	}
	
	public void clearImageCache() {
		synchronized (lock) {
			tileImageCache.clear();
		}
	}
	
	/**
	 * Compares against the full grid, including off-screen margin tiles, and rejects any tile at a
	 * different zoom.
	 */
	public boolean isTileVisible(Tile tile) {
		if (tile == null || tile.zoom != zoom) return false;
		
		
		initTiles();
		synchronized (lock) {
			Tile topLeft = tiles[0][0];
			Tile bottomRight = tiles[tileColumns - 1][tileRows - 1];
			return tile.tileX >= topLeft.tileX && tile.tileX <= bottomRight.tileX
					&& tile.tileY >= topLeft.tileY && tile.tileY <= bottomRight.tileY;
		}
	}
	
	


	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}


	/**
	 * A zoom still at 0 is set to 6, and the grid is rebuilt only when both dimensions are
	 * positive.
	 */
	public void setSize(int width, int height) {
		if (zoom == 0) {
			//default zoom level if none has been set yet
			zoom = 6;
		}
		this.width = width;
		this.height = height;

		if (width > 0 && height > 0) {
			tilesInitialized = false;
			initTiles();
		}
	}
}
