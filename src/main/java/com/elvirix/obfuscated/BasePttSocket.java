package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for PTT sockets.
 * 
 */
public abstract  class BasePttSocket 
{   
    final static Log log = LogFactory.getLog(BasePttSocket.class);

    public static final String PREFIX_READ = "READ ";
    public static final String PREFIX_SEND = "SEND ";
    
    private FragmentReader _highQueue      = new SequencedPacketQueue();
    private FragmentReader _mediumQueue    = new SequencedPacketQueue();
    private FragmentReader _lowQueue       = new SequencedPacketQueue();

    private int sequenceCounter = 0;
    
    // Used for synchronizing memory access
    private final Object writeLock = new Object();
    private final Object sendLock = new Object();
    
    protected String            name;
    private Thread          _writerThread;
    
    private FragmentTable fragmentTable = new MemoryFragmentTable();
    
    public static int MESSAGE_SIZE_LIMIT = 0;
    
    private final Hashtable responseCallbacks = new Hashtable();
    
    boolean closed = false;

    public PTTNetSocket  socket;
    public InputStream   in;  
    protected OutputStream  out;
    
    // Debug switches.
    public static final boolean DEBUG_MESSAGE_NOTIFICATION = false;
    public static final boolean DEBUG_MAPPING = false;
    public static final boolean DEBUG_KEEPALIVE = false; 
    public static final boolean DEBUG_RMI = false;
    public static final boolean DEBUG_VOICE = false;

    
    public BasePttSocket(
        PTTNetSocket socket
    ) 
    throws
        IOException 
    {
        this.socket = socket;
           in       = socket.getInputStream();
           out      = socket.getOutputStream();
           
        _writerThread = new WriterThread
            (this, getRemoteAddress()+"][Writer");
        _writerThread.start();
    }        
    
    public void setName(String name) {
    	if(name == null) {
    		this.name = getRemoteAddress() + "][Socket";
    		_writerThread.setName(getRemoteAddress() + "][Writer");
    	} else {
    		this.name = name + "][Socket";
    		_writerThread.setName(name + "][Writer");
    	}
    }

    private int nextSequenceId() {
        synchronized(writeLock) {
            return sequenceCounter = ++sequenceCounter & 0x3fff;
        }
    }
    
    public void startTls(boolean startTLS) throws IOException {
        if (startTLS == false) {
            // Send a "configure" message just before setting up TLS.
            PTTConfigureParameter msg = new PTTConfigureParameter(PTTConfigure.START_TLS, null);
            byte[] payload = msg.getPayloadBytes();
            writeFragment(new PacketFragment(msg.getCode(),  // code
                    12,     // flags
                    0,  // id
                    0,  // requestId
                    payload,  // data
                    payload.length  // size
                    ));
        }
        // now start tls.
        socket.startTls(startTLS);
        in       = socket.getInputStream();
        out      = socket.getOutputStream();
     }


    private void logPacket(String prefix, PTTPacket packet) {
        // Log all packets except keep-alive and a few other frequent ones
        if(log.isDebugEnabled()) {
            final int code = packet.getCode();
            if(! (
            code==PTTProtocol.PTT_KEEPALIVE_REQUEST ||
            code==PTTProtocol.PTT_KEEPALIVE_RESPONSE ||
            code==PTTProtocol.PTT_VOICEDATA ||
            	code==PTTProtocol.PTT_MESSAGE_NOTIFICATION ||
                code==PTTProtocol.PTT_RMI_REQUEST ||
                code==PTTProtocol.PTT_RMI_RESULT ||
                code==PTTProtocol.PTT_MAP_REQUEST ||
                code==PTTProtocol.PTT_MAP_RESPONSE
            ) ) {
                logPacketMessage(prefix, packet);
            }
        }
    }

    private void logPacketMessage(String prefix, PTTPacket packet) {
            StringBuffer buf = new StringBuffer()
                .append(prefix)
                .append(getRemoteAddress())
                .append(" ")    
                .append(packet);
            log.debug(buf.toString());       

    }

    public void sendPacket(PTTPacket packet)
    throws
        IOException 
    {
        if(closed) 
            throw new IOException("Socket is closed");
        else if( ! _writerThread.isAlive())
            throw new IOException("Write thread is closed");

        enqueuePacket(packet);
    }

    public void sendPacketAndWait(PTTPacket packet, boolean remintoqueue)
    throws
        IOException 
    {
        if(closed) 
            throw new IOException("Socket is closed");
        else if( ! _writerThread.isAlive())
            throw new IOException("Write thread is closed");

        FragmentReader fr = enqueuePacket(packet);
        if (fr == null)
            throw new IOException("No packet queue available");
        
        try
        {
            while (fr != null && fr.isEmpty() == false)
            {
                Thread.sleep(10);
            }            
        }
        catch (InterruptedException ie)
        {
            throw new IOException("PacketQueue was stopped");
        }        
    }
    
    private FragmentReader enqueuePacket(PTTPacket packet)
    {
        FragmentReader fr;
        
        switch(packet.getPriority()) {
        case PTTPacket.PRIORITY_HIGH: fr = _highQueue;  break;
        case PTTPacket.PRIORITY_LOW: fr = _lowQueue;  break;
        default: // Default for other priorities
            fr = _mediumQueue;
        }

        // The writer thread waits on writeLock for new fragments.
        synchronized(writeLock) {
            fr.addPacket(packet);

           writeLock.notify();
        } // sync take from _writeLock
        
        logPacket(PREFIX_SEND, packet);
        
        onPacketQueued(packet);
        return fr;
    }


    public void sendRequest
    (
        PTTPacket packet, 
        PTTResponseCallback callback
    )
    {
    	if(packet == null) {
    		throw new IllegalArgumentException("sendRequest(null)");
    	}

        if(callback != null)
        {
            if(closed) {
                callback.onRequestFailed(packet.getId(), PTTResponseCallback.ERROR_CODE_CANT_SEND_REQUEST, "socket closed");
                return;
            }

            packet.setId(nextSequenceId());
            
            synchronized(responseCallbacks) {
                responseCallbacks.put(packet.getId(), callback);
            }
        }
        
        enqueuePacket(packet);
    }
    
    /** Sends a request and blocks until its response or a failure arrives.
      */
    public PTTPacket sendRequest(PTTPacket  packet)
    throws
        IOException, 
        InterruptedException
    {
        final Object[] result = new Object[]{null};
        sendRequest(packet, new PTTResponseCallback()
		    {
		        public void onResponseReceived(PTTPacket response)
		        {
		            synchronized(result) {
		                result[0] = response;
		                result.notifyAll();
		            }
		        }
		
		        public void onRequestFailed(int requestId, int errorCode, String errorMessage)
		        {
                    synchronized(result) {
                        result[0] = new IOException("CauseCode=" + errorCode);
                        result.notifyAll();
                    }
                    
                } // onRequestFailed
            } ); // sendRequest(new PTTResponseCallback()) and put in queue
        
        synchronized(result) {
            while(result[0] == null)
                result.wait();
        }
        
        if(result[0] instanceof PTTPacket) {
            return (PTTPacket) result[0];
        }
        
        throw (IOException) result[0];
    }
    

    private void writeFragment(PacketFragment fragment)
    throws
        IOException 
    {
        synchronized(sendLock) {
            fragment.writeFragment(out);
        }
        
        onFragmentSent(fragment);
    }

    final void writeLoop() {
        while(true) {
            PacketFragment fragment = null;

            synchronized(writeLock)
            {
            	fragment = _highQueue.nextFragment();
            	if (fragment == null)
            	    fragment = _mediumQueue.nextFragment();
            	if (fragment == null)
            	    fragment = _lowQueue.nextFragment();

            	// If something to do, then don't stay null,
            	// but do a write after the sync section.
            	// But if no work to do, then wait for new work to arrive
                if (fragment == null)
                {
                	try
                	{
                		writeLock.wait();
                		// Work to do, after the wait returns. Enter loop again, get fragment. 
                	}
                	catch(InterruptedException iex) 
                	{
                		log.debug("Write thread exits");
                		return;
                	}
                }
            } // synchronized wait, but do nothing until a fragment arrives for writing
            
            if (fragment != null) {
                try {
                    // Write the fragment when the synchronize block is left
                    writeFragment(fragment);
                } catch (IOException ex) {
                    if( ! closed) 
                        log.error("Write thread", ex);
                    return;
                }
            }
        }
    }

    /** Wait for a packet to arrive and convert it to a packet
      * corresponding to its packet code.
      */
    public PTTPacket readPacket()
    throws
        DecodeException, 
        IOException 
    {
        PTTPacket packet = readNextPacket();
        onPacketRead(packet);
        
        // Answer keep-alive requests
        if(packet.getCode() == PTTProtocol.PTT_KEEPALIVE_REQUEST) {
            PTTKeepAliveRequest request = (PTTKeepAliveRequest) packet;
            
            sendPacket(new PTTKeepAliveResponse(request.getEchoData()));
        }

        if (packet.isResponsePacket()) {
            PTTResponseCallback callback = null;
            synchronized(responseCallbacks) {
                callback = (PTTResponseCallback) responseCallbacks.remove(Integer.valueOf(packet.getRequestId()));
            }

            if(callback != null)
            {
                callback.onResponseReceived(packet);
            }
        }
        return packet;
    }

    private PTTPacket readNextPacket()
    throws
        DecodeException, 
        IOException 
    {
        while(true) {
            if(closed) 
                throw new IOException("logged out");
            
            final PacketFragment fragment = PacketFragment.readFragment(in);

            onFragmentRead(fragment);

            // A single fragment carries the whole packet.
            if(fragment.isSingle()) {
                PTTPacket packet = PTTPacket.newPacket(fragment.getCode());
                if(packet == null) {
                    log.warn("Unknown packet code "+fragment.getCode());
                    if(fragment.hasFlag(2)) {
                        onRequestFailed(fragment.getRequestId(), PTTResponseCallback.ERROR_CODE_ABORT_FROM_SERVER, null);
                    }
                	// Skip it and read the next fragment.
                } else {
                    packet.init(fragment.getFlags(), fragment.getId(), fragment.getRequestId());
                    ByteArraySource payload = new ByteArraySource(fragment.getData());
                    packet.setPayload(payload);
                    
                    logPacket(PREFIX_READ, packet);
                    return packet;
                }
            } else {
                Fragment f = null;

                if(fragment.isFirst()) {
                    f = fragmentTable.startFragment(fragment.getId());
                    f.init(fragment.getCode(), fragment.getFlags(), fragment.getRequestId());
                } else {
                    f = fragmentTable.getFragment(fragment.getId());
                }
                
                if(f != null) {
                    try {
                        if(fragment.getCode() == PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST) {
                            if(MESSAGE_SIZE_LIMIT>0 && f.getSize() >= MESSAGE_SIZE_LIMIT) 
                                throw new IOException("Message too large");
                        }
                        
                        f.appendData(fragment.getData());
                        
                    } catch(IOException ex) {
                        if(f.hasFlag(2)) {
                            onRequestFailed(f.getRequestId(), PTTResponseCallback.ERROR_CODE_CANT_RECEIVE_RESPONSE,  ex.getMessage());
                            log.warn("could not read response to request: "+fragment.getRequestId()+" packet code: "+fragment.getCode());
                        }
                        f.detach();
                        f = null;
                        
                        log.warn("receiving packet code: "+fragment.getCode()+", reading fragments aborted: "+ex.getMessage());
                    }
                }
                
                if(f != null) {
                    // Got a fragment, but not complete data yet
                    if(fragment.hasFlag(16)) {
                        // Flag 16 aborts the partially received packet
                        if(f.hasFlag(2)) {
                            onRequestFailed(f.getRequestId(), PTTResponseCallback.ERROR_CODE_ABORT_FROM_SERVER,  null);
                        }
                        f.detach();
                    } else if(fragment.isLast()) {
                        PTTPacket packet = PTTPacket.newPacket(f.getCode());
                        if(packet == null) {
                            log.warn("Unknown packet code "+f.getCode());
                            // Same as above, except we are reading fragments
                            if(f.hasFlag(2)) {
                                onRequestFailed(f.getRequestId(), PTTResponseCallback.ERROR_CODE_ABORT_FROM_SERVER, null);
                            }
                            f.detach();
                        } else {
                            packet.init(f.getFlags(), f.getId(), f.getRequestId());
                            SliceableInputStream payload = f.toPayload();
                            packet.setPayload(payload);
                            
                            payload.close();
                            f.detach();

                            logPacket(PREFIX_READ, packet);
                            return packet;
                        }
                    }
                }
            }
        }
    }

    private void onRequestFailed(int requestId, int code, String message) {
        PTTResponseCallback callback = null;
        synchronized(responseCallbacks) {
            callback = (PTTResponseCallback) responseCallbacks.remove(Integer.valueOf(requestId));
        }
        
        if(callback != null) {
            callback.onRequestFailed(requestId, code, message);
        }
    }
    
    public void close() {
        
        if(!closed) {
            String nameAppended;
            if(name == null) nameAppended = "";
            else             nameAppended = "["+name+"] ";
            
            log.info(nameAppended+getRemoteAddress()+" closing PTTSocket");
        }
        else {
            log.warn("second try to close this PTTSocket",
                new Throwable("x"));
        }
        closed = true;

        int  timeout   = 300; // Max 300 ms
        int  elapsedMs = 0;
        long sleepSlice  = 50;
        for(
            ; 
            elapsedMs < timeout && 
            _writerThread.isAlive() && 
            (
                ( ! _highQueue.isEmpty()) ||
                ( ! _mediumQueue.isEmpty()) ||
                ( ! _lowQueue.isEmpty())
            ); 
            elapsedMs += sleepSlice
        ) {
            // try to let the send queue empty, but not too long
            // to avoid having threads hanging forever
            try {
                Thread.sleep(sleepSlice);
            } catch(InterruptedException ignore) {
                break;  
            }
        }

        try {
            _writerThread.interrupt();
        } catch(Exception ignore) {}
        try {
            socket.close();
        } catch(Exception ignore) {}
        
        //notify failed requests
        Hashtable requests = new Hashtable();
        synchronized(responseCallbacks) {
            for( Enumeration e = responseCallbacks.keys(); e.hasMoreElements(); )  {
                Object key = e.nextElement();
                requests.put(key, responseCallbacks.get(key));
            }
            responseCallbacks.clear();
        }
        for( Enumeration e = requests.keys(); e.hasMoreElements(); )  {
            Integer key = (Integer) e.nextElement();
            PTTResponseCallback r = (PTTResponseCallback) requests.get(key);
            r.onRequestFailed(key.intValue(), PTTResponseCallback.ERROR_CODE_DISCONNECTED, null);
        }
        requests.clear();

        synchronized(this) {
            notifyAll();
        }            
            
        fragmentTable.close();
    }

    public String getRemoteAddress() {
        return ""+socket.getRemoteSocketAddress();
    }
    
    public boolean isClosed() {
        return closed;
    }

    class SequencedPacketQueue extends FragmentReader {
        private SequencedPacketQueue() {}

        @Override
        public int generateId() {
            return nextSequenceId();
        }
    }
    
    public abstract void onPacketQueued(PTTPacket packet);
    public abstract void onFragmentSent(PacketFragment fragment);
    
    public abstract void onPacketRead(PTTPacket packet);
    public abstract void onFragmentRead(PacketFragment fragment);

}
