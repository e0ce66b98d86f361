package com.elvirix.awesome.android.gui.map;

import android.util.Log;

import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map tab: the server's map tiles (PTTMapTileProvider), the own position, and a marker for each
 * member of the current group (and each contact, if so set) whose position the server reported.
 * It follows the user chosen in the user list, else the own position while
 * "user.ptt.gui.geoMapPanel.center" is set.
 */
public class MapActivity extends PTTServiceActivity {

	private final String TAG = getClass().getSimpleName();

	private MapView mapView = null;
	private MyLocationNewOverlay myLocationOverlay = null;
	private final List<Marker> markers = new ArrayList<Marker>();
	private ClientListController clientlistController = null;

	/**
	 * Positions come with the user change notifications, so the markers are redrawn on each one.
	 */
	private final ClientListListener clientlistListener = new ClientListListener() {
		public void onClientAdded(Vector clients) {
			updateMarkers();
		}

		public void onClientChanged(Vector clients) {
			updateMarkers();
		}

		public void onClientRemoved(Vector usernames) {
			updateMarkers();
		}
	};

	@Override
	public void onCreateNoService() {
		Configuration.getInstance().setUserAgentValue(getPackageName());
		ITileSource tileSource = new PTTMapTileSource("PTTMapSupplier", 0, 18, 256, ".png");
		MapTileProviderArray tileProvider = new MapTileProviderArray(tileSource, new SimpleRegisterReceiver(this),
				new MapTileModuleProviderBase[] { new PTTMapTileProvider(tileSource, null) });
		mapView = new MapView(this, tileProvider);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(14.0);

		myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mapView);
		mapView.getOverlays().add(myLocationOverlay);
		setContentView(mapView);
	}

	@Override
	public void onCreateService() {
		clientlistController = getService().getClientListController();
		if (clientlistController != null) {
			clientlistController.addListener(clientlistListener);
		}
		updateMarkers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		myLocationOverlay.enableMyLocation();
		updateMarkers();
	}

	@Override
	protected void onPause() {
		myLocationOverlay.disableMyLocation();
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (clientlistController != null) {
			clientlistController.removeListener(clientlistListener);
		}
		mapView.onDetach();
		super.onDestroy();
	}

	/**
	 * Redraws the markers of the users with a known position and centres the map, on the UI
	 * thread.
	 */
	private void updateMarkers() {
		runOnUiThread(new Runnable() {
			public void run() {
				PTTService service = getService();
				if (service == null || service.getClient() == null || clientlistController == null) {
					return;
				}
				mapView.getOverlays().removeAll(markers);
				markers.clear();

				boolean withContacts = service.getClient().getBoolProperty("user.ptt.gui.geoMapPanel.ShowContacts", false);
				int myUserId = service.getClient().getUserId();
				int followId = service.getUserIdToFollow();
				GeoPoint followed = null;
				for (ClientData cd : clientlistController.getAllClients(service.getClient().getGroupId(), withContacts)) {
					if (cd == null || cd.getUserId() == myUserId || !cd.hasPosition()) {
						continue;
					}
					GeoPoint point = new GeoPoint(cd.getLatitude(), cd.getLongitude());
					Marker marker = new Marker(mapView);
					marker.setPosition(point);
					marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
					marker.setTitle(cd.getAlias());
					markers.add(marker);
					if (cd.getUserId() == followId) {
						followed = point;
					}
				}
				mapView.getOverlays().addAll(markers);

				if (followed != null) {
					myLocationOverlay.disableFollowLocation();
					mapView.getController().animateTo(followed);
				} else if (PTTService.centerPosition) {
					myLocationOverlay.enableFollowLocation();
				}
				Log.d(TAG, markers.size() + " users on the map");
				mapView.invalidate();
			}
		});
	}
}
