package com.torvoria.android.bfcp.client;

import com.torvoria.android.bfcp.client.exceptions.NegativeIDException;
import com.torvoria.android.bfcp.client.exceptions.UnsupportedChoiceException;
import com.torvoria.android.helper.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
	This is the main engine of the BFCP - SC framework.
	It manages the connection towards the BFCP server (acting as a client), analyzing the incoming messages but dispatching them to the application.
	The class is written to provide actual BFCP functionalities, such as creating common messages in order to interact with the servers (subscriptions, releases, and so on) as well as more complex operations, in case the user is a "chair.
	Finally, it provides means to analyze the status and to be notified when something interesting happens.
 */
@SuppressWarnings("unused")
public class BFCPControlCenter {
    // Connection modes
    public static final int TLS_CONNECTION = 1;
    public static final int TCP_CONNECTION = 2;
    /**
     * These constants define the BFCP Mode. It must be set equal to the mode of the Web Server
     */
    public final static int NORMAL_MODE = 1;
    public final static int RETRO_MODE = 2;
    /**
     * These constants defines the request priority
     */
    public final static int PRIORITY_LOWEST = 0;
    public final static int PRIORITY_LOW = 1;
    public final static int PRIORITY_NORMAL = 2;
    public final static int PRIORITY_HIGH = 3;
    public final static int PRIORITY_HIGHEST = 4;
    private final int MAX_TRANSACTIONS = 65535;
    private int connectionMode = TCP_CONNECTION;
    // Key parameters of a conference that the user is joining
    private long confID;        // Unique ID of the conference
    private int userID;			// Unique ID of the user in the conference
    // User's information related to BFCP
    private int mode = RETRO_MODE;		// BFCP Mode (Retro or Normal)
    private int priority = PRIORITY_NORMAL;	// Priority associated with the requests (default: PRIORITY_NORMAL)
    private ConcurrentHashMap<Integer, Participant> participantsMap;
    private ConcurrentHashMap<Integer, ArrayList<BFCPChairRequestInfo>> pendingChairRequests;
    private Vector<Integer> validTransactionIDs;
    private Vector<FloorRequest> myTransactions;
    private int transactionID;
    // Content from the Hello messages (supported attributes and primitives)
    private byte[] supportedPrimitives;
    private byte[] supportedAttributes;
    // List of observed participants
    private Vector<Participant> participantInfo;
    // List of (potentially) observed floors
    private Vector<FloorInfo> floorInfo;
    private Socket serverSocket;
    private SSLSocket secureServerSocket;
    private Dispatcher dispatcher;
    private Thread floorRequestStatus;
    private Thread userStatus;
    private Thread floorStatus;
    private Thread chairActionAck;
    private Thread helloAck;
    private DataInputStream inFromServer;
    private DataOutputStream outForServer;
    private Chair imChair;
    /**
     * @param userId      ID of the user within the conference
     * @param conferenceId ID of the conference
     */
    public BFCPControlCenter(int userId, long conferenceId) {
        userID = userId;
        confID = conferenceId;
        validTransactionIDs = new Vector<Integer>();
        validTransactionIDs.add(new Integer(0));
        myTransactions = new Vector<FloorRequest>();
        participantInfo = new Vector<Participant>();
        participantsMap = new ConcurrentHashMap<Integer, Participant>();
        pendingChairRequests = new ConcurrentHashMap<Integer, ArrayList<BFCPChairRequestInfo>>();
        floorInfo = new Vector<FloorInfo>();
    }

    public ConcurrentHashMap<Integer,ArrayList<BFCPChairRequestInfo>> getPendingChairRequests () {
        return pendingChairRequests;
    }

    /**
     * @param userId      ID of the user within the conference
     * @param conferenceId ID of the conference
     * @param ipAddr       IP address of the BFCP server
     * @param port         Port of the conference server
     * @throws UnknownHostException
     * @throws IOException
     */
    public BFCPControlCenter(int userId, long conferenceId, String ipAddr, int port) throws UnknownHostException, IOException, KeyManagementException {
        this(userId, conferenceId);
        connect(ipAddr, port);
    }

    /**
     * @param userId      ID of the user within the conference
     * @param conferenceId ID of the conference
     * @param ipAddr       IP address of the BFCP server
     * @param port         Port of the conference server
     * @param prot         Whether using plain BFCP or BFCP over TLS (default is just plain BFCP)
     * @throws UnknownHostException
     * @throws IOException
     * @throws UnsupportedChoiceException
     */
    public BFCPControlCenter(int userId, long conferenceId, String ipAddr, int port, int prot) throws UnknownHostException, IOException, KeyManagementException, UnsupportedChoiceException {
        this(userId, conferenceId);
        setConnectionMode(prot);
        connect(ipAddr, port);
    }

    /**
     * @param ipAddr   IP address of the BFCP server
     * @param port     Port of the conference server
     * @throws UnknownHostException
     * @throws IOException
     */
    public void connect(String ipAddr, int port) throws UnknownHostException, IOException, KeyManagementException {
        if (connectionMode == TCP_CONNECTION) {
            // TCP connection
            serverSocket = new Socket(ipAddr, port);
            inFromServer = new DataInputStream(serverSocket.getInputStream());
            outForServer = new DataOutputStream(serverSocket.getOutputStream());
        } else if (connectionMode == TLS_CONNECTION) {
            // TLS connection
            // BEGIN Setup the socket over TLS connection
            // Reads the keystore and truststore passwords
            BufferedReader passwordReader = new BufferedReader(new FileReader("tls/passwords.txt"));
            passwordReader.readLine();
            String keystorePassword = passwordReader.readLine();
            passwordReader.readLine();
            String truststorePassword = passwordReader.readLine();
            passwordReader.close();

            System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl.internal.www.protocol");

            // store where the client certificate and truststore are located. It can be both, respectively keystore and trust store
            System.setProperty("javax.net.ssl.keyStore", "tls/client.keystore");
            System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
            System.setProperty("javax.net.ssl.keyStoreType", "jks");
            System.setProperty("javax.net.ssl.trustStore", "tls/client.truststore");
            System.setProperty("javax.net.ssl.trustStorePassword", truststorePassword);
            System.setProperty("javax.net.ssl.trustStoreType", "jks");
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
                SSLSocketFactory sf = context.getSocketFactory();
                secureServerSocket = (SSLSocket) sf.createSocket(ipAddr, port);
                String[] enabledProtocols = tlsProtocols(secureServerSocket);
                secureServerSocket.setEnabledProtocols(enabledProtocols);
                inFromServer = new DataInputStream(secureServerSocket.getInputStream());
                outForServer = new DataOutputStream(secureServerSocket.getOutputStream());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // Start the thread that listens for new BFCP messages
        dispatcher = new Dispatcher();
        dispatcher.start();
    }

    /**
     * Returns the TLS versions supported by the socket, newest first, so that the
     * handshake settles on the highest version the server also speaks.
     */
    private static String[] tlsProtocols(SSLSocket socket) {
        List<String> supported = Arrays.asList(socket.getSupportedProtocols());
        ArrayList<String> enabled = new ArrayList<String>();
        for (String protocol : new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"}) {
            if (supported.contains(protocol))
                enabled.add(protocol);
        }
        return enabled.toArray(new String[enabled.size()]);
    }

    public Chair beTheChair(boolean chair) {
        // Creates a new Chair (without know yet what it is chairing, since it is not communicating with the server)
        if (chair) {
            imChair = new Chair();
        } else {
            imChair = null;
        }
        return imChair;
    }

    public Chair beTheChair(int floor) throws NegativeIDException {
        // Creates a new Chair (asking the server the info about a floor that the user wants to manage)
        imChair = new Chair(floor);
        floorInfo(floor);
        return imChair;
    }

    public Chair beTheChair(int[] floors) throws NegativeIDException {
        // Creates a new Chair (asking the server the info about a floor that the user wants to manage)
        imChair = new Chair(floors);
        floorInfo(floors);
        return imChair;
    }

    public Chair getChair() {
        return imChair;
    }

    public void disconnect() throws IOException {
        dispatcher.stopExecution();
        if (connectionMode == TLS_CONNECTION) {
            secureServerSocket.close();
        } else {
            serverSocket.close();
        }
    }

    /**
     * Sends a Hello message towards the server just to retrieve the list of BFCP primitives/attributes allowed.
     */
    public void helloServer() {
        updateTransaction();
        BFCP_MESS hello = null;
        if (mode == RETRO_MODE) {
            if (priority == PRIORITY_NORMAL)
                hello = new BFCP_MESS(BFCP_MESS.HELLO, confID, userID, transactionID);
            else {
                BFCPAttribute prior = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
                hello = new BFCP_MESS(BFCP_MESS.HELLO, confID, userID, transactionID, prior);
            }
        } else if (mode == NORMAL_MODE) {
            if (priority == PRIORITY_NORMAL)
                hello = new BFCPMessage(BFCP_MESS.HELLO, confID, userID, transactionID);
            else {
                BFCPAttribute prior = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
                hello = new BFCPMessage(BFCP_MESS.HELLO, confID, userID, transactionID, prior);
            }
        }
        hello.generateMSG(outForServer);
    }

    /**
     * Sends a FloorRequest towards the server to request a new floor (i.e., a token).
     * This request falls back to the same user ID. That is, the user asks for himself/herself a new floor.
     *
     * @param floorID ID of the floor
     * @throws NegativeIDException
     */
    public void requestFloor(int floorID) throws NegativeIDException {
        if (floorID <= 0)
            throw new NegativeIDException();
        updateTransaction();
        BFCPAttribute[] attr;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[1];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID);
        } else {
            attr = new BFCPAttribute[2];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID);
            attr[1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS floorRequest = null;
        if (mode == RETRO_MODE)
            floorRequest = new BFCP_MESS(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            floorRequest = new BFCPMessage(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        floorRequest.generateMSG(outForServer);
    }

    /**
     * Sends a FloorRequest towards the server to request a new floor (i.e., a token).
     * This request is made on behalf of another user (specified by beneficiaryID).
     *
     * @param floorID       ID of the floor
     * @param beneficiaryID ID of the beneficiary
     * @throws NegativeIDException
     */
    public void requestFloor(int floorID, int beneficiaryID) throws NegativeIDException {
        updateTransaction();
        BFCPAttribute[] attr = null;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[2];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID);
            attr[1] = new BFCPAttribute(BFCPAttribute.BENEFICIARY_ID, beneficiaryID);
        } else {
            attr = new BFCPAttribute[3];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID);
            attr[1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
            attr[2] = new BFCPAttribute(BFCPAttribute.BENEFICIARY_ID, beneficiaryID);
        }
        BFCP_MESS floorRequest = null;
        if (mode == RETRO_MODE) {
            floorRequest = new BFCP_MESS(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        } else if (mode == NORMAL_MODE) {
            floorRequest = new BFCPMessage(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        }
        floorRequest.generateMSG(outForServer);
    }

    /**
     * Sends a FloorRequest towards the server to request a series of floors (i.e., a token for each of them).
     * The same request gives back a floor request ID in response which is in common among all the floors.
     * This request falls back to the same user ID. That is, the user asks for himself/herself a new floor.
     *
     * @param floorID ID array of the multiple floors
     * @throws NegativeIDException
     */
    public void requestFloor(int[] floorID) throws NegativeIDException {
        for (int i = 0; i < floorID.length; i++)
            if (floorID[i] <= 0)
                throw new NegativeIDException();
        updateTransaction();
        BFCPAttribute[] attr;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[floorID.length];
            for (int i = 0; i < floorID.length; i++)
                attr[i] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID[i]);
        } else {
            attr = new BFCPAttribute[floorID.length + 1];
            for (int i = 0; i < floorID.length; i++)
                attr[i] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID[i]);
            attr[floorID.length] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS floorRequest = null;
        if (mode == RETRO_MODE)
            floorRequest = new BFCP_MESS(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            floorRequest = new BFCPMessage(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);

        floorRequest.generateMSG(outForServer);
    }

    /**
     * Sends a FloorRequest towards the server to request a series of floors (i.e., a token for each of them).
     * The same request gives back a floor request ID in response which is in common among all the floors.
     * This request is made on behalf of another user (specified by beneficiaryID).
     *
     * @param floorID       ID array of the multiple floors
     * @param beneficiaryID ID of the beneficiary
     * @throws NegativeIDException
     */
    public void requestFloor(int[] floorID, int beneficiaryID) throws NegativeIDException {
        for (int i = 0; i < floorID.length; i++)
            if (floorID[i] <= 0)
                throw new NegativeIDException();
        if (beneficiaryID <= 0)
            throw new NegativeIDException();
        updateTransaction();
        BFCPAttribute[] attr = null;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[floorID.length + 1];
            for (int i = 0; i < floorID.length; i++)
                attr[i] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID[i]);
            attr[floorID.length] = new BFCPAttribute(BFCPAttribute.BENEFICIARY_ID, beneficiaryID);
        } else {
            attr = new BFCPAttribute[floorID.length + 2];
            for (int i = 0; i < floorID.length; i++)
                attr[i] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID[i]);
            attr[floorID.length] = new BFCPAttribute(BFCPAttribute.BENEFICIARY_ID, beneficiaryID);
            attr[floorID.length + 1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS floorRequest = null;
        if (mode == RETRO_MODE)
            floorRequest = new BFCP_MESS(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            floorRequest = new BFCPMessage(BFCP_MESS.FLOOR_REQUEST, confID, userID, transactionID, attr);
        floorRequest.generateMSG(outForServer);
    }

    /**
     * Sends a FloorRequest towards the server to release a floor (i.e., a token) which was previoulsy requested.
     *
     * @param floorRequestID ID of the corresponding floor request
     * @return                0 if the floor request has been released
     *                       -1 if no such a floor to release has been found
     * @throws NegativeIDException
     */
    public int releaseFloor(int floorRequestID) throws NegativeIDException {
        if (floorRequestID <= 0)
            throw new NegativeIDException();
        updateTransaction();
        int index = searchForTransaction(floorRequestID);
        int errCode = 0;
        if (index == -1) {
            errCode = -1;
        } else {
            BFCPAttribute[] attr = null;
            if (priority == PRIORITY_NORMAL) {
                attr = new BFCPAttribute[1];
                attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_ID, myTransactions.elementAt(index).getFloorRequestID());
            } else {
                attr = new BFCPAttribute[2];
                attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_ID, myTransactions.elementAt(index).getFloorRequestID());
                attr[1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
            }
            BFCP_MESS floorRelease = null;
            if (mode == RETRO_MODE)
                floorRelease = new BFCP_MESS(BFCP_MESS.FLOOR_RELEASE, confID, userID, transactionID, attr);
            else if (mode == NORMAL_MODE)
                floorRelease = new BFCPMessage(BFCP_MESS.FLOOR_RELEASE, confID, userID, transactionID, attr);
            floorRelease.generateMSG(outForServer);
        }
        return errCode;
    }

    /**
     * Sends a UserQuery message towards the server to retrieve info about a particular user.
     *
     * @param participantID ID of the user to get the information about
     * @throws NegativeIDException
     */
    public void userInfo(int participantID) throws NegativeIDException {
        if (participantID <= 0)
            throw new NegativeIDException();
        updateTransaction();
        BFCPAttribute[] attr;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[1];
            attr[0] = new BFCPAttribute(BFCPAttribute.BENEFICIARY_ID, participantID);
        } else {
            attr = new BFCPAttribute[2];
            attr[0] = new BFCPAttribute(BFCPAttribute.BENEFICIARY_ID, participantID);
            attr[1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS userQuery = null;
        if (mode == RETRO_MODE)
            userQuery = new BFCP_MESS(BFCP_MESS.USER_QUERY, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            userQuery = new BFCPMessage(BFCP_MESS.USER_QUERY, confID, userID, transactionID, attr);
        userQuery.generateMSG(outForServer);
    }

    /**
     * Sends a FloorQuery message towards the server to retrieve info about a particular floor.
     *
     * @param floorID ID of the floor to get the information about
     * @throws NegativeIDException
     */
    public void floorInfo(int floorID) throws NegativeIDException {
        if (floorID <= 0)
            throw new NegativeIDException();
        updateTransaction();
        BFCPAttribute[] attr;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[1];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID);
        } else {
            attr = new BFCPAttribute[2];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorID);
            attr[1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS floorQuery = null;
        if (mode == RETRO_MODE)
            floorQuery = new BFCP_MESS(BFCP_MESS.FLOOR_QUERY, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            floorQuery = new BFCPMessage(BFCP_MESS.FLOOR_QUERY, confID, userID, transactionID, attr);
        floorQuery.generateMSG(outForServer);
    }

    /**
     * Sends a FloorQuery message towards the server to retrieve info about a series of floors.
     *
     * @param floorIDs ID array of the floors to get the information about
     * @throws NegativeIDException
     */
    public void floorInfo(int[] floorIDs) throws NegativeIDException {
        for (int i = 0; i < floorIDs.length; i++)
            if (floorIDs[i] <= 0)
                throw new NegativeIDException();
        updateTransaction(floorIDs.length);
        BFCPAttribute[] attr;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[floorIDs.length];
            for (int i = 0; i < attr.length; i++)
                attr[i] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorIDs[i]);
        } else {
            attr = new BFCPAttribute[floorIDs.length + 1];
            for (int i = 0; i < floorIDs.length; i++)
                attr[i] = new BFCPAttribute(BFCPAttribute.FLOOR_ID, floorIDs[i]);
            attr[floorIDs.length] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS floorQuery = null;
        if (mode == RETRO_MODE)
            floorQuery = new BFCP_MESS(BFCP_MESS.FLOOR_QUERY, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            floorQuery = new BFCPMessage(BFCP_MESS.FLOOR_QUERY, confID, userID, transactionID, attr);
        floorQuery.generateMSG(outForServer);
    }

    /**
     * Deletes a (previously retrieved) floor from the list of the monitored floors that is kept within the engine,
     * then queries the server again for the remaining floors.
     *
     * @param floorID ID of the floor to delete from the list of observed floors
     * @return 0 if everything went fine
     *        -1 if the floor wasn't present in the operated floor list
     * @throws NegativeIDException
     */
    public int removeFloorInfo(int floorID) throws NegativeIDException {
        boolean found = false;
        int j = 0;
        while (j < floorInfo.size() && !found) {
            if (floorInfo.elementAt(j).getFloorID() == floorID) {
                found = true;
            } else
                j++;
        }
        if (found) {
            floorInfo.removeElementAt(j);
            int[] fl = new int[floorInfo.size()];
            for (int i = 0; i < fl.length; i++)
                fl[i] = floorInfo.elementAt(i).getFloorID();
            floorInfo(fl);
            return 0;
        } else
            return -1;
    }

    /**
     * Deletes a series (previously retrieved) floors from the list of the floors that is kept within the engine,
     * then queries the server again for the remaining floors.
     *
     * @param floorIDs ID of the floor to delete from the list of objects corresponding to floors
     * @throws NegativeIDException
     */
    public void removeFloorInfo(int[] floorIDs) throws NegativeIDException {
        for (int i = 0; i < floorIDs.length; i++) {
            boolean found = false;
            int j = 0;
            while (j < floorInfo.size() && !found) {
                if (floorInfo.elementAt(j).getFloorID() == floorIDs[i]) {
                    floorInfo.removeElementAt(j);
                    found = true;
                } else
                    j++;
            }
        }
        int[] fl = new int[floorInfo.size()];
        for (int i = 0; i < fl.length; i++)
            fl[i] = floorInfo.elementAt(i).getFloorID();
        floorInfo(fl);
    }

    /**
     * Deletes all the floors that are monitored by the user
     *
     * @throws NegativeIDException
     */
    public void removeAllFloorInfo() throws NegativeIDException {
        updateTransaction();
        BFCP_MESS floorQuery = null;
        if (mode == RETRO_MODE)
            floorQuery = new BFCP_MESS(BFCP_MESS.FLOOR_QUERY, confID, userID, transactionID);
        else if (mode == NORMAL_MODE)
            floorQuery = new BFCPMessage(BFCP_MESS.FLOOR_QUERY, confID, userID, transactionID);
        floorQuery.generateMSG(outForServer);
    }

    /**
     * Sends a FloorRequestQuery message towards the server to retrieve info about a particular floor request.
     *
     * @param floorRequestID ID of the floorRequest to get the information about
     * @throws NegativeIDException
     */
    public void floorRequestInfo(int floorRequestID) throws NegativeIDException {
        if (floorRequestID <= 0)
            throw new NegativeIDException();

        updateTransaction();
        BFCPAttribute[] attr;
        if (priority == PRIORITY_NORMAL) {
            attr = new BFCPAttribute[1];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_ID, floorRequestID);
        } else {
            attr = new BFCPAttribute[2];
            attr[0] = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_ID, floorRequestID);
            attr[1] = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
        }
        BFCP_MESS floorRequestQuery = null;
        if (mode == RETRO_MODE)
            floorRequestQuery = new BFCP_MESS(BFCP_MESS.FLOOR_REQUEST_QUERY, confID, userID, transactionID, attr);
        else if (mode == NORMAL_MODE)
            floorRequestQuery = new BFCPMessage(BFCP_MESS.FLOOR_REQUEST_QUERY, confID, userID, transactionID, attr);
        floorRequestQuery.generateMSG(outForServer);
    }

    /**
     * Sets the priority of the requests from the BFCP client
     *
     * @param prior one of the acceptable values
     * @throws UnsupportedChoiceException
     */
    public void setPriority(int prior) throws UnsupportedChoiceException {
        if (prior < PRIORITY_LOWEST || prior > PRIORITY_HIGHEST) {
            throw new UnsupportedChoiceException();
        } else
            priority = prior;
    }

    /**
     * Sets the mode the the BFCP client (RETRO_MODE vs. NORMAL_MODE)
     *
     * @param BFCPMode one of the acceptable values
     * @throws UnsupportedChoiceException
     */
    public void setMode(int BFCPMode) throws UnsupportedChoiceException {
        if (BFCPMode <= 0 || BFCPMode > RETRO_MODE) {
            throw new UnsupportedChoiceException();
        } else {
            mode = BFCPMode;
        }
    }

    /**
     * Sets the connection mode (More precisely the connection type of the TCP. Either by using TLS, or by using clear TCP
     *
     * @param newConnectionMode one of the acceptable values
     * @throws UnsupportedChoiceException
     */
    public void setConnectionMode(int newConnectionMode) throws UnsupportedChoiceException {
        if (newConnectionMode <= 0 || newConnectionMode > TCP_CONNECTION) {
            throw new UnsupportedChoiceException();
        } else {
            connectionMode = newConnectionMode;
        }
    }

    /**
     * Looks for the first floor request of the user that contains the given floor
     *
     * @param floor ID of the floor
     * @return Position of the floor request inside the list, -1 if not found
     */
    public int searchForFloor(int floor) {
        boolean existingFloor = false;
        int i = 0;
        while (i < myTransactions.size() && !existingFloor) {
            int[] temp = myTransactions.elementAt(i).getFloors();
            for (int j = 0; j < temp.length; j++) {
                if (temp[j] == floor)
                    existingFloor = true;
            }
            i++;
        }
        if (existingFloor)
            return i - 1;
        else
            return -1;
    }

    public int[] getFloorIdsFromFloorRequestId(int floorRequestId) {
        int i = searchForTransaction(floorRequestId);
        if (i > -1) {
            return myTransactions.elementAt(i).getFloors();
        }else
            return null;
    }

    /**
     * Looks for a floor request of the user
     *
     * @param floorRequest ID of the request of the floor
     * @return Position of the floor request inside the list, -1 if not found
     */
    private int searchForTransaction(int floorRequest) {
        boolean existingTransaction = false;
        int i = 0;
        while (i < myTransactions.size() && !existingTransaction) {
            if (myTransactions.elementAt(i).getFloorRequestID() == floorRequest) {
                existingTransaction = true;
            } else
                i++;
        }
        if (!existingTransaction)
            i = -1;
        return i;
    }

    /**
     * This updates the ID of the current transaction
     */
    private synchronized void updateTransaction() {
        if (transactionID < MAX_TRANSACTIONS)
            transactionID++;
        else
            transactionID = 1;
        validTransactionIDs.add(new Integer(transactionID));
    }

    /**
     * This updates the ID of the current transaction
     * The new ID is registered n times, once for each expected reply.
     *
     * @param n Number of replies expected for the transaction
     */
    private synchronized void updateTransaction(int n) {
        if (transactionID < MAX_TRANSACTIONS)
            transactionID++;
        else
            transactionID = 1;
        for (int i = 0; i < n; i++)
            validTransactionIDs.add(new Integer(transactionID));
    }

    /**
     * This ends a transaction from the list of the valid transactions
     */
    private synchronized void endTransaction(int trID) {
        if (trID != 0) {
            validTransactionIDs.remove(validTransactionIDs.indexOf(new Integer(trID)));
        }
    }

    /**
     * Whenever a Hello is sent towards the server, the user updates the supported primitives
     *
     * @param supp Content of the Hello reply
     */
    private synchronized void updateSupportedPrimitives(byte[] supp) {
        supportedPrimitives = new byte[supp.length];
        for (int i = 0; i < supp.length; i++)
            supportedPrimitives[i] = supp[i];
    }

    /**
     * Whenever a Hello is sent towards the server, the user updates the supported attributes
     *
     * @param supp Content of the Hello reply
     */
    private synchronized void updateSupportedAttributes(byte[] supp) {
        supportedAttributes = new byte[supp.length];
        for (int i = 0; i < supp.length; i++)
            supportedAttributes[i] = supp[i];
    }

    public byte[] getSupportedPrimitives() {
        return supportedPrimitives;
    }

    public byte[] getSupportedAttributes() {
        return supportedAttributes;
    }

    public FloorRequest[] getTransactionsList() {
        FloorRequest[] floorRequests = new FloorRequest[myTransactions.size()];
        for (int i = 0; i < floorRequests.length; i++) {
            floorRequests[i] = myTransactions.elementAt(i);
        }
        return floorRequests;
    }

    public int[] getMyFloors() {
        Vector<Integer> tempV = new Vector<Integer>();
        for (int i = 0; i < myTransactions.size(); i++) {
            if (myTransactions.elementAt(i).getStatus() == FloorRequest.GRANTED && myTransactions.elementAt(i).getBeneficiaryID() == userID) {
                int[] temp2 = myTransactions.elementAt(i).getFloors();
                for (int j = 0; j < temp2.length; j++) {
                    tempV.add(new Integer(temp2[j]));
                }
            }
        }
        int[] temp = new int[tempV.size()];
        for (int i = 0; i < tempV.size(); i++)
            temp[i] = tempV.elementAt(i).intValue();
        return temp;
    }

    public Participant[] getUserList() {
        Participant[] temp = new Participant[participantInfo.size()];
        for (int i = 0; i < temp.length; i++)
            temp[i] = participantInfo.elementAt(i);
        return temp;
    }

    public FloorInfo[] getObservedFloorList() {
        FloorInfo[] temp = new FloorInfo[floorInfo.size()];
        for (int i = 0; i < temp.length; i++)
            temp[i] = floorInfo.elementAt(i);
        return temp;
    }

    /**
     * Removes one of the monitored users from the list.
     * The user is pushed out of the list.
     *
     * @param userId ID of the operated user
     */
    public boolean deleteUser(int userId) {
        // Pull the user out of the list of the monitored users (e.g., when the User leaves)
        boolean found = false;
        int i = 0;
        while (i < participantInfo.size() && !found) {
            if (participantInfo.elementAt(i).getUserId() == userId)
                found = true;
            else
                i++;
        }
        if (found)
            participantInfo.remove(participantInfo.indexOf(participantInfo.elementAt(i)));
        return found;
    }

    /**
     * Cleans the FloorRequest list by pulling out all the floor requests whose status is 4, 5, 6 or 7.
     */
    public synchronized void cleanFloorRequestList() {
        Vector<Integer> ids = new Vector<Integer>();
        for (int i = 0; i < myTransactions.size(); i++) {
            if (myTransactions.elementAt(i).getStatus() == FloorRequest.DENIED || myTransactions.elementAt(i).getStatus() == FloorRequest.CANCELLED || myTransactions.elementAt(i).getStatus() == FloorRequest.RELEASED
                || myTransactions.elementAt(i).getStatus() == FloorRequest.REVOKED)
                ids.add(new Integer(myTransactions.elementAt(i).getFloorRequestID()));
        }
        for (int i = 0; i < ids.size(); i++) {
            int j = 0;
            boolean found = false;
            while (j < myTransactions.size() && !found) {
                if (myTransactions.elementAt(j).getFloorRequestID() == ids.elementAt(i).intValue()) {
                    myTransactions.remove(myTransactions.elementAt(j));
                    found = true;
                } else
                    j++;
            }
        }
    }

    public long getConferenceID () {
        return confID;
    }

    public int getUserID () {
        return userID;
    }

    public int getTransactionID () {
        return transactionID;
    }

    public int getPriority () {
        return priority;
    }

    public ConcurrentHashMap<Integer,Participant> getParticipantsMap() {
        return participantsMap;
    }

    public class Chair {
        /**
         * These constants defines possible policies for the chair. The policy is the way the chair excercises a window of choice when receiving new BFCP requests from other participants.
         * Specifically, the policy represents the reaction the chair will have towards other participants' BFCP requests.
         * No matter what the actual policy is currently set, the chair will always have the opportunity to accept/deny a request, according to the BFCP application
         * that is actually running on the machine. That means that the chair will be always able to both receive asynchronous requests from the server through the
         * BFCPDispatcher and directly manage the requests from other participants through his/her instance of the Chair class.
         * The policy, therefore, is somehing that is recognized and managed by the BFCPControlCenter class, which has the duty of asking the BFCP client whether he/she
         * wants to accept or deny a floor request from another participant.
         */
        public static final int ALWAYS_ACCEPT = 1;            // Whenever a new BFCP request comes, it is automatically accepted. No asynchronous request to the application is sent
        public static final int ONLY_TRUSTED = 2;            // Trusted peers are automatically accepted. In any other case, a message is sent towards the application to ask for the decision
        public static final int HIGH_PRIORITY = 3;            // Whenever an "high priority" request comes (PRIORITY_HIGH or higher), it is immediately accepted. In any other case, a message is sent towards the application
        public static final int ALWAYS_DENY = 4;            // Whenever a new BFCP request comes, it is automatically denied. No asynchronous request to the application is sent
        /**
         * The Chair is a particular role and carries the duty of managing conference floors, thus accepting or denying requests coming from ther participants.
         * These attributes keep track of the list of requests coming from the conference users, of the list of floors this user is "chairing", and the policy
         * this user is enabling in order to react to incoming BFCP requests. The enabling of this class is possible with the beTheChair() method of BFCPControlCenter,
         * and will result in the start of a Chair structure which will enable users to both asynchronously access through the BFCPDispatcher and synchronously access
         * through the instance of Chair this object returns to the invoking application.
         */
        private Vector<FloorRequest> usersRequests;    // Pending requests from the other users (whether they must be replied to depends on the policy)
        private Vector<Integer> chairFloors;    // Conference floors managed by the user, as a chair
        private Vector<Integer> trustedUsers;    // List of the trusted users, whose requests are always accepted
        private int policy;            // The policy is set of rules that is used to establish how to react to new requests from other users
        /**
         * Default constructor
         */
        private Chair() {
            usersRequests = new Vector<FloorRequest>();
            chairFloors = new Vector<Integer>();
            trustedUsers = new Vector<Integer>();
            trustedUsers.add(new Integer(userID));
            policy = ONLY_TRUSTED;
        }

        /**
         * Constructor with exclusive deal of a floor
         *
         * @param floor ID of the floor the user is going to handle
         * @throws NegativeIDException
         */
        private Chair(int floor) throws NegativeIDException {
            this();
            if (floor <= 0)
                throw new NegativeIDException();
            chairFloors.add(new Integer(floor));
        }

        /**
         * Constructor with exclusive deal of multiple floors
         *
         * @param floors ID of the floors the user is going to handle
         * @throws NegativeIDException
         */
        private Chair(int floors[]) throws NegativeIDException {
            this();
            for (int i = 0; i < floors.length; i++)
                if (floors[i] <= 0)
                    throw new NegativeIDException();
            for (int i = 0; i < floors.length; i++)
                chairFloors.add(new Integer(floors[i]));
        }

        // *******************
        // Getters and Setters
        // *******************

        public FloorRequest[] getPendingRequests() {
            Vector<FloorRequest> temp = new Vector<FloorRequest>();
            for (int i = 0; i < usersRequests.size(); i++) {
                if (usersRequests.elementAt(i).getStatus() == FloorRequest.PENDING)
                    temp.add(usersRequests.elementAt(i));
            }
            FloorRequest[] pending = new FloorRequest[temp.size()];
            for (int i = 0; i < pending.length; i++)
                pending[i] = temp.elementAt(i);
            return pending;
        }

        public FloorRequest[] getAcceptedRequests() {
            Vector<FloorRequest> temp = new Vector<FloorRequest>();
            for (int i = 0; i < usersRequests.size(); i++) {
                if (usersRequests.elementAt(i).getStatus() == FloorRequest.ACCEPTED)
                    temp.add(usersRequests.elementAt(i));
            }
            FloorRequest[] accepted = new FloorRequest[temp.size()];
            for (int i = 0; i < accepted.length; i++)
                accepted[i] = temp.elementAt(i);
            return accepted;
        }

        public FloorRequest[] getAllRequests() {
            FloorRequest[] temp = new FloorRequest[usersRequests.size()];
            for (int i = 0; i < temp.length; i++)
                temp[i] = usersRequests.elementAt(i);
            return temp;
        }

        public int[] getChairFloors() {
            int[] floors = new int[chairFloors.size()];
            for (int i = 0; i < chairFloors.size(); i++)
                floors[i] = chairFloors.elementAt(i).intValue();
            return floors;
        }

        public int acceptFloorRequest(int floorRequestID) throws NegativeIDException {
            if (floorRequestID <= 0)
                throw new NegativeIDException();
            int errCode = 0;
            int index = searchForRequest(floorRequestID, FloorRequest.PENDING);
            if (index == -1) {
                errCode = -1;
            } else {
                chairOps(index, 512);
            }
            return errCode;
        }

        public int revokeFloorRequest(int floorRequestID) throws NegativeIDException {
            if (floorRequestID <= 0)
                throw new NegativeIDException();
            int errCode = 0, index = searchForRequest(floorRequestID, FloorRequest.ACCEPTED);
            if (index == -1)
                index = searchForRequest(floorRequestID, FloorRequest.GRANTED);
            if (index == -1) {
                errCode = -1;
            } else {
                chairOps(index, 1792);
            }
            return errCode;
        }

        public void revokeFloorRequest(int floorRequestID, int[] floors) throws NegativeIDException {
            if (floorRequestID <= 0)
                throw new NegativeIDException();
            chairOps(1792, floors, floorRequestID);
        }

        public int denyFloorRequest(int floorRequestID) throws NegativeIDException {
            if (floorRequestID <= 0)
                throw new NegativeIDException();
            int errCode = 0;
            int index = searchForRequest(floorRequestID, FloorRequest.PENDING);
            if (index == -1) {
                errCode = -1;
            } else {
                chairOps(index, 1024);
            }
            return errCode;
        }

        /**
         * Sends the ChairAction to the server
         *
         * @param index   Index of the request within the list
         * @param command FRstatus constant
         */
        private synchronized void chairOps(int index, int command) {
            updateTransaction();
            BFCPAttribute requestStatus = new BFCPAttribute(BFCPAttribute.REQUEST_STATUS, command);
            BFCPAttribute overallRequestStatus = new BFCPAttribute(BFCPAttribute.OVERALL_REQUEST_STATUS, usersRequests.elementAt(index).getFloorRequestID(), requestStatus);
            BFCPAttribute requestStatus2 = new BFCPAttribute(BFCPAttribute.REQUEST_STATUS, 0);
            int[] requestedFloors = usersRequests.elementAt(index).getFloors();
            BFCPAttribute[] floorRequestStatus = new BFCPAttribute[requestedFloors.length];
            for (int j = 0; j < requestedFloors.length; j++) {
                floorRequestStatus[j] = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_STATUS, requestedFloors[j], requestStatus2);
            }
            BFCPAttribute[] attr = new BFCPAttribute[floorRequestStatus.length + 1];
            attr[0] = overallRequestStatus;
            for (int j = 1; j < floorRequestStatus.length + 1; j++)
                attr[j] = floorRequestStatus[j - 1];
            BFCPAttribute floorRequestInfo = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_INFORMATION, usersRequests.elementAt(index).getFloorRequestID(), attr);
            BFCP_MESS chairAction = null;
            if (priority != PRIORITY_NORMAL) {
                BFCPAttribute prior = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
                BFCPAttribute[] attr2 = new BFCPAttribute[2];
                attr2[0] = floorRequestInfo;
                attr2[1] = prior;
                if (mode == RETRO_MODE)
                    chairAction = new BFCP_MESS(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, attr2);
                else if (mode == NORMAL_MODE)
                    chairAction = new BFCPMessage(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, attr2);
            } else {
                if (mode == RETRO_MODE)
                    chairAction = new BFCP_MESS(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, floorRequestInfo);
                else if (mode == NORMAL_MODE)
                    chairAction = new BFCPMessage(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, floorRequestInfo);
            }

            chairAction.generateMSG(outForServer);
            switch (command) {
                case 512:
                    usersRequests.elementAt(index).setStatus(FloorRequest.ACCEPTED);
                    break;
                case 1024:
                    usersRequests.removeElementAt(index);
                    break;
                case 1792:
                    usersRequests.removeElementAt(index);
                    break;
            }
        }

        /**
         * Sends the ChairAction to the server concerning a certain group of floors (do not delete the requests)
         *
         * @param command FRstatus constant
         */
        private synchronized void chairOps(int command, int[] floors, int fReqID) {
            updateTransaction();

            BFCPAttribute requestStatus = new BFCPAttribute(BFCPAttribute.REQUEST_STATUS, command);
            BFCPAttribute overallRequestStatus = new BFCPAttribute(BFCPAttribute.OVERALL_REQUEST_STATUS, fReqID, requestStatus);
            BFCPAttribute requestStatus2 = new BFCPAttribute(BFCPAttribute.REQUEST_STATUS, 0);
            int[] requestedFloors = floors;
            BFCPAttribute[] floorRequestStatus = new BFCPAttribute[requestedFloors.length];
            for (int j = 0; j < requestedFloors.length; j++) {
                floorRequestStatus[j] = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_STATUS, requestedFloors[j], requestStatus2);
            }
            BFCPAttribute[] attr = new BFCPAttribute[floorRequestStatus.length + 1];
            attr[0] = overallRequestStatus;
            for (int j = 1; j < floorRequestStatus.length + 1; j++)
                attr[j] = floorRequestStatus[j - 1];
            BFCPAttribute floorRequestInfo = new BFCPAttribute(BFCPAttribute.FLOOR_REQUEST_INFORMATION, fReqID, attr);
            BFCP_MESS chairAction = null;
            if (priority != PRIORITY_NORMAL) {
                BFCPAttribute prior = new BFCPAttribute(BFCPAttribute.PRIORITY, priority);
                BFCPAttribute[] attr2 = new BFCPAttribute[2];
                attr2[0] = floorRequestInfo;
                attr2[1] = prior;
                if (mode == RETRO_MODE)
                    chairAction = new BFCP_MESS(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, attr2);
                else if (mode == NORMAL_MODE)
                    chairAction = new BFCPMessage(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, attr2);
            } else {
                if (mode == RETRO_MODE)
                    chairAction = new BFCP_MESS(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, floorRequestInfo);
                else if (mode == NORMAL_MODE)
                    chairAction = new BFCPMessage(BFCP_MESS.CHAIR_ACTION, confID, userID, transactionID, floorRequestInfo);
            }

            chairAction.generateMSG(outForServer);
        }

        public void addFloor(int floor) throws NegativeIDException {
            if (floor <= 0)
                throw new NegativeIDException();
            chairFloors.add(new Integer(floor));
            floorInfo(getChairFloors());
        }

        public void removeFloor(int floor) throws NegativeIDException {
            if (floor <= 0)
                throw new NegativeIDException();
            chairFloors.remove(new Integer(floor));
            removeFloorInfo(floor);
        }

        public void setPolicy(int pol) throws UnsupportedChoiceException {
            if (pol <= 0 || pol > ALWAYS_DENY)
                throw new UnsupportedChoiceException();
            policy = pol;
        }

        /* *************************
         * Interpretation of events
         * *************************
         * The following methods react to the requests coming from the server, according to the policy,
         * and forward what the application has to decide to the BFCPDispatcher.
         */
        public synchronized void addRequestLite(FloorRequest request) {
            // Add a floor request to the list of the pending requests (lite version)
            usersRequests.add(request);
        }

        private synchronized void addRequest(FloorRequest request) throws NegativeIDException {
            // Add a floor request to the list of the pending requests, according to the policy
            usersRequests.add(request);

            if (isTrusted(request.getBeneficiaryID()) == true || policy == ALWAYS_ACCEPT || (policy == HIGH_PRIORITY && request.getPriority() >= PRIORITY_HIGH)) {
                // Should always be accepted according to the policy
                acceptFloorRequest(request.getFloorRequestID());
            } else if (policy == ALWAYS_DENY) {
                // Should always be denied according to the policy
                denyFloorRequest(request.getFloorRequestID());
            } else {
                BFCPChairRequestInfo inf = new BFCPChairRequestInfo(request.getBeneficiaryID(), request.getFloors(), request.getFloorRequestID());
                BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.chairRequest, inf);
            }
        }

        /**
         * Remove a request from the list
         *
         * @param requestID ID of the request
         */
        private synchronized void releaseRequest(int requestID) throws NegativeIDException {
            int index = searchForRequest(requestID, FloorRequest.PENDING);
            if (index != -1)
                usersRequests.removeElementAt(index);
        }

        public void addTrustedUser(int userID) throws NegativeIDException {
            if (userID <= 0)
                throw new NegativeIDException();
            trustedUsers.add(new Integer(userID));
        }

        public void removeTrustedUser(int userID) throws NegativeIDException {
            if (userID <= 0)
                throw new NegativeIDException();
            trustedUsers.remove(new Integer(userID));
        }

        public int[] getTrustedUsers() {
            int[] temp = new int[trustedUsers.size()];
            for (int i = 0; i < temp.length; i++)
                temp[i] = trustedUsers.elementAt(i).intValue();
            return temp;
        }

        // *************************
        // Utils related to the Chair
        // *************************

        /**
         * Returns -1 if the request is not in the list otherwise the index of the floorRequest
         */
        public int searchForRequest(int requestID, int status) {
            boolean found = false;
            int i = 0;
            while (i < usersRequests.size() && !found) {
                if (usersRequests.elementAt(i).getFloorRequestID() == requestID && usersRequests.elementAt(i).getStatus() == status)
                    found = true;
                else
                    i++;
            }
            if (!found)
                i = -1;
            return i;
        }

        public boolean isTrusted(int usID) {
            boolean found = false;
            int i = 0;
            while (i < trustedUsers.size() && !found) {
                if (trustedUsers.elementAt(i).intValue() == usID)
                    found = true;
                else
                    i++;
            }
            return found;
        }

        public boolean isChairFloor(int floorID) {
            // Check if a certain floor is managed by this user
            boolean found = false;
            int i = 0;
            while (i < chairFloors.size() && !found) {
                if (chairFloors.elementAt(i).intValue() == floorID)
                    found = true;
                else
                    i++;
            }
            return found;
        }
    }

    /**
     * Internal class to handle concurrently the messages from the server through the Threads of the Java framework.
     * The model executed in here is based on a producer/consumer threading approach.
     * This thread listens for the messages from the server. Whenever it reads a new message, according to the primitive it spawns
     * a worker thread running the matching handler, which ends as soon as the message has been processed.
     */
    private class Dispatcher extends Thread {
        private final int MAX_BUFFER_SIZE = 65535;
        private boolean status;

        public Dispatcher() {
            status = true;
        }

        public void stopExecution() {
            status = false;
        }

        public void run() {
            byte[] dataFromServer = null;
            while (status) {
                try {
                    int ver = inFromServer.readByte();
                    int primitive = inFromServer.readByte();
                    int dim = 0xffff & inFromServer.readShort();    // unsigned short
                    if (dim <= MAX_BUFFER_SIZE) {
                        if (mode == NORMAL_MODE)
                            dim *= 4;
                        dataFromServer = new byte[dim];
                    } else
                        ver = 0;
                    // Reads other fields from the common header and check that everything is fine
                    long conf = inFromServer.readInt() & 0xffffffffL; // unsigned int
                    int trID = 0xffff & inFromServer.readShort();    // unsigned short
                    int usID = 0xffff & inFromServer.readShort();    // unsigned short

                    boolean trOK = false;
                    if (trID == 0)
                        trOK = true;
                    int i = 0;
                    while (i < validTransactionIDs.size() && trOK != true) {
                        if (validTransactionIDs.get(i).intValue() == trID)
                            trOK = true;
                        else
                            i++;
                    }
                    if (ver == BFCP_MESS.ver_blank && trOK == true && conf == confID && usID == userID) {
                        // Ok reads the message and start the dispatching
                        if (dim != 0) {
                            inFromServer.readFully(dataFromServer, 0, dim);
                        }
                        // Dispatches the message
                        switch (primitive) {
                            /*
                             * Message primitives: FloorRequestStatus
                             */
                            case BFCP_MESS.FLOOR_REQUEST_STATUS:
                                floorRequestStatus = new Thread(new FloorRequestStatus(dataFromServer, trID));
                                floorRequestStatus.start();
                                break;

                            /*
                             * Message primitives: UserStatus
                             */
                            case BFCP_MESS.USER_STATUS:
                                userStatus = new Thread(new UserStatus(dataFromServer, trID, usID));
                                userStatus.start();
                                break;

                            /*
                             * Message primitives: FloorStatus
                             */
                            case BFCP_MESS.FLOOR_STATUS:
                                floorStatus = new Thread(new FloorStatus(dataFromServer, trID));
                                floorStatus.start();
                                break;

                            /*
                             * Message primitives: ChairActionAck
                             */
                            case BFCP_MESS.CHAIR_ACTION_ACK:
                                chairActionAck = new Thread(new ChairActionAck(dataFromServer, trID));
                                chairActionAck.start();
                                break;

                            /*
                             * Message primitives: HelloAck
                             */
                            case BFCP_MESS.HELLO_ACK:
                                helloAck = new Thread(new HelloAck(dataFromServer, trID));
                                helloAck.start();
                                break;

                            /*
						 * Message primitives: Error
						 */
                            case BFCP_MESS.ERROR:
                                Thread t = new Thread(new Error(dataFromServer, trID));
                                t.start();
                                break;

                            /*
                             * Default case: unknown primitive time
                             */
                            default:
                                Logger.getInstance().println("BFCP", "Unknown primitive");
                                break;
                        }
                    } else {
                        Logger.getInstance().println("BFCP", "Common header not valid");
                        inFromServer.readFully(dataFromServer, 0, dim);
                    }
                } catch (IOException e) {
                    Logger.getInstance().println("BFCP", "Leaving BFCPControlCenter");
                    stopExecution();
                }
                try {
                    // A little sleep to let the other threads to do their job
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private class Error implements Runnable {
        // Error message received from the server
        private byte[] data;
        private int currentTransactionID;

        public Error(byte[] dataFromServer, int trID) {
            data = dataFromServer;
            currentTransactionID = trID;
        }

        public void run() {
            // Analyzes the error
            BFCPAttribute attr[] = BFCPMessage.getAttributesFromMess(data);
            int[] codeSpec = attr[0].getContentMN();
            int i, errorCode = codeSpec[0];
            int[] errorSpecificDetails = null;
            String errorInfo = "";
            if (codeSpec.length > 1) {
                errorSpecificDetails = new int[codeSpec.length - 1];

                for (i = 1; i < codeSpec.length; i++)
                    errorSpecificDetails[i - 1] = codeSpec[i];
            }
            if (attr.length > 1) {
                errorInfo = attr[1].getContentS();
            }

            endTransaction(currentTransactionID);

            // Calls the right method of the dispatcher
            if (codeSpec.length > 1) {
                BFCPError e = new BFCPError(errorCode, errorInfo, errorSpecificDetails);
                BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.error, e);
            }else {
                BFCPError e = new BFCPError(errorCode, errorInfo);
                BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.error, e);
            }
        }
    }

    /**
     * Internal class to handle concurrently the messages from the server through the Threads of the Java framework.
     * The model executed in here is based on a producer/consumer threading approach.
     * Here the message coming from the server is a <FloorRequestStatus> primitive, which is notified to the server for different purposes.
     * It keeps track of the status of a new floor request (i.e., a new floor request from a user, and in response to a previous FloorRequest from this user,
     * or in response to a FloorRequest from another user, when this user is interested in the status of conference floors)
     */
    private class FloorRequestStatus implements Runnable {
        // Floor request received from the server
        private byte[] data;
        private int currentTransactionID;

        public FloorRequestStatus(byte[] dataFromServer, int trID) {
            data = dataFromServer;
            currentTransactionID = trID;
        }

        public void run() {
            // Analyzes the floor request
            BFCPAttribute floorRequestInfo[] = BFCPMessage.getAttributesFromMess(data);
            BFCPAttribute[] internals;
            BFCPAttribute[] interInternals;
            int i, floorRequestID = floorRequestInfo[0].getContentN();
            int st = 0, qu = 0, beneficiary = 0, requestedBy = 0, ty, priority = PRIORITY_NORMAL, j;
            String userDisplayName = null;
            internals = floorRequestInfo[0].getInternalAttr();
            Vector<Integer> floorIDSV = new Vector<Integer>();
            for (j = 0; j < internals.length; j++) {
                ty = internals[j].getType();
                switch (ty) {
                    case BFCPAttribute.PRIORITY:
                        priority = internals[j].getContentN();
                        break;
                    case BFCPAttribute.BENEFICIARY_INFORMATION:
                        beneficiary = internals[j].getContentN();
                        interInternals = internals[j].getInternalAttr();
                        if (interInternals != null) {
                            userDisplayName = interInternals[0].getContentS();
                            interInternals[1].getContentS();
                        }
                        break;
                    case BFCPAttribute.REQUESTED_BY_INFORMATION:
                        requestedBy = internals[j].getContentN();
                        break;
                    case BFCPAttribute.FLOOR_REQUEST_STATUS:
                        floorIDSV.add(new Integer(internals[j].getContentN()));
                        break;

                    case BFCPAttribute.OVERALL_REQUEST_STATUS:
                        int[] multi = internals[j].getInternalAttr()[0].getContentMN();
                        st = multi[0];
                        qu = multi[1];
                        break;
                }
            }
            int[] floorIDs = new int[floorIDSV.size()];
            for (i = 0; i < floorIDSV.size(); i++)
                floorIDs[i] = floorIDSV.elementAt(i).intValue();
            FloorRequest newReq;
            // Updates the local data structures according to possible duplications
            int index = searchForTransaction(floorRequestID);
            if (index == -1) {
                newReq = new FloorRequest(floorRequestID, floorIDs, (short) st, (short) qu, beneficiary, requestedBy, priority);
                myTransactions.add(newReq);
            } else {
                myTransactions.elementAt(index).setStatus((short) st);
                myTransactions.elementAt(index).setQueuePosition((short) qu);
            }
            if (st != FloorRequest.ACCEPTED)
                endTransaction(currentTransactionID);
            // Calls the right method of the dispatcher
            BFCPFloorRequestInfo details = new BFCPFloorRequestInfo(floorRequestID, st, qu, userDisplayName);
            BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.floorRequestStatus, details);
        }
    }

    /**
     * Internal class to handle concurrently the messages from the server through the Threads of the Java framework.
     * The model executed in here is based on a producer/consumer threading approach.
     * Here the message coming from the server is a <UserStatus> primitive, which is received from the server.
     * It keeps track of the status of a participant (e.g., possible floor requests coming from her/him).
     */
    private class UserStatus implements Runnable {
        byte[] data;
        int transactionID;
        int userId;

        public UserStatus(byte[] dataFromServer, int trID, int usID) {
            data = dataFromServer;
            transactionID = trID;
            userId = usID;
        }

        public void run() {
            // Effectively analyzed the User Status message from the server
            BFCPAttribute[] attributes = BFCPMessage.getAttributesFromMess(data);
            BFCPAttribute[] internalAttr = attributes[0].getInternalAttr();
            String userDisplayName = internalAttr[0].getContentS();
            String userUri = internalAttr[1].getContentS();
            int beneficiary = 0, requestedBy = 0, i;
            beneficiary = attributes[0].getContentN();
            if (attributes.length > 1) {
                FloorRequest[] myTransactions = new FloorRequest[attributes.length - 1];
                BFCPAttribute[] internals;
                for (i = 0; i < myTransactions.length; i++) {
                    BFCPAttribute floorRequestInfo = attributes[i + 1];
                    int floorRequestID = floorRequestInfo.getContentN();
                    int st = 0, qu = 0, ty, priority = PRIORITY_NORMAL, j;
                    internals = floorRequestInfo.getInternalAttr();
                    Vector<Integer> floorIDSV = new Vector<Integer>();
                    for (j = 0; j < internals.length; j++) {
                        ty = internals[j].getType();
                        switch (ty) {
                            case BFCPAttribute.PRIORITY:
                                priority = internals[j].getContentN();
                                break;
                            case BFCPAttribute.BENEFICIARY_INFORMATION:
                                if (beneficiary == 0)
                                    beneficiary = internals[j].getContentN();
                                break;
                            case BFCPAttribute.REQUESTED_BY_INFORMATION:
                                requestedBy = internals[j].getContentN();
                                break;
                            case BFCPAttribute.FLOOR_REQUEST_STATUS:
                                floorIDSV.add(new Integer(internals[j].getContentN()));
                                break;
                            case BFCPAttribute.OVERALL_REQUEST_STATUS:
                                int[] multi = internals[j].getInternalAttr()[0].getContentMN();
                                st = multi[0];
                                qu = multi[1];
                                break;
                        }
                    }
                    int[] floorIDs = new int[floorIDSV.size()];
                    for (j = 0; j < floorIDSV.size(); j++)
                        floorIDs[j] = floorIDSV.elementAt(j).intValue();
                    myTransactions[i] = new FloorRequest(floorRequestID, floorIDs, (short) st, (short) qu, beneficiary, requestedBy, priority);
                }
                // Updates the participant's floor requests
                int k = 0;
                boolean found = false;
                while (k < participantInfo.size() && !found) {
                    if (participantInfo.elementAt(k).getUserId() == beneficiary)
                        found = true;
                    else
                        k++;
                }
                if (found) {
                    participantInfo.elementAt(k).setTransactions(myTransactions);
                    if (participantsMap.containsKey(beneficiary)) {
                        participantsMap.get(beneficiary).setTransactions(myTransactions);
                    }
                } else {
                    Participant temp2 = new Participant(beneficiary, userUri, userDisplayName, myTransactions);
                    participantInfo.add(temp2);
                    participantsMap.put(new Integer(beneficiary), temp2);
                }
            } else {
                Participant temp2 = new Participant(beneficiary, userUri, userDisplayName);
                participantInfo.add(temp2);
                participantsMap.put(new Integer(beneficiary), temp2);
            }
            endTransaction(transactionID);

            // Manages the pending ChairRequests from this user
            if (pendingChairRequests.containsKey(beneficiary)) {
                for (BFCPChairRequestInfo bfcpChairRequestInfo : pendingChairRequests.get(beneficiary)) {
                    BFCPDispatcher.managePendingChairRequest(confID, userID, bfcpChairRequestInfo);
                }
                pendingChairRequests.remove(Integer.valueOf(beneficiary));
            }
            // Dispatch the event
            BFCPDispatcher.dispatchEvent(confID, beneficiary, BFCPDispatcher.BFCPType.userStatus, String.valueOf(beneficiary));
        }
    }

    /**
     * Internal class to handle concurrently the messages from the server through the Threads of the Java framework.
     * The model executed in here is based on a producer/consumer threading approach.
     * Here the message coming from the server is a <FloorStatus> primitive, which is received from the server.
     * It keeps track of the status of a floor (e.g., a new user is allocated in this floor, or the status of the floor changed, so on and so forth)
     * Additional operations may be executed when the operated floor is a one of those this client is actually chairing
     */
    private class FloorStatus implements Runnable {
        private byte[] data;
        private int currentTransactionID;

        public FloorStatus(byte[] dataFromServer, int trID) {
            data = dataFromServer;
            currentTransactionID = trID;
        }

        public void run() {
            // Effectively analyzes the Floor Status message
            BFCPAttribute[] internals;
            BFCPAttribute[] interInternals;
            int j, floorRequestID, st, qu, floor, i, ty;
            BFCPAttribute[] attr = BFCPMessage.getAttributesFromMess(data);
            int floorID = 0;
            Vector<FloorRequest> floorRequestsV = new Vector<FloorRequest>();
            for (i = 0; i < attr.length; i++) {
                ty = attr[i].getType();
                if (ty == BFCPAttribute.FLOOR_ID)
                    floorID = attr[i].getContentN();
                else if (ty == BFCPAttribute.FLOOR_REQUEST_INFORMATION) {
                    internals = attr[i].getInternalAttr();
                    floorRequestID = attr[i].getContentN();
                    floor = 0;
                    st = 0;
                    qu = 0;
                    int beneficiary = 0, requestedBy = 0, subty, priority = PRIORITY_NORMAL;
                    // Update the local structure
                    for (j = 0; j < internals.length; j++) {
                        subty = internals[j].getType();
                        switch (subty) {
                            case BFCPAttribute.PRIORITY:
                                priority = internals[j].getContentN();
                                break;
                            case BFCPAttribute.BENEFICIARY_INFORMATION:
                                beneficiary = internals[j].getContentN();
                                interInternals = internals[j].getInternalAttr();
                                if (interInternals != null) {
                                    interInternals[0].getContentS();
                                    interInternals[1].getContentS();
                                }
                                break;
                            case BFCPAttribute.REQUESTED_BY_INFORMATION:
                                requestedBy = internals[j].getContentN();
                                break;
                            case BFCPAttribute.FLOOR_REQUEST_STATUS:
                                floor = internals[j].getContentN();
                                break;

                            case BFCPAttribute.OVERALL_REQUEST_STATUS:
                                int[] multi = internals[j].getInternalAttr()[0].getContentMN();
                                st = multi[0];
                                qu = multi[1];
                                break;
                        }
                    }
                    floorRequestsV.add(new FloorRequest(floorRequestID, floor, (short) st, (short) qu, beneficiary, requestedBy, priority));
                }
            }
            if (floorRequestsV.size() > 0) {
                FloorRequest[] floorRequests = new FloorRequest[floorRequestsV.size()];
                for (i = 0; i < floorRequests.length; i++)
                    floorRequests[i] = floorRequestsV.elementAt(i);
                boolean found = false;
                int k = 0;
                while (k < floorInfo.size() && !found) {
                    if (floorInfo.elementAt(k).getFloorID() == floorID) {
                        found = true;
                    } else
                        k++;
                }
                // Updates the local data structures according to some possible duplications
                if (found)
                    floorInfo.elementAt(k).setRequests(floorRequests);
                else
                    floorInfo.add(new FloorInfo(floorID, floorRequests));
                // On a chaired floor, the chair handles the new and released requests
                if (imChair != null) {
                    if (imChair.isChairFloor(floorID) == true) {
                        for (i = 0; i < floorRequests.length; i++) {
                            try {
                                if (floorRequests[i].getStatus() == FloorRequest.PENDING) {
                                    imChair.addRequest(floorRequests[i]);
                                } else if (floorRequests[i].getStatus() == FloorRequest.CANCELLED) {
                                    imChair.releaseRequest(floorRequests[i].getFloorRequestID());
                                }
                            } catch (NegativeIDException e) {
                                e.printStackTrace();
                            }
                        }
                        BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.floorStatus, floorID);
                    } else
                        BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.floorStatus, floorID);
                } else
                    BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.floorStatus, floorID);
            } else {
                // No requests on the floor: an observed floor keeps its entry, without requests
                int k = 0;
                while (k < floorInfo.size() && floorInfo.elementAt(k).getFloorID() != floorID)
                    k++;
                if (k < floorInfo.size())
                    floorInfo.elementAt(k).setRequests(null);
                else
                    floorInfo.add(new FloorInfo(floorID));
                BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.floorStatus, floorID);
            }
            // Ends the transaction
            endTransaction(currentTransactionID);
        }
    }

    /**
     * Internal class to handle concurrently the messages from the server through the Threads of the Java framework.
     * The model executed in here is based on a producer/consumer threading approach.
     * Here the message coming from the server is a <ChairActionAck> primitive, which is notified by the server, and tells the client that a previous ChairAction has been received and managed.
     */
    private class ChairActionAck implements Runnable {
        private byte[] data;
        private int currentTransactionID;

        public ChairActionAck(byte[] dataFromServer, int trID) {
            data = dataFromServer;
            currentTransactionID = trID;
        }

        public void run() {
            // Ends the transaction to release the local transaction ID
            endTransaction(currentTransactionID);
            // Calls the right method of the dispatcher
            BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.chairAck, 0);
        }
    }

    /**
     * Internal class to handle concurrently the messages from the server through the Threads of the Java framework.
     * The model executed in here is based on a producer/consumer threading approach.
     * Here the message coming from the server is a <HelloAck> primitive, which is received from the server as a reply to a previous Hello
     * The client side assumes the server capabilities coming from the data of message without any additional further check on the server capabilities.
     */
    private class HelloAck implements Runnable {
        private byte[] data;
        private int currentTransactionID;

        public HelloAck(byte[] dataFromServer, int trID) {
            data = dataFromServer;
            currentTransactionID = trID;
        }

        public void run() {
            // Update the arrays of supported primitives and attributes
            int pointer = 0;
            int length, i, j;
            if (mode == RETRO_MODE) {
                length = data[1];
                byte[] temp = new byte[(length - 2) / 2];
                for (i = 3, j = 0; i < length; i += 2) {
                    if (data[i] != 0)
                        temp[j] = data[i];
                    j++;
                }
                updateSupportedPrimitives(temp);
                temp = new byte[(data[length + 1] - 6) / 2];
                for (i = length + 3, j = 0; i < data[length + 1] + length - 4; i += 2, j++) {
                    temp[j] = data[i];
                }
                updateSupportedAttributes(temp);
            } else if (mode == NORMAL_MODE) {
                // Supported primitives
                length = data[1];
                pointer = 2;
                byte[] temp = new byte[length - 2];
                for (i = pointer; i < length; i++) {
                    temp[i - 2] = data[i];
                    pointer++;
                }
                updateSupportedPrimitives(temp);
                // Scroll until the data fields end
                while (data[pointer] == 0) {
                    pointer++;
                }
                // Supported attributes
                length = data[pointer + 1] + length + 1;
                temp = new byte[(data[pointer + 1]) - 2];
                pointer += 2;
                for (i = pointer; i < length; i++) {
                    temp[i - pointer] = (byte) (data[i] >> 1);
                }
                updateSupportedAttributes(temp);
            }
            // Updates the Transaction summary
            endTransaction(currentTransactionID);
            // Calls the right method of the dispatcher
            BFCPDispatcher.dispatchEvent(confID, userID, BFCPDispatcher.BFCPType.hello, 0);
        }
    }
}
