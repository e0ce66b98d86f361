package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.geo.Tile;

import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Supplies the tile images of a map view: tiles are asked for as the view changes, and each one
 * that arrives is handed to the view.
 */
public interface MapSupplier {
	public void setMapView(MapView view);

	public BufferedImage getTile(Tile tile);

	public void onMapViewChanged(Vector tiles);

	public void clearCache();
}
