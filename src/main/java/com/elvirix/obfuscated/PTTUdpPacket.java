package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the UDP packets. The wire layout is code, then clientId, then the subclass data, so
 * serialize and deserialize must keep this order.
 */
public abstract class PTTUdpPacket {

    private static final Log log = LogFactory.getLog(PTTUdpPacket.class);

    /**
     * Shared by all packets and set once in the static block below.
     */
    private static XmlSerializer xmlAttributesWriter = null;
    private int clientId;

    static {
        try {
            // optional writer implementation, looked up by name
            xmlAttributesWriter = (XmlSerializer) Class.forName("com.elvirix.obfuscated.xd").newInstance();
        } catch (Exception exc) {
            // If the named class cannot be loaded or created, the plain XmlSerializer is used
            // instead, so this field is never null after class init.
            xmlAttributesWriter = new XmlSerializer();
        }
    }

    protected PTTUdpPacket(int clientId) {
        this.clientId = clientId;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Maps a wire code to a packet. The codes here must match each subclass's getCode(), and an
     * unknown code gives null.
     */
    public static PTTUdpPacket create(int packetId, int clientId) {
        switch (packetId) {
            case 1:
                return new PTTCallPacket(clientId);
            case 2:
                return new PTTAckPacket(clientId);
            default:
                return null;
        }
    }

    public byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ProtoWriter.writeSInt32(baos, getCode());
            ProtoWriter.writeSInt32(baos, clientId);
            writeData(baos);
            return baos.toByteArray();
        } catch (IOException iox) {
            throw new RuntimeException(iox.getMessage());
        }
    }

    /**
     * Reads only the first count bytes of buffer. An unknown code returns null without reading
     * further. IOExceptions are rethrown unchecked, keeping only the message.
     */
    public static PTTUdpPacket deserialize(byte[] buffer, int count) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, count);
        try {
            // Java evaluates arguments left to right, so the code is read before the clientId,
            // matching serialize.
            PTTUdpPacket packet = create(WireFormat.readSignedInt(bais), WireFormat.readSignedInt(bais));
            if (packet == null) {
                return null;
            }

            packet.readData(bais);
            return packet;

        } catch (IOException iox) {
            throw new RuntimeException(iox.getMessage());
        }
    }

    public void writeXml(XmlWriter writer) throws IOException {
        writer.writeStartElement("PTTUdpPacket");
        writer.writeAttribute("cmd", "" + getCode());
        writer.writeAttribute("class", TextUtils.simpleName(this.getClass()));
        writer.writeObject(xmlAttributesWriter, this);
        writer.writeEndElement();
    }

    /**
     * Return String containing the XML serialized Packet
     *
     * @return string
     */
    @Override
    public String toString() {
        // On IOException this logs and still returns whatever text was written before the failure.
        String str = null;
        StringBufferWriter sbw = new StringBufferWriter();
        XmlWriter xw = null;
        try {
            xw = new XmlWriter(sbw);
            writeXml(xw);
            xw.close();
        } catch (IOException iox) {
            log.error("IOException on XML String operations. OOM? ", iox);
        }
        str = sbw.toString();
        return str;
    }

    public abstract int getCode();

    public abstract void readData(InputStream is) throws IOException;

    public abstract void writeData(OutputStream os) throws IOException;
}
