/*
 * Talks to one printer through a WebSocketPortalI object found in an RMI registry on the local
 * host and addressed by the printer's unique ID. open looks the portal up under the name
 * WebSocketPortal, then checks that the printer is connected to it; until a lookup succeeds, every
 * portal call fails with a ConnectionException. Writes go straight to the portal and are logged
 * afterwards. Reads pull whatever bytes the portal returns into a FIFO queue and hand them out
 * from there. The refill and all queue-reading methods are synchronized on this object, so only
 * one thread touches the queue at a time.
 */
package com.zebra.sdk.remote.comm;

import com.zebra.sdk.comm.ConnectionA;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.remote.comm.internal.RemoteConnectionReestablisher;
import com.zebra.sdk.remote.comm.internal.WebSocketPortalI;
import com.zebra.sdk.settings.AlertCondition;
import com.zebra.sdk.util.internal.RegexUtil;

import java.io.ByteArrayOutputStream;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * An internet connection to a printer.
 */
public class RemoteConnection extends ConnectionA {
    /** The timeout for read. */
    public static final int DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE = 5000;

    /** The time to wait for more data. */
    public static final int DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE = 1000;

    /**  The default port of the RMI server */
    public static final int DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT = 11995;

    /** The unique id. */
    protected String uniqueId;

    /** The rmi server port. */
    protected int rmiServerPort;

    /** The FIFO queue of bytes waiting to be returned */
    private Queue<Byte> fifo;

    /**
     * Instantiates a new remote connection.
     *
     * @param connectionInfo the connection info
     * @throws NotMyConnectionDataException the not my connection data exception
     */
    private RemoteConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
        // Only parses the string; the portal stays unset until open is called.
        initRemoteConnection(connectionInfo);
    }

    /**
     * Instantiates a new, non-connected remote connection.
     *
     * @param uniqueId the unique id of the target printer
     */
    public RemoteConnection(String uniqueId) {
        // Defaults are port 11995, a 5000 ms read timeout and 1000 ms to wait for more data.
        this(uniqueId, DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT);
    }

    /**
     * Instantiates a new, non-connected remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param rmiServerPort the port number that the RMI server runs on.
     */
    public RemoteConnection(String uniqueId, int rmiServerPort) {
        this(uniqueId, rmiServerPort, DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }

    /**
     * Instantiates a new, non-connected remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param rmiServerPort the port number that the RMI server runs on.
     * @param maxTimeoutForRead the max timeout for read
     * @param timeToWaitForMoreData the time to wait for more data
     */
    public RemoteConnection(String uniqueId, int rmiServerPort, int maxTimeoutForRead, int timeToWaitForMoreData) {
        // No network access happens here; the portal is looked up in open.
        setupRemoteConnection(uniqueId, rmiServerPort, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * To be used internally.
     *
     * @param v signed int
     * @return  the unsigned int value represented by the bytecode
     */
    private static int byte2int(byte v) {
        // Maps a signed byte to 0..255: -1 becomes 255, -128 becomes 128, and 5 stays 5. readChar
        // needs this so that a data byte can never be mistaken for its -1 end marker.
        int n = v;
        if (n < 0) {
            n += 256;
        }
        return n;
    }

    /**
     * Gets additional data from the printer
     *
     * @throws ConnectionException the connection exception
     */
    private synchronized void getAdditionalData() throws ConnectionException {
        try {
            // Appends every byte of one portal read behind anything already queued; an empty
            // result adds nothing. A RemoteException becomes a ConnectionException carrying its
            // message, and a missing portal throws from getWebSocketPortal.
            for(byte b : getWebSocketPortal().readViaWebSocket(uniqueId))
                fifo.add(b);
        } catch(RemoteException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    /**
     * Get the connection builder prefix.
     * 
     * @return the prefix
     */
    private String getConnectionBuilderPrefix() {
        return "REMOTE";
    }

    /**
     * Configure the remote connection
     *  
     * @param uniqueId  the unique id of the target printer
     * @param rmiServerPort the port number that the RMI server runs on.
     * @param  maxTimeoutForRead  max wait time in milliseconds
     * @param  timeToWaitForMoreData returns data received when no additional data is available from the remote endpoint for this period in milliseconds
     */    
    private void setupRemoteConnection(String uniqueId, int rmiServerPort, int maxTimeoutForRead, int timeToWaitForMoreData) {
        // This resets the inherited isConnected field, but isConnected() below asks the portal
        // rather than reading the field.
        isConnected = false;
        this.uniqueId = uniqueId;
        this.timeToWaitForMoreData = timeToWaitForMoreData;
        this.maxTimeoutForRead = maxTimeoutForRead;
        this.rmiServerPort = rmiServerPort;
        // Each setup starts with an empty queue.
        this.fifo = new LinkedList<Byte>();
    }

    /**
     * Returns bytes available on our fifo buffer.
     *
     * @return the number of bytes available
     * @throws ConnectionException the connection exception
     */
    public synchronized int bytesAvailable() throws ConnectionException {
        // Asks the portal for more data only when the queue is empty, so a nonzero count can leave
        // out data still waiting at the portal.
        if(fifo.isEmpty()) {
            getAdditionalData();
        }
        return fifo.size();
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#close()
     */
    public void close() throws ConnectionException
    {
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.ConnectionA#getConnectionReestablisher(long)
     */
    @Override
    public ConnectionReestablisher getConnectionReestablisher(long maxTimeToTryInMs) throws ConnectionException
    {
    	return new RemoteConnectionReestablisher(this, maxTimeToTryInMs);
    }

    /**
     * Gets the target printer's rmi server port
     *
     * @return the rmi server port
     */
    public int getRmiServerPort() {
        return rmiServerPort;
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#getSimpleConnectionName()
     */
    @Override
    public String getSimpleConnectionName() {
        return getUniqueId();
    }

    /**
     * Gets the target printer's unique id
     *
     * @return the unique id
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return the webSocketPortal
     * @throws ConnectionException thrown if webSocketPortal is not found
     */
    protected WebSocketPortalI getWebSocketPortal() throws ConnectionException {
        // In this class only open assigns the field, so before a successful open every
        // portal-based method fails here.
        if (webSocketPortal == null) {
            throw new ConnectionException("Could not connect to Zebra servlet");
        }
        return webSocketPortal;
    }

    /**
     * Init method for a single channel remote connection.
     *
     * @param connectionInfo the connection info.
     * @throws NotMyConnectionDataException the not my connection data exception.
     */
    protected void initRemoteConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {

        String myData = connectionInfo.getMyData();

        // Look for this with any letters capitalized and make sure to allow
        // for any whitespace.
        String regex = "^\\s*((?i)" + getConnectionBuilderPrefix() + ":)?([^:]+)(:([\\d]{1,5}))?\\s*$"; // REMOTE:uniqueid[:port]

        // Accepts an optional case-insensitive REMOTE: prefix, an ID with no colon, and an
        // optional colon plus 1 to 5 digits. "REMOTE:PRN01:12000" gives PRN01 and port 12000;
        // "PRN01" gives PRN01 with the default port.
        List<String> matches = RegexUtil.getMatches(regex, myData);

        if (matches.isEmpty()) {
            throw new NotMyConnectionDataException(getConnectionBuilderPrefix() + " Connection doesn't understand " + myData);
        }

        int port = DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT;
        try {
            // Integer.parseInt throws NumberFormatException on null or empty text, so without a
            // port the default 11995 is kept.
            port = Integer.parseInt(matches.get(4));
        } catch (NumberFormatException e) {
            // If this is incorrect for some reason use the default and continue on.
        }

        // Timeouts always come from the defaults on this path.
        setupRemoteConnection(matches.get(2), port, DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#isConnected()
     */
    public boolean isConnected() {
        try {
            // Any failure, including a missing portal, reads as not connected rather than
            // throwing.
            return getWebSocketPortal().isConnected(uniqueId);
        } catch(Exception e) {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#open()
     */
    public void open() throws ConnectionException
    {
        try {
            // LocateRegistry.getRegistry(port) targets the registry on the local host. The lookup
            // runs on every open and replaces any earlier portal; all three lookup exceptions
            // become a ConnectionException with the same message.
            webSocketPortal = (WebSocketPortalI) LocateRegistry.getRegistry(rmiServerPort).lookup("WebSocketPortal");
        } catch (AccessException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } catch (RemoteException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } catch (NotBoundException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
        // Even after a successful lookup, open fails if the portal does not report this ID as
        // connected. The portal reference is kept in that case.
        if (!isConnected())
            throw new ConnectionException("Printer " + uniqueId + " is not connected to the Zebra servlet");
    }

    public synchronized byte[] read() throws ConnectionException {
        // Fetches once whether or not bytes are already queued, then drains the whole queue, so
        // leftovers from earlier calls come out first.
        getAdditionalData();
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        while(!fifo.isEmpty()) {
            // byte2int feeds write(int), which keeps only the low eight bits, so each byte comes
            // out unchanged.
            rv.write(byte2int(fifo.remove()));
        }
        return rv.toByteArray();
    }

    public synchronized byte[] read (int numBytes) throws ConnectionException {
        getAdditionalData();
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        int count = 0;
        // The count check caps the output: with 5 bytes queued and numBytes 3, three bytes return
        // and two stay queued. numBytes of 0 or less returns an empty array.
        while(!fifo.isEmpty() && count++ < numBytes)
            rv.write(byte2int(fifo.remove()));
        return rv.toByteArray();
    }

    /**
     * Reads an int that represents a character or -1 if the end of the
     * stream is reached. If no data is buffered, more is fetched once
     * before giving up.
     *
     * @return int value of the character or -1
     * @throws ConnectionException
     */
    public synchronized int readChar() throws ConnectionException {
        if(fifo.isEmpty()) {
            // Only one fetch is tried; if the queue is still empty afterwards, -1 is returned.
            getAdditionalData();
            if(fifo.isEmpty())
                return -1;
        }
        return byte2int(fifo.remove());
    }

    /**
     * Request to be notified whenever an alert condition occurs on a printer connected to using a websocket.
     *
     * @param alertConditions the alert conditions to register for.
     * @param monitor the monitor to receive the alert when it occurs.
     * @throws ConnectionException if the registration fails
     */
    public void registerForAlerts(HashSet<AlertCondition> alertConditions, AlertMonitorI monitor) throws ConnectionException {
        try {
            // The portal does the registration, keyed by this printer's unique ID; a
            // RemoteException is rethrown as a ConnectionException.
            getWebSocketPortal().registerForWebSocketAlerts(uniqueId, alertConditions, monitor);
        } catch (RemoteException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Same shape that initRemoteConnection parses, for example "REMOTE:PRN01:11995".
        return getConnectionBuilderPrefix() + ":" + getUniqueId() + ":" + getRmiServerPort();
    }

    /**
     * Request to no longer be notified whenever an alert condition
     * occurs on a printer connected to using a websocket.
     *
     * @param alertConditions the alert conditions to stop listening for.
     * @param monitor the monitor to stop receiving the alert.
     * @throws ConnectionException if the unregistration fails
     */
    public void unregisterForAlerts(HashSet<AlertCondition> alertConditions, AlertMonitorI monitor) throws ConnectionException {
        try {
            getWebSocketPortal().unregisterForWebSocketAlerts(uniqueId, alertConditions, monitor);
        } catch (RemoteException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#write(byte[])
     */
    public void write(byte[] data) throws ConnectionException {
        // Sends the whole array.
        write(data, 0, data.length);
    }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#write(byte[], int, int)
     */
    public void write(byte[] data, int off, int len) throws ConnectionException {
        try {
            // The log receives the bytes only after the portal accepts them; if the remote write
            // throws, nothing is logged.
            // The portal's two ints are the timeouts for the answer, so only the range is sent.
            getWebSocketPortal().writeViaWebSocket(uniqueId, Arrays.copyOfRange(data, off, off + len), maxTimeoutForRead, timeToWaitForMoreData);
            writeToLogStream(data, off, len);
        } catch(RemoteException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    /** The webSocketPortal. */
    protected WebSocketPortalI webSocketPortal;
}
