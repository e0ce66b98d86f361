package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.geo.Tile;

/**
 * A view that shows map tiles and is told when one has arrived.
 */
public interface MapView {
	public void onMapTileReceived(Tile tile);
}
