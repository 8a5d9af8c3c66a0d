/*
 * Represents a remote object as a node path plus an interface id, forwarding each method call to
 * the client it is bound to; queryInterface is itself such a call. createInstance picks an
 * application from a class id and returns a native COM object on Windows, or the application
 * object from a new RPC client elsewhere.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.Platform;
import com.norvavio.runtime.utils.WpsArgs;
import com.norvavio.runtime.utils.WpsWindow;

import com4j.Com4jObject;
import com4j.GUID;
import com4j.Native;
import com4j.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class WpsApiObject implements IKRpcObject {

    private IKRpcClient m_client;
    private String m_nodeName;

    private GUID m_uuid;
    private boolean rpcobject = true;
    private Object data;
    private long ptr = 0;


    @Override
    public void setRpcClient(IKRpcClient client) {
        m_client = client;
    }

    @Override
    public IKRpcClient rpcClient() {
        return m_client;
    }

    @Override
    public void setRpcNodeName(String name) {
        m_nodeName = name;
    }

    @Override
    public String getRpcNodeName() {
        return m_nodeName;
    }

    @Override
    public GUID getIID() {
        return m_uuid;
    }

    @Override
    public void setIID(GUID uuid) {
        m_uuid = uuid;
    }

    @Override
    public Variant invokeMethod(String methodName, Variant[] args) {
        return m_client.invokeMethod(this, methodName, args);
    }

    private static final Logger logger = LoggerFactory.getLogger(WpsApiObject.class);

    /**
     * Sends the iid as the single string argument of a "QueryInterface" call. The reply must be a
     * dispatch value, which parsing has already wrapped in its Java interface type, so it is
     * returned as is. Exceptions from the call are logged and rethrown unchanged.
     */
    @Override
    public Com4jObject queryInterface(GUID iid) {
        Variant[] args = new Variant[1];
        args[0] = new Variant();
        args[0].setType(Variant.Type.VT_BSTR);
        args[0].set(iid.toString());

        Variant rst = null;
        try {
            rst = m_client.invokeMethod(this, "QueryInterface", args);
        } catch (Exception e) {
            logger.error("queryInterface throws a exception", e);
            throw e;
        }

        if (rst.getType() != Variant.Type.VT_DISPATCH) {
            throw new RuntimeException("queryInterface return non DISPATCH result! ");
        }

        return (Com4jObject) rst.get();
    }

    @Override
    public <T extends Com4jObject> T queryInterface(Class<T> type, GUID iid) {
        throw new UnsupportedOperationException("WpsApiObject doesn't support this method");
    }

    @Override
    public long nativePtr() {
        throw new UnsupportedOperationException("WpsApiObject doesn't support this method");
    }

    @Override
    public void dispose() {
        throw new UnsupportedOperationException("WpsApiObject doesn't support this method");
    }

    /**
     * Recognises exactly three class ids, each mapped to an App constant, and returns null for any
     * other. The iid is built from its two 64-bit halves and set on the result in both branches.
     * The clsid string is parsed by GUID and must be in a form it accepts. On Windows, the native
     * instance and the window setup use the same app.
     */
    public static IKRpcObject createInstance(String clsid, int context, long iid1, long iid2) {
        GUID guid = new GUID(clsid);
        GUID iid = new GUID(iid1, iid2);
        GUID guid_wps = new GUID("{000209FF-0000-0000-C000-000000000046}");
        GUID guid_wpp = new GUID("{91493441-5A91-11CF-8700-00AA0060263B}");
        GUID guid_et = new GUID("{00024500-0000-0000-C000-000000000046}");

        WpsArgs.App app;
        if (guid.equals(guid_wps)) {
            app = WpsArgs.App.WPS;
        } else if (guid.equals(guid_wpp)) {
            app = WpsArgs.App.WPP;
        } else if (guid.equals(guid_et)) {
            app = WpsArgs.App.ET;
        } else {
            return null;
        }

        IKRpcObject obj;
        if (Platform.isWindows()) {
            obj = new WpsComObject(Native.createInstance(clsid, context, iid1, iid2));
            WpsWindow.initWpsWindow(app);
        } else {
            KRpcClientImpl client = new KRpcClientImpl(0);
            obj = client.getApplication(app);
        }
        obj.setIID(iid);
        return obj;
    }
}
