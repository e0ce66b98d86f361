/*
 * Abstracts one protocol connection: an input and output stream pair, a remote address string, UDP
 * sending after setUdpPort, an in-place TLS switch through startTls, and close.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PTTNetSocket extends NoObfuscate
{
    public InputStream getInputStream() throws IOException;
    public OutputStream getOutputStream() throws IOException;
    public String getRemoteSocketAddress();
    
    public void     setUdpPort(int localPort) throws IOException;
    public void     sendUdpPacket(byte[] data) throws IllegalStateException, IOException;
    public void     startTls(boolean secure) throws IOException;
    
    public void     close() throws IOException;
}
