/*
 * Turns calls on a remote interface into invoke requests sent through a PTTConnector, and blocks
 * the calling thread until the answer arrives. The handler serializes the argument array and sends
 * it with the interface's short name and the method name, registering itself as the response
 * callback. onResponseReceived or onRequestFailed then set the handler's flags and wake the thread
 * waiting in getResult. getResult deserializes the payload and either returns it or throws it.
 * Each handler allows one outstanding call at a time, and all handlers share the INTF_PACKAGE
 * constant as their monitor.
 */
package de.zaldevex.telco.voip.j2seapi.rmi;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxy Factory for the API.
 */
public class ProxyFactory {
    /**
     * Interfaces passed to createProxy must lie in this package, because only the part of the
     * class name after this prefix (e.g. "Foo" for an interface ending in "interfaces.Foo") is
     * sent to the remote side.
     */
    public static final String INTF_PACKAGE = "de.zaldevex.telco.voip.protocol.rmi.interfaces.";
    
    /**
     * Instantiate a RMI proxy.
     * 
     * @param intf Interface Class
     * @param client PTTClient Stub
     * @return Instance of specified Interface
     */
    public static Object createProxy(Class intf, PTTConnector client) {
        // The proxy is defined through this class's loader, so intf must be visible to it; each
        // proxy gets its own ProxyHandler, which holds the request state for that proxy alone.
        Object proxy = Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), new Class[] { intf },
            new ProxyHandler(intf, client));
        return proxy;
    }
    
    static class ProxyHandler implements PTTResponseCallback, InvocationHandler {
        /**
         * Stays null unless a response packet was delivered; getResult reads it after the wait.
         */
        private PTTInvokeResult invokeResult = null;
        private String invokeErrorDetail = null;
        /**
         * Starts true so that the first invoke can claim the handler; false means a call is
         * waiting for its answer.
         */
        private boolean requestFinished = true;
        private boolean requestFailed = false;
        
        Class          intf;
        PTTConnector   client;
        
        public ProxyHandler(Class intf, PTTConnector client) {
            this.intf = intf;
            this.client = client;
        }
        
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // checked and claimed under the lock, so that of two threads on one proxy only one sends
            synchronized (ProxyFactory.INTF_PACKAGE) {
                if (!requestFinished) throw new PTTRemoteException("Request in Progress");

                requestFinished = false;
                requestFailed = false;
            }
            
            String intfName = intf.getName();
            // The remote side addresses interfaces by their name relative to INTF_PACKAGE, so an
            // interface outside it cannot be named.
            if (!intfName.startsWith(ProxyFactory.INTF_PACKAGE)) throw new IllegalArgumentException("Wrong interface name: " + intfName);
            intfName = intfName.substring(ProxyFactory.INTF_PACKAGE.length());
            String methodName = method.getName();
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // The whole argument array is serialized as one object, and for a method without
                // parameters the proxy passes null, so null is written; a non-serializable
                // argument makes writeObject fail, which is rethrown as IllegalArgumentException.
                oos.writeObject(args);
                oos.close();
            } catch (IOException e1) {
                throw new IllegalArgumentException(e1);
            }
            byte[] data = baos.toByteArray();
            // The handler itself receives the answer, and getResult then blocks until one of the
            // two callbacks has set requestFinished.
            client.sendRequest(new PTTInvokeRequest(intfName, methodName, data), this);
            return getResult(method);
        }
        
        private Object getResult(Method method) throws Throwable {
            // the interned package name string serves as the shared lock; the flag is checked
            // under it, so that an answer between the check and the wait is not missed
            synchronized (ProxyFactory.INTF_PACKAGE) {
                while (!requestFinished)
                try {
                    ProxyFactory.INTF_PACKAGE.wait();
                } catch (InterruptedException e) {
                    throw new PTTRemoteException("Interrupted");
                }
            }

            // A failed request takes precedence over any result and carries the error message
            // passed to onRequestFailed.
            if (requestFailed) {
                throw new PTTRemoteException(invokeErrorDetail);
            }
            
            // A request that finished without failing but without a result packet is reported as a
            // disconnect.
            if (invokeResult == null) throw new PTTRemoteException("Disconnected");
            
            // Normal values and server exceptions both travel as serialized objects, so the
            // payload is always read before the result type is checked.
            ByteArrayInputStream bais = new ByteArrayInputStream(invokeResult.getObject());
            Object o;
            try {
                ObjectInputStream ois = new ObjectInputStream(bais);
                o = ois.readObject();
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            } catch (ClassNotFoundException e1) {
                throw new RuntimeException(e1);
            }
            
            switch (invokeResult.getResult()) {
                case PTTInvokeResult.RESULT_NORMAL:
                    return o;
                case PTTInvokeResult.RESULT_EXCEPTION:
                    // the exception the server threw reaches the caller where the method declares it
                    Throwable t = (Throwable) o;
                    for (Class<?> type : method.getExceptionTypes())
                        if (type.isInstance(t)) throw t;
                    // Unchecked throwables can pass through the proxy unchanged; a checked
                    // exception the method does not declare would surface from the proxy as
                    // UndeclaredThrowableException, so it is wrapped in PTTRemoteException
                    // instead.
                    if (t instanceof RuntimeException || t instanceof Error) throw t;
                    throw new PTTRemoteException(t.getMessage(), t);
                default:
                    throw new PTTRemoteException("Unknown result type");
            }
        }

        @Override
        public void onResponseReceived(PTTPacket response) {
            // The cast assumes that the connector answers an invoke request with a
            // PTTInvokeResult.
            invokeResult = (PTTInvokeResult) response;
            requestFinished = true;
            synchronized (ProxyFactory.INTF_PACKAGE) {
                // every proxy waits on this lock, so all are woken and each checks its own flag
                ProxyFactory.INTF_PACKAGE.notifyAll();
            }
        }

        @Override
        public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
            // Only the message is kept; the request id and error code are not used.
            requestFailed = true;
            requestFinished = true;
            invokeErrorDetail = errorMessage;
            synchronized (ProxyFactory.INTF_PACKAGE) {
                ProxyFactory.INTF_PACKAGE.notifyAll();
            }
        }
    }
}
