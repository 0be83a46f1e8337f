/*
 * Settings-channel counterpart of RemoteConnection for one printer. It keeps the same unique ID,
 * RMI port, FIFO read queue and portal field, but reads, writes and status checks go through the
 * portal's settings-channel methods. Unlike RemoteConnection, it looks up the WebSocketPortal
 * during construction. open only asks the portal to open the settings channel for this ID, and
 * close asks it to close that channel. Reads refill the queue from readViaSettingsWebSocket under
 * the object's lock and hand bytes out in arrival order.
 */
package com.zebra.sdk.remote.comm;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.ConnectionStatusA;
import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.remote.comm.internal.RemoteStatusConnectionReestablisher;
import com.zebra.sdk.remote.comm.internal.WebSocketPortalI;
import com.zebra.sdk.util.internal.RegexUtil;

import java.io.ByteArrayOutputStream;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * An connection used for communication between a Zebra printer and an external host.
 */
public class RemoteStatusConnection extends ConnectionStatusA {
    
    /** The unique id. */
    protected String uniqueId;

    /** The rmi server port. */
    protected int rmiServerPort;

    /** The FIFO queue of bytes waiting for processing */
    private Queue<Byte> fifo;

    /** Instantiates a new remote connection.
    *
    * @param connectionInfo the connection info
    * @throws NotMyConnectionDataException the not my connection data exception
    */
    protected RemoteStatusConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
       String myData = connectionInfo.getMyData();
        // Optional prefix, the unique id and an optional port, allowing for surrounding whitespace.
        String regex = "^\\s*(REMOTE_STATUS:)?([^:]+)(:([\\d]{1,5}))?\\s*$"; // REMOTE_STATUS:uniqueid[:port]
        // This pattern has no (?i), so the REMOTE_STATUS: prefix is recognised only in capitals,
        // unlike RemoteConnection's case-insensitive prefix.
        List<String> matches = RegexUtil.getMatches(regex, myData);
        if (matches.isEmpty()) {
            throw new NotMyConnectionDataException("REMOTE_STATUS Connection doesn't understand " + myData);
        }
        int port = RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT;
        try {
            // Any exception here, including NumberFormatException on a missing port, leaves the
            // default 11995 in place.
            port = Integer.parseInt(matches.get(4));
        } catch (Exception e) {
            // If this is incorrect for some reason use the default and continue on.
        }
        setupRemoteConnection(matches.get(2), port, RemoteConnection.DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, RemoteConnection.DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }    

    /**
     * Instantiates a new, non-connected remote connection.
     *
     * @param uniqueId the unique id of the target printer
     */
    public RemoteStatusConnection(String uniqueId) {
        this(uniqueId, RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT);
    }

    /**
     * Instantiates a new, non-connected remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param rmiServerPort the port number that the RMI server runs on.
     */
    public RemoteStatusConnection(String uniqueId, int rmiServerPort) {
        this(uniqueId, rmiServerPort, RemoteConnection.DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, RemoteConnection.DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }
     
    /**
     * Instantiates a new, non-connected remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param rmiServerPort the port number that the RMI server runs on.
     * @param maxTimeoutForRead the max timeout for read
     * @param timeToWaitForMoreData the time to wait for more data
     */
    public RemoteStatusConnection(String uniqueId, int rmiServerPort, int maxTimeoutForRead, int timeToWaitForMoreData) {
        // Unlike RemoteConnection, construction already contacts the RMI registry, through
        // setupRemoteConnection.
        setupRemoteConnection(uniqueId, rmiServerPort, maxTimeoutForRead, timeToWaitForMoreData);
     }

    /**
     * To be used internally.
     * 
     * @param v signed int
     * @return  the unsigned int value represented by the bytecode
     */
   private static int byte2int(byte v) {
       // -1 becomes 255 and 5 stays 5, which keeps -1 free for readChar's no-data result.
       int n = v;
        if (n < 0) {
            n += 256;
       }
       return n; 
   }

   /**
    * Gets additional data from the printer
    * @throws ConnectionException the connection exception
    */
   private synchronized void getAdditionalData() throws  ConnectionException{
       try {           
          // Reads from the settings channel, not the raw one, and appends every returned byte
          // behind those already queued.
          for(byte b : getWebSocketPortal().readViaSettingsWebSocket(uniqueId)) { 
              fifo.add(b);
          }
       } catch(RemoteException e) {
          throw new ConnectionException(e.getLocalizedMessage());     
      } 
   }

   /**
    * Gets the connection builder prefix.
    * @return the connection builder prefix
    */
   private String getConnectionBuilderPrefix() {
       return "REMOTE_STATUS";
   }

   /**
    * Sets up the remote connection
    * @param uniqueId  the unique id of the target printer
    * @param rmiServerPort the port number that the RMI server runs on.
    * @param  maxTimeoutForRead  max wait time in milliseconds
    * @param  timeToWaitForMoreData returns data received when no additional data is available from the remote endpoint for this period in milliseconds
    */
   private void setupRemoteConnection(String uniqueId, int rmiServerPort, int maxTimeoutForRead, int timeToWaitForMoreData){
       isConnected = false;
       this.uniqueId = uniqueId;
       this.timeToWaitForMoreData = timeToWaitForMoreData;
       this.maxTimeoutForRead = maxTimeoutForRead;
       this.rmiServerPort = rmiServerPort;
       this.fifo = new LinkedList<Byte>();
       // The lookup uses the port given to this setup. If it fails, webSocketPortal stays null and
       // later calls fail in getWebSocketPortal.
       initWebSocketPortal(rmiServerPort);
   }

   /**
    * Determines if there are bytes remaining to be read.
    * @return the number of bytes able to be read at this time.
    * @throws ConnectionException the connection exception
    */
   public synchronized int bytesAvailable() throws ConnectionException {
       // Fetches only when the queue is empty, so the count can leave out data still held by the
       // portal.
       if(fifo.isEmpty()) {
           getAdditionalData();
       }
       return fifo.size();
   }

    /*
      (non-Javadoc)
      @see com.zebra.sdk.comm.Connection#close()
     */
    public void close() throws ConnectionException {
        try {
            // Only a RemoteException from the portal is ignored. With no portal,
            // getWebSocketPortal's ConnectionException still reaches the caller.
            getWebSocketPortal().closeSettingsChannel(uniqueId);
        } catch (RemoteException e) {
            // Deliberately do not throw.
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zebra.sdk.comm.ConnectionStatusA#getConnectionReestablisher(long)
     */
    @Override
    public ConnectionReestablisher getConnectionReestablisher(long maxTimeToTryInMs) throws ConnectionException {
        return new RemoteStatusConnectionReestablisher(this, maxTimeToTryInMs);
    }

    /**
     * Gets the printer's rmi server port
     * 
     * @return the rmi server port
     */
    public int getRmiServerPort() {
        return rmiServerPort;
    }

    /** When a RemoteStatusConnection implementation does not need to provide a unique
     * name for the connection, i.e. base the name on the internet address of the other
     * side, this method can be used to expose the unique id to the name.
     * @return the unique id of the printer.  
     */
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
     * Gets the web socket portal.
     *
     * @return the webSocketPortal
     * @throws ConnectionException thrown if webSocketPortal is not found
     */
    protected WebSocketPortalI getWebSocketPortal() throws ConnectionException {
        if (webSocketPortal == null) {
            throw new ConnectionException("Could not connect to Zebra servlet");
        }
        return webSocketPortal;
    }

    /**
     * Looks up the web socket portal in the RMI registry on the given port.
     *
     * @param rmiServerPort the port of the RMI registry
     */
    protected void initWebSocketPortal(int rmiServerPort) {
        try {
            // getRegistry(port) targets the registry on the local host. Every exception here is
            // discarded, including a ClassCastException if the bound object is not a
            // WebSocketPortalI.
            webSocketPortal = (WebSocketPortalI) LocateRegistry.getRegistry(rmiServerPort).lookup("WebSocketPortal");
        } catch (Exception e) {
            // If the web socket portal cannot be created, then the open method must fail.
        }
    }

    /* (non-Javadoc)
         * @see com.zebra.sdk.comm.Connection#isConnected()
         */
   public boolean isConnected() {
       try {
           // Asks only about the settings channel; the raw channel's state is not consulted.
           return getWebSocketPortal().isSettingsChannelConnected(uniqueId);
       } catch(Exception e) {
           // Do not throw anything as we want isConnected quietly false if there are problems.
           return false;
       }
   }

    /* (non-Javadoc)
     * @see com.zebra.sdk.comm.Connection#open()
     */
    public void open() throws ConnectionException {
        try {
            // Relies on the portal found at construction, because open does no lookup of its own;
            // if the registry was unreachable then, this keeps failing. AccessException is a
            // RemoteException subtype and gets the same handling.
            getWebSocketPortal().openSettingsChannel(uniqueId);
        } catch (AccessException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        } catch (RemoteException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    public synchronized byte[] read() throws ConnectionException {
        // Fetches once, then drains the whole queue, including bytes left by earlier calls.
        getAdditionalData();
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        while(!fifo.isEmpty()) {
            rv.write(byte2int(fifo.remove()));
        }
        return rv.toByteArray();
    }

    public synchronized byte[] read (int numBytes) throws ConnectionException {
        getAdditionalData();
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        int count = 0;
        // With 5 bytes queued and numBytes 3, three bytes return and two remain for the next read.
        while(!fifo.isEmpty() && count++ < numBytes)
            rv.write(byte2int(fifo.remove()));
        return rv.toByteArray();
    }

    public synchronized int readChar() throws ConnectionException {
        if(fifo.isEmpty()) {
            getAdditionalData();
            // A single fetch is tried; an empty queue afterwards gives -1.
            if(fifo.isEmpty())
                return -1;
        }
        return byte2int(fifo.remove());
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Yields for example "REMOTE_STATUS:PRN01:11995", whose capitalised prefix the parsing
        // constructor accepts.
        return getConnectionBuilderPrefix() + ":" + getUniqueId() + ":" + getRmiServerPort();
    }

    public void write(byte[] data) throws ConnectionException
    {
       write(data, 0, data.length);
    }
     
    /**
     * Sends data to printer and outputs as uninterpreted bytes
     * 
     * @param data the payload
     * @param off offset
     * @param len length of bytes to send
     */
    public void write(byte[] data, int off, int len) throws ConnectionException {
        try {
            // The bytes are logged only after the portal accepts the write; a RemoteException
            // skips the log and becomes a ConnectionException.
            // The portal's two ints are the timeouts for the answer, so only the range is sent.
            getWebSocketPortal().writeViaSettingsWebSocket(uniqueId, Arrays.copyOfRange(data, off, off + len), maxTimeoutForRead, timeToWaitForMoreData);
            writeToLogStream(data, off, len);
        } catch(RemoteException e) {
            throw new ConnectionException(e.getLocalizedMessage());
        }
    }

    /** The webSocketPortal. */
    protected WebSocketPortalI webSocketPortal;
}
