/*
 * Drives a child process over a local RPC socket: getApplication launches it, waits for its socket
 * file, connects, and returns a root object. invokeMethod, registerEvent and unRegisterEvent turn
 * a call into request XML through KRpcProtocol, send it through the connection manager, and block
 * in waitingResponse. That method watches the top of the manager's shared message stack. Server
 * events that arrive while a call waits are run there through eventRequest, so nested calls and
 * events finish in stack order.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.EventContainer;
import com.norvavio.runtime.utils.KRpcMessageObject;
import com.norvavio.runtime.utils.KRpcVariantHelper;
import com.norvavio.runtime.utils.Pair;
import com.norvavio.runtime.utils.WpsArgs;

import com4j.ComThread;
import com4j.GUID;
import com4j.Variant;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KRpcClientImpl implements IKRpcClient {
	private static final Logger logger = LoggerFactory.getLogger(KRpcClientImpl.class);
	private long m_wid;
	private IKRpcConnectMgr m_mgr = new KRpcConnectMgr(this);
	private IKRpcProtocol m_protocol = new KRpcProtocol(this);
	private IKRpcObject m_application;
	private ComThread m_comThread;
	/**
	 * Keyed by RPC node path; registerObject fills it and findObject reads it.
	 */
	HashMap<String, IKRpcObject> m_objects = new HashMap<String, IKRpcObject>();
	HashMap<String, GUID> m_guids = new HashMap<String, GUID>();

	public KRpcClientImpl(long wid) {
		m_wid = wid;
	}

	private boolean startWps(WpsArgs.App app) {
		// The socket path is unique for each launch. It is passed to the child as -rpcclientport,
		// and the polling below waits for that file to appear.
		String clientPort = "/tmp/" + UUID.randomUUID();

		WpsArgs args = WpsArgs.ARGS_MAP.get(app);

		CommandLine cmdLine = new CommandLine(args.getPath());
		cmdLine.addArgument("-rpcclientport=" + clientPort);
		cmdLine.addArguments(args.getCommonArgs());
		// A visible launch adds the window id, height and width after the common visible
		// arguments; a hidden launch gets only the hidden set.
		if (args.isVisible()) {
			cmdLine.addArguments(WpsArgs.COMMON_VISIBLE_ARGS);
			cmdLine.addArgument(String.valueOf(args.getWinid()));
			cmdLine.addArgument(String.valueOf(args.getHeight()));
			cmdLine.addArgument(String.valueOf(args.getWidth()));
		} else {
			cmdLine.addArguments(WpsArgs.COMMON_HIDDEN_ARGS);
		}

		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(System.out));

		// With no timeout, the watchdog's only use is to let the shutdown hook kill the child when
		// the JVM exits.
		final ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
		executor.setWatchdog(watchdog);

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				watchdog.destroyProcess();
			}
		});

		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		try {
			executor.execute(cmdLine, resultHandler);
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}

		try {
			while (true) {
				Thread.sleep(100);
				// If a result arrives before the socket file exists, the child has already ended,
				// and the launch counts as failed.
				if (resultHandler.hasResult()) {
					logger.error("wps启动出错了! 命令行参数为: " + cmdLine);
					return false;
				}

				// wait until the rpc socket file exists
				if (Files.exists(Paths.get(clientPort))) {
					break;
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			return false;
		}

		return m_mgr.connectToServer(clientPort, 10000, args.isCrypted());
	}

	/**
	 * Blocks until the message at stack index idx holds a METHOD response, then parses its XML
	 * into out_params. Example: a call at index 0 is waiting when the server sends an event, so
	 * the top index becomes 1. The event is run here with index 1, and the loop keeps waiting
	 * while the top stays above 0.
	 */
	private void waitingResponse(int idx, List<Variant> out_params) {
		while (true) {
			if (m_mgr.isConnected() == false) {
				throw new RuntimeException("connect is bad!");
			}
			int topIdx = m_mgr.getStack().size() - 1;
			// A top index below idx means the caller's message is no longer on the stack, so no
			// reply can come.
			if (topIdx < idx) {
				throw new RuntimeException("call stack is bad!");
			}

			KRpcMessageObject msg = m_mgr.getStack().peek();
			// Events still in REQUEST status are run here on the waiting thread. RUNNING marks an
			// event that has already been taken, so it is not run twice.
			if (msg.getType() == KRpcMessageObject.KRPCMESSAGETYPE.EVENT
					&& msg.getStatus() != KRpcMessageObject.KRPCMESSAGESTATUS.RESPONSE
					&& msg.getStatus() != KRpcMessageObject.KRPCMESSAGESTATUS.RUNNING) {
				eventRequest(msg.getRequest().uri(), topIdx);
			}

			// Another message sits above this one, so the loop waits for the stack to change
			// instead of reading someone else's reply.
			if (topIdx != idx) {
				m_mgr.waitStackReadUpdate();
				continue;
			} else {
				if (msg.getType() == KRpcMessageObject.KRPCMESSAGETYPE.METHOD
						&& msg.getStatus() == KRpcMessageObject.KRPCMESSAGESTATUS.RESPONSE) {
					if (msg.getResponse().status().equals(HttpResponseStatus.OK)) {
						// The body is read into a string before release. The pop is in finally, so
						// the message is removed even if parsing fails.
						String xml = msg.getResponse().content().toString(CharsetUtil.UTF_8);
						msg.getResponse().content().release();
						logger.debug(xml);
						try {
							m_protocol.parseContext(xml, out_params);
						} finally {
							m_mgr.getStack().pop();
						}
						return;
					} else {
						// A non-OK response is also popped, so no dead entry stays on the stack,
						// and it is then reported as an exception.
						msg.getResponse().content().release();
						m_mgr.getStack().pop();
						throw new RuntimeException(
								"response status code error! " + msg.getResponse().status());
					}
				} else {
					m_mgr.waitStackReadUpdate();
				}
			}
		}
	}

	/**
	 * Runs the event on top of the stack. It reads dispid from slot 0, the event IID string from
	 * slot 1 and the argument variant from slot 5, then calls EventContainer.invoke for node.
	 * Finally it answers with an invoke response tagged with idx.
	 */
	@Override
	public void eventRequest(String node, int idx) {
		KRpcMessageObject msg = m_mgr.getStack().peek();
		String xml = msg.getRequest().content().toString(CharsetUtil.UTF_8);
		msg.getRequest().content().release();
		logger.debug(xml);
		synchronized (msg) {
			// RUNNING stops waitingResponse from running this event a second time.
			msg.setStatus(KRpcMessageObject.KRPCMESSAGESTATUS.RUNNING);
		}
		Pair<List<Variant>> params = KRpcVariantHelper.contrustParams();
		List<Variant> all_params = params.first();
		List<Variant> out_params = params.second();
		m_protocol.parseContext(xml, all_params);

		int dispid = (Integer) all_params.get(0).get();
		GUID eventiid = new GUID((String) all_params.get(1).get());
		Variant v = all_params.get(5);
		EventContainer.invoke(node, eventiid, dispid, v);
		String responseXml = m_protocol.makeResponseContext("invoke", out_params);
		logger.debug("response event request");
		logger.debug(responseXml);
		m_mgr.eventResponse(idx, responseXml);
	}

	@Override
	public IKRpcObject getApplication(WpsArgs.App app) {
		// Returns null if the launch or the connection fails; otherwise the root object gets node
		// name "/".
		if (startWps(app) == false) {
			return null;
		}

		m_application = new WpsApiObject();
		m_application.setRpcClient(this);
		m_application.setRpcNodeName("/");
		return m_application;
	}

	@Override
	public Variant invokeMethod(IKRpcObject object, String methodName, Variant[] args) {
		if (m_mgr.isConnected() == false) {
			throw new IllegalStateException("connect is bad!");
		}
		Pair<List<Variant>> params = KRpcVariantHelper.contrustParams();
		List<Variant> all_params = params.first();
		List<Variant> out_params = params.second();
		// Caller arguments go into slot 5, the same slot from which eventRequest reads event
		// arguments.
		KRpcVariantHelper.argsToParams(args, all_params.get(5));

		String xml = m_protocol.makeRequestContext(methodName, all_params);
		logger.debug("sendding request");
		logger.debug(xml);
		int idx = m_mgr.methodRequest(object, xml);
		waitingResponse(idx, out_params);
		// Slot 2 of the output list carries the return value.
		return out_params.get(2);
	}

	@Override
	public boolean registerEvent(IKRpcObject object, GUID iid, int dispid) {
		if (m_mgr.isConnected() == false) {
			throw new IllegalStateException("connect is bad!");
		}

		List<Variant> args = new LinkedList<Variant>();
		List<Variant> out_params = new LinkedList<Variant>();
		args.add(new Variant(Variant.Type.VT_BSTR, iid.toString().toLowerCase()));
		args.add(new Variant(Variant.Type.VT_UI4, dispid));

		String xml = m_protocol.makeRequestContext("registerEvent", args);
		logger.debug("sendding registerEvent");
		logger.debug(xml);
		int idx = m_mgr.registerEvent(object, xml);
		waitingResponse(idx, out_params);
		return true;
	}

	@Override
	public boolean unRegisterEvent(IKRpcObject object, GUID iid, int dispid) {
		if (m_mgr.isConnected() == false) {
			throw new IllegalStateException("connect is bad!");
		}

		List<Variant> args = new LinkedList<Variant>();
		List<Variant> out_params = new LinkedList<Variant>();
		args.add(new Variant(Variant.Type.VT_BSTR, iid.toString().toLowerCase()));
		args.add(new Variant(Variant.Type.VT_UI4, dispid));

		String xml = m_protocol.makeRequestContext("unRegisterEvent", args);
		logger.debug("sendding unRegisterEvent");
		logger.debug(xml);
		int idx = m_mgr.registerEvent(object, xml);
		waitingResponse(idx, out_params);
		return true;
	}

	@Override
	public IKRpcObject findObject(String path) {
		return m_objects.get(path);
	}

	@Override
	public void registerObject(String path, GUID guid, IKRpcObject obj) {
		// A repeated path replaces both the object and its GUID.
		m_objects.put(path, obj);
		m_guids.put(path, guid);
	}
}
