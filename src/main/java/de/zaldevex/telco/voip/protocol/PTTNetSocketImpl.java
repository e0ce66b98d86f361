package de.zaldevex.telco.voip.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A PTTNetSocket over a connected TCP socket. UDP packets go to the same host, at the port that
 * setUdpPort gives; startTls turns the connection into a client TLS connection to a server whose
 * certificate names the host that was dialled.
 */
public class PTTNetSocketImpl implements PTTNetSocket
{
    private Socket socket;
    private final String host;
    private DatagramSocket udpSocket = null;

    public PTTNetSocketImpl(Socket socket, String host)
    {
        this.socket = socket;
        this.host = host;
    }

    public Socket getSocket()
    {
        return socket;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    @Override
    public String getRemoteSocketAddress()
    {
        return String.valueOf(socket.getRemoteSocketAddress());
    }

    @Override
    public void setUdpPort(int udpPort) throws IOException
    {
        if (udpSocket == null)
            udpSocket = new DatagramSocket();
        udpSocket.connect(new InetSocketAddress(socket.getInetAddress(), udpPort));
    }

    @Override
    public void sendUdpPacket(byte[] data) throws IllegalStateException, IOException
    {
        if (udpSocket == null)
            throw new IllegalStateException("no udp port set");
        udpSocket.send(new DatagramPacket(data, data.length));
    }

    @Override
    public void startTls(boolean secure) throws IOException
    {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
                host, socket.getPort(), true);
        ssl.setUseClientMode(true);
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        socket = ssl;
    }

    @Override
    public void close() throws IOException
    {
        if (udpSocket != null)
            udpSocket.close();
        socket.close();
    }
}
