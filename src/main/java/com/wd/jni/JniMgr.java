/*
 * Static bridge between native code and the Java networking layer. loadLibrary optionally loads
 * the native library, wires one DispatchFace and one JniConnectFace to a single ConnectorMgr,
 * starts a MainProcessThread and sizes the buffer pool. It must run before Connect, Close,
 * MainProcess or SendData, because they dereference those fields. Connect records its arguments
 * for doReConnect and opens the dispatch connector, whose face later opens the gateway, and
 * SendData sends only once the gateway reports ready. The native methods are the callbacks the
 * faces use to report events, and the public static flags are state shared with both faces.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;

import java.util.HashMap;

public class JniMgr {

    /**
     * Last arguments passed to Connect, replayed by doReConnect.
     */
    private static int groupId;
    private static String account;
    private static String password;
    private static String host;
    private static int port;
    private static boolean reconnect;

    /**
     * Holds the dispatch connector under key 0; getDisCon reads it when the gateway drops.
     */
    private static HashMap<Integer, Connector> connectors = new HashMap<Integer, Connector>();
    private static Thread mainThread;
    private static DispatchFace dispatchFace;
    private static JniConnectFace jniConnectFace;
    private static ConnectorMgr connectorMgr;
    public static boolean disconnected = false;
    public static boolean gateReady = false;
    public static int userId = 0;

    public static boolean enabled = false;
    public static boolean autoReconnect;
    public static boolean closing;
    /**
     * Fixed 5000-byte array that MainProcess1 passes to OnCommand with session and packet id 0.
     */
    private static byte[] buffer = new byte[5000];

    /**
     * Sets closing first, so JniConnectFace.onDisconnect does not start a new dispatch while it is
     * set; Close leaves it true, and only Connect0 resets it.
     */
    public static boolean Close() {
        logger.debug("--------Close-by C-------");
        closing = true;
        dispatchFace.close();
        connectorMgr.closeAllConnectors();
        connectorMgr.stop();
        return true;
    }

    /**
     * Stores the arguments before calling Connect0 so doReConnect can repeat them; an exception
     * from Connect0 is printed and reported as false.
     */
    public static boolean Connect(int groupId, String account, String password, String host, int port, boolean reconnect) {
        JniMgr.groupId = groupId;
        JniMgr.account = account;
        JniMgr.password = password;
        JniMgr.host = host;
        JniMgr.port = port;
        JniMgr.reconnect = reconnect;
        boolean conn = false;
        System.out.println("-------Connect-----111-");
        try {
            conn = Connect0(groupId, account, password, host, port, reconnect);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return conn;
    }

    public static boolean Connect0(int groupId, String account, String password, String host, int port, boolean reconnect) {
        logger.debug("-----Connect-start--");
        // closing is true only while the existing connectors close, which keeps the gateway's
        // onDisconnect from starting another dispatch.
        closing = true;
        connectorMgr.closeAllConnectors();
        closing = false;
        connectorMgr.disconnecting = logger.enabled;
        // The dispatch connector gets id 0, the flag true, delay 3000 and DispatchFace as handler;
        // the port is narrowed to short.
        Connector localConnector = connectorMgr.createConnector(0, groupId, account, password, host, (short) port, true, 3000, dispatchFace);
        localConnector.name = "分派连线";
        autoReconnect = reconnect;
        localConnector.status = 1;
        connectors.put(0, localConnector);
        logger.debug("-----Connect-over--");
        localConnector.putAttribute("isDispatch", true);
        return localConnector.connected;
    }

    /**
     * Runs any due dispatch reconnect before polling, so doReConnect executes on the thread that
     * calls MainProcess.
     */
    public static void MainProcess() {
        dispatchFace.checkReconnect();
        connectorMgr.pollSelect();
    }

    public static void MainProcess1() {
        OnCommand(0, 0, buffer);
    }

    public static void MainProcessHeart() {
        connectorMgr.heartbeatAll();
    }

    public static native void OnAccessDenied(int code);

    public static native void OnCommand(int sessionId, int packetId, byte[] data);

    public static native void OnConnect();

    public static native void OnDisconnect();

    public static native void OnNetworkFail(int code);

    public static native void OnOutPlay(int sessionId);

    public static native void OnReady();

    public static native void OnReconnect();

    public static native void OnTimeout();

    /**
     * Sends only through connector 0, and only while it is active, gateReady is set and its status
     * is 0; in every other case it logs and returns false.
     */
    public static boolean SendData(int packetId, int sessionId, int code, byte[] data) {
        boolean send = false;
        if (connectorMgr.isActive(0) && gateReady) {
            if (connectorMgr.getStatus(0) != 0) {
                logger.error("禁止向非网关发数据");
            } else {
                send = connectorMgr.sendData(0, packetId, sessionId, code, data);
            }
        } else {
            logger.error("发送失败,没有OnReady");
        }
        return send;
    }

    /**
     * Same checks as SendData with the code fixed at 0, logging through debug instead of error.
     */
    public static boolean SendData1(int packetId, int sessionId, byte[] data) {
        boolean send = false;
        if (connectorMgr.isActive(0) && gateReady) {
            if (connectorMgr.getStatus(0) != 0) {
                logger.debug("禁止向网关发数据");
            } else {
                send = connectorMgr.sendData(0, packetId, sessionId, 0, data);
            }
        } else {
            logger.debug("发送失败,没有OnReady");
        }
        return send;
    }

    public static boolean doReConnect() {
        return Connect(groupId, account, password, host, port, reconnect);
    }

    public static Connector getDisCon(int connectorId) {
        return connectors.get(connectorId);
    }

    public static native void init(int arg);

    /**
     * The objects are created after the optional library load, so the Java side is still wired
     * when the load fails; the pool is sized to 1000 buffers of 1024 after the thread starts.
     */
    public static void loadLibrary(boolean load, String libName) {
        System.out.println("-------loadLibrary-----111-");
        try {
            logger.debug("当前目录:" + System.getProperty("user.dir"));
            // The library is loaded only when load is true. A caught failure is printed, and setup
            // continues.
            if (load) {
                try {
                    System.loadLibrary(libName);
                    System.err.println("加载dll成功->" + libName);
                } catch (Exception | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    System.err.println("加载dll失败->" + libName);
                }
            }

            dispatchFace = new DispatchFace();
            jniConnectFace = new JniConnectFace();
            connectorMgr = new ConnectorMgr(jniConnectFace, false, "JniMgr");
            connectorMgr.disconnecting = logger.enabled;
            // DispatchFace needs the manager to open the gateway connector; JniConnectFace is
            // instead passed to the manager's constructor.
            dispatchFace.setConnectorMgr(connectorMgr);
            mainThread = new MainProcessThread("MainProcess-java");
            mainThread.start();

            BufferPool.getInstance().init(1000, 1024);
            logger.info("[Server] buffer" + BufferPool.getInstance().getPoolSize() + " size:"+ BufferPool.getInstance().getDataSize());
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        System.out.println("-------loadLibrary-----222-");
    }

    public static void loadLibrary0(boolean load, String libName) {
        System.out.println("-------loadLibrary-----111-");
        System.out.println("-------loadLibrary-----222-");
    }

    /**
     * Standalone entry: loads the library, calls the native init, then exits the process, which
     * also stops the started thread.
     */
    public static void main(String[] args) {
        loadLibrary(true, "JniMgr");
        logger.debug("准备init");
        init(0);
        System.exit(0);
    }

    /**
     * The new value also reaches ConnectorMgr.disconnecting at the next Connect0, which copies it.
     */
    public static void setDebug(boolean open) {
        logger.enabled = open;
    }

}
