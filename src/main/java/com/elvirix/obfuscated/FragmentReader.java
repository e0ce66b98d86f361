package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Converts <code>PTTPacket</code> streams into <code>PacketFragment</code>
 * streams with attached data.
 */
public abstract class FragmentReader {

    /** Packet that is currently parsed */
    private PTTPacket currentPacket;

    /** Last read/used Packet id */
    private int currentId;

    /** The current packet payload */
    private InputStream payloadStream;

    /** the next available byte of the payload */
    private int nextByte;

    /** indicates next fragment is the first */
    private boolean firstFragment;

    /** queued packets */
    private Vector packetQueue;

    /** fragment data buffer */
    private byte[] buffer;

    /**
     * Creates a new FragmentReader
     */
    public FragmentReader() {
        this.currentPacket = null;
        this.payloadStream = null;
        // -1 means no id. For nextByte, -1 means the payload is exhausted.
        this.currentId = -1;
        this.nextByte = -1;
        this.firstFragment = false;
        this.packetQueue = new Vector();
        this.buffer = null;
    }

    /**
     * Adds the packets data to the internal queue
     * 
     * @param packet
     *            The packet to add
     */
    public void addPacket(PTTPacket packet) {
        this.packetQueue.addElement(packet);
    }

    /**
     * Returns the next fragment this instance represents
     * 
     * @return the next fragment or <b>null</b> if the queue is empty
     */
    public PacketFragment nextFragment() {

        PacketFragment result;

        // Skips packets that produce no fragment; returns null only once the queue is empty.
        while (true) {
            if (currentPacket == null) {
                if (packetQueue.size() != 0) {
                    currentPacket = (PTTPacket) packetQueue.elementAt(0);
                    packetQueue.removeElementAt(0);
                    // read the packets payload next
                    try {
                        openPayload();
                    } catch (IOException e) {
                        // A response packet whose payload cannot be opened still yields one
                        // fragment with abort, first and last set. Other packets are dropped.
                        if (currentPacket.isResponsePacket()){
                            // abort | first | last
                            int flags = currentPacket.getPacketFlags()
                                    | 16
                                    | 4
                                    | 8;
                            result = new PacketFragment(currentPacket
                                    .getCode(), flags, currentPacket.getId(),
                                    currentPacket.getRequestId(), null, 0);
                            // reset() clears currentPacket, so the next call takes the next queued
                            // packet.
                            reset();
                            return result;
                        }
                        else{
                            reset();
                            currentPacket = null;
                            continue; // read next packet
                        }
                    }
                } else 
                    return null;
            }
            result = readFragment();
            if (result != null)
                return result;
            // readFragment gave nothing for this packet, so move on to the next one.
            this.currentPacket = null;
        }
    }

    /**
     * reads the data from current pushed packet
     * 
     * @return The the generated fragment or <b>null</b> if no data was in
     *         the current packet
     */
    public PacketFragment readFragment() {

        int bytesRead;
        PacketFragment result;
        boolean last;
        if (buffer == null)
            buffer = new byte[PacketFragment.getMaxFragmentSize()];

        try {
            // For an empty payload nextByte is already -1, so the first fragment is also the last
            // and carries no data.
            if (nextByte == -1)
                bytesRead = 0;
            else {
                // One byte of lookahead decides whether this fragment is the last. A fragment
                // holds the lookahead byte plus up to getMaxFragmentSize() - 1 bytes read here.
                buffer[0] = (byte) nextByte;
                bytesRead = IOUtils.readFully(payloadStream, buffer, 1,
                        buffer.length - 1);
                // -1 means nothing followed the lookahead byte, giving a one-byte last fragment.
                if (bytesRead == -1) {
                    nextByte = -1;
                    bytesRead = 1;
                } else {
                    // Reads the next lookahead byte; -1 marks this fragment as the last.
                    nextByte = payloadStream.read();
                    bytesRead++;
                }
            }

            last = (nextByte == -1);

            if (firstFragment) {
                // first
                int flags = currentPacket.getPacketFlags()
                        | 4;
                if (last) {
                    // last
                    flags |= 8;
                } else if (!currentPacket.hasPacketId()) {
                    /* only necessary if there is more than one fragment */
                    // id
                    flags |= 1;
                    // An id is generated only when a packet has none and spans several fragments.
                    // A single fragment keeps the packet's own id.
                    this.currentId = generateId();
                }

                result = new PacketFragment(currentPacket.getCode(), flags,
                        currentId, currentPacket.getRequestId(), buffer,
                        bytesRead);
                firstFragment = false;
            } else {
                // id | last : id
                int flags = (last) ? 1
                        | 8
                        : 1;
                // Follow-up fragments carry only the id flag, plus last on the final one, with
                // requestId 0.
                result = new PacketFragment(currentPacket.getCode(), flags,
                        currentId, 0, buffer, bytesRead);
            }

            if (nextByte == -1) {
                // After the last fragment the reader resets, so nextFragment moves on to the next
                // packet.
                reset();
            }
            return result;

        } catch (IOException ioex) {
            // failed to parse, so this is the last packet
            if (!firstFragment) {
                // abort | last
                result = new PacketFragment(currentPacket.getCode(),
                        16
                                | 8,
                        currentId, 0, null, 0);

                reset();
                return result;
            } else {
                // A failure before the first fragment still answers a response packet with abort,
                // first and last set. A failure after it yields abort and last with the current
                // id.
                if (currentPacket.isResponsePacket()) {
                    // abort | first | last
                    result = new PacketFragment(currentPacket.getCode(),
                            currentPacket.getPacketFlags()
                            | 16
                            | 4
                            | 8,
                            currentId,
                            currentPacket.getRequestId(),
                            null, 0);
                    reset();
                    return result;
                } else
                {
                    reset();
                    // null makes nextFragment try the next packet.
                    return null;
                }
            }
        }
    }

    /**
     * Private method which resets the reader to be ready to parse the
     * next packet
     */
    private void reset() {
        this.currentPacket = null;
        if (payloadStream != null) {
            try {
                // Errors while closing are ignored; the state is cleared regardless.
                payloadStream.close();
            } catch (IOException ignore) {
            }
            payloadStream = null;

        }

        this.nextByte = -1;
        this.firstFragment = false;
        this.currentId = -1;
    }

    /**
     * Private method which prepares the given packet for tokenizing
     * 
     * @throws IOException
     *             if the payload cannot be read
     */
    private void openPayload() throws IOException {
        this.payloadStream = this.currentPacket.getPayload();
        // The first byte is read up front, so an empty payload shows up as nextByte -1.
        this.nextByte = payloadStream.read();
        this.firstFragment = true;
        this.currentId = currentPacket.getId();
    }

    /**
     * checks if there are any fragments left.
     * 
     * @return <code>true</code> of there are no packets left
     */
    public boolean isEmpty() {
        return ((packetQueue.size() == 0) && (currentPacket == null));
    }
    
    /**
     * Called only for the first fragment of a packet that has no id and spans more than one
     * fragment.
     */
    public abstract int generateId();

}
