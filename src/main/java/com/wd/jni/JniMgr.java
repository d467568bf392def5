package com.wd.jni;

import com.wd.nio.BufferPool;

import java.util.HashMap;

public class JniMgr {

    private static int connectId;
    private static String serverAddress;
    private static String account;
    private static String password;
    private static int serverPort;
    private static boolean secureFlag;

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
    private static byte[] buffer = new byte[5000];

    /**
     * closing is set first so the gateway onDisconnect triggered by closeAllConnectors does not
     * reconnect through dispatch.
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
     * Arguments are kept so doReConnect can repeat this call. Exceptions from Connect0 are printed
     * and returned as false.
     */
    public static boolean Connect(int paramInt1, String paramString1, String paramString2, String paramString3, int paramInt2, boolean paramBoolean) {
        connectId = paramInt1;
        serverAddress = paramString1;
        account = paramString2;
        password = paramString3;
        serverPort = paramInt2;
        secureFlag = paramBoolean;
        boolean conn = false;
        System.out.println("-------Connect-----111-");
        try {
            conn = Connect0(paramInt1, paramString1, paramString2, paramString3, paramInt2, paramBoolean);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return conn;
    }

    public static boolean Connect0(int paramInt1, String paramString1, String paramString2, String paramString3, int paramInt2, boolean paramBoolean) {
        logger.debug("-----Connect-start--");
        // closing is true only while old connectors close, so their onDisconnect handlers do not
        // start another connect. It is cleared before the new dispatch connector exists.
        closing = true;
        connectorMgr.closeAllConnectors();
        closing = false;
        connectorMgr.disconnecting = logger.enabled;
        // The dispatch connector uses id 0, a 3000 ms reconnect delay and dispatchFace. It is
        // stored under key 0 for getDisCon.
        Connector localConnector = connectorMgr.createConnector(0, paramInt1, paramString1, paramString2, paramString3, (short) paramInt2, true, 3000, dispatchFace);
        localConnector.name = "分派连线";
        autoReconnect = paramBoolean;
        logger.enabled = logger.enabled;
        // Status 1 marks the dispatch connector. SendData and SendData1 refuse to send unless
        // connector 0 has status 0.
        localConnector.status = 1;
        connectors.put(Integer.valueOf(0), localConnector);
        logger.debug("-----Connect-over--");
        localConnector.putAttribute("isDispatch", Boolean.valueOf(true));
        return localConnector.connected;
    }

    /**
     * Pending dispatch reconnects are checked before each selector poll.
     */
    public static void MainProcess() {
        dispatchFace.checkReconnect();
        connectorMgr.pollSelect();
    }

    public static void MainProcess1() {
        // Passes session 0, packet 0 and the shared 5000-byte buffer.
        OnCommand(0, 0, buffer);
    }

    public static void MainProcessHeart() {
        connectorMgr.heartbeatAll();
    }

    public static native void OnAccessDenied(int paramInt);

    public static native void OnCommand(int paramInt1, int paramInt2, byte[] paramArrayOfByte);

    public static native void OnConnect();

    public static native void OnDisconnect();

    public static native void OnNetworkFail(int paramInt);

    public static native void OnOutPlay(int paramInt);

    public static native void OnReady();

    public static native void OnReconnect();

    public static native void OnTimeout();

    public static boolean SendData(int packetId, int sessionId, int paramInt3, byte[] paramArrayOfByte) {
        boolean send = false;
        // Sending needs connector 0 active, gateReady set by a successful gateway login, and
        // status 0.
        if (connectorMgr.isActive(0) && gateReady) {
            if (connectorMgr.getStatus(0) != 0) {
                logger.error("禁止向非网关发数据");
            } else {
                send = connectorMgr.sendData(0, packetId, sessionId, paramInt3, paramArrayOfByte);
            }
        } else {
            logger.error("发送失败,没有OnReady");
        }
        return send;
    }

    public static boolean SendData1(int packetId, int sessionId, byte[] paramArrayOfByte) {
        boolean send = false;
        if (connectorMgr.isActive(0) && gateReady) {
            if (connectorMgr.getStatus(0) != 0) {
                logger.debug("禁止向网关发数据");
            } else {
                send = connectorMgr.sendData(0, packetId, sessionId, 0, paramArrayOfByte);
            }
        } else {
            logger.debug("发送失败,没有OnReady");
        }
        return send;
    }

    public static boolean doReConnect() {
        return Connect(connectId, serverAddress, account, password, serverPort, secureFlag);
    }

    public static Connector getDisCon(int paramInt) {
        return connectors.get(paramInt);
    }

    public static native void init(int paramInt);

    public static void loadLibrary(boolean paramBoolean, String libName) {
        System.out.println("-------loadLibrary-----111-");
        try {
            logger.debug("当前目录:" + System.getProperty("user.dir"));
            // The library is loaded only when paramBoolean is true. A caught failure is printed,
            // and setup continues.
            if (paramBoolean) {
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
            // Connectors created without their own handler get jniConnectFace. The dispatch
            // connector supplies dispatchFace itself.
            connectorMgr = new ConnectorMgr(jniConnectFace, false, "JniMgr");
            connectorMgr.disconnecting = logger.enabled;
            dispatchFace.setConnectorMgr(connectorMgr);
            mainThread = new MainProcessThread("MainProcess-java");
            mainThread.start();

            // Pool of 1000 buffers of 1024 bytes. requestDispatch and requestGateLogin take from
            // it and release in finally.
            BufferPool.getInstance().init(1000, 1024);
            logger.info("[Server] buffer" + BufferPool.getInstance().getPoolSize() + " size:"+ BufferPool.getInstance().getDataSize());
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        System.out.println("-------loadLibrary-----222-");
    }

    public static void loadLibrary0(boolean paramBoolean, String libName) {
        System.out.println("-------loadLibrary-----111-");
        System.out.println("-------loadLibrary-----222-");
    }

    public static void main(String[] paramArrayOfString) {
        loadLibrary(true, "JniMgr");
        logger.debug("准备init");
        // Hands control to native code, then exits the process when init returns.
        init(0);
        System.exit(0);
    }

    public static void setDebug(boolean paramBoolean) {
        logger.enabled = paramBoolean;
    }

}
