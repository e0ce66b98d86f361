package com.elvirix.awesome.android.gui.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.NullAudioFactory;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;

/** The map tab against the stand-in server, with a second group member ("Test Two") who reports a position. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private AppTestSupport app;
    private J2SEClient other;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = new InMemoryClient();
        other.setAudioFactory(new NullAudioFactory(), true);
        other.setSubscription(2); // the group's positions
        app.connect(other, "test2");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void mapShowsTheServersTilesAndTheMembersAndTheOwnPositionIsReported() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        tabs.switchTab(1);
        app.idle();
        MapActivity map = (MapActivity) tabs.getLocalActivityManager().getCurrentActivity();
        MapView view = (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);

        other.sendPacket(new PTTPositionUpdate(false, 1, 13.4, 52.5));
        app.await("the member's marker", () -> {
            for (Overlay o : view.getOverlays()) {
                if (o instanceof Marker && "Test Two".equals(((Marker) o).getTitle())) {
                    return true;
                }
            }
            return false;
        });
        // drawing asks the tile module, which fetches the tiles from the server
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        app.await("a tile from the server", () -> view.getTileProvider().getTileCache().getSize() > 0);

        LocationManager locations = (LocationManager) app.app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the app's locate and send intervals
        app.await("the own position at the other", () -> {
            ClientData me = other.getClientListController().getClientData(app.service().getClient().getUserId());
            return me != null && me.hasPosition();
        });
        ClientData me = other.getClientListController().getClientData(app.service().getClient().getUserId());
        assertEquals(48.1, me.getLatitude(), 1e-6);
        assertEquals(11.5, me.getLongitude(), 1e-6);
    }
}
