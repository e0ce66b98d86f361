// Stands in for the PTT server, which is not in the tree: positions, kept and passed on to the
// clients that subscribed to them, and map tiles, answered with a plain generated image.
package pttserver;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Positions (35) and map tiles (70). */
class Locations {

    /** the positions kept per user */
    static final int TRACK_SIZE = 1000;

    private final PTTServer server;

    Locations(PTTServer server) {
        this.server = server;
    }

    void handle(Connection c, PTTPacket p) throws IOException {
        if (p instanceof PTTMapRequest) {
            PTTMapRequest r = (PTTMapRequest) p;
            c.reply(p, new PTTMapResponse(PTTMapResponse.CODE_OKAY, r.getX(), r.getY(), r.getZoom(),
                    new ByteArrayInputStream(tile(r.getLayer(), r.getX(), r.getY(), r.getZoom()))));
            return;
        }
        PTTPositionUpdate u = (PTTPositionUpdate) p;
        PositionDescriptor position = u.getPosition();
        if (position == null) {
            return;
        }
        position = new PositionDescriptor(position);
        if (!position.hasFlag(PositionDescriptor.FLAG_TIMESTAMP)) {
            position.setTimestamp(u.getTimestamp() > 0 ? u.getTimestamp() : System.currentTimeMillis());
        }
        ServerData.User user = c.user;
        user.position = position;
        user.track.add(position);
        if (user.track.size() > TRACK_SIZE) {
            user.track.remove(0);
        }
        if (u.needsResponse()) {
            c.reply(p, new PTTPositionUpdateResponse(0, position));
        }
        if (u.onlyForOwnUse()) {
            return;
        }
        PTTUserChanged changed = new PTTUserChanged();
        changed.setClientDescriptor(server.data.descriptor(user, true));
        changed.setPositionDescriptor(position);
        for (Connection o : server.loggedIn()) {
            boolean group = (o.subscriptions & PTTChangeNotificationSubscription.SUBSCRIBE_GROUP_POSITION) != 0
                    && user.groupId != 0 && o.user.groupId == user.groupId;
            boolean buddy = (o.subscriptions & PTTChangeNotificationSubscription.SUBSCRIBE_BUDDY_POSITION) != 0
                    && o.buddies.contains(user.id);
            if (o != c && (group || buddy)) {
                o.send(changed);
            }
        }
    }

    /** A 256 pixel PNG tile: a ground colour made from the tile's place, with its border drawn. */
    static byte[] tile(int layer, int x, int y, int zoom) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200 + (x * 7 + layer * 13) % 40, 210 + (y * 11) % 40, 190 + (zoom * 5) % 40));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, 255, 255);
        for (int i = 64; i < 256; i += 64) {
            g.drawLine(i, 0, i, 255);
            g.drawLine(0, i, 255, i);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
