/*
 * Last inbound handler, which turns decoded HTTP messages into entries on the connection manager's
 * stack. A response is attached to the message on top, and every thread waiting on the stack is
 * woken. A request from the server is an event: it is pushed as a new EVENT entry in REQUEST
 * status, then either run at once or left for a thread blocked in waitingResponse.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.KRpcMessageObject;

import com4j.Task;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KHttpLastHandler extends SimpleChannelInboundHandler<HttpObject> {
	private static final Logger logger = LoggerFactory.getLogger(KHttpLastHandler.class);
	private IKRpcConnectMgr mgr;
	private IKRpcClient client;

	public KHttpLastHandler(IKRpcConnectMgr mgr, IKRpcClient client) {
		this.client = client;
		this.mgr = mgr;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.debug("channelActive......");
		ctx.fireChannelActive();
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
		logger.debug("channelRead0..." + msg.getClass().getName());
		if (msg instanceof FullHttpResponse) {
			FullHttpResponse response = (FullHttpResponse) msg;

			// The response is taken as the answer to whatever sits on top. The reply is copied
			// because SimpleChannelInboundHandler releases the original after channelRead0.
			KRpcMessageObject curmsg = mgr.getStack().peek();
			curmsg.setResponse(response.copy());
			curmsg.setStatus(KRpcMessageObject.KRPCMESSAGESTATUS.RESPONSE);

			synchronized (mgr.getStack()) {
				mgr.getStack().notifyAll();
			}
		} else if (msg instanceof FullHttpRequest) {
			FullHttpRequest request = (FullHttpRequest) msg;
			KRpcMessageObject newObject = new KRpcMessageObject();

			HttpHeaders headers = request.headers();
			// All four headers must be present; if any one is missing, the handler throws and
			// nothing is pushed.
			if (headers
					.contains(KRpcMessageObject.HEADER_NAME.KRPC_SOCKET_TYPE_STRING.getName())
					&& headers.contains(
							KRpcMessageObject.HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName())
					&& headers.contains(KRpcMessageObject.HEADER_NAME.KRPC_MSG_ID_NAME.getName())
					&& headers.contains(
							KRpcMessageObject.HEADER_NAME.KRPC_SERVER_STACKSIZE_NAME.getName())) {
				newObject.setId(
						headers.getInt(KRpcMessageObject.HEADER_NAME.KRPC_MSG_ID_NAME.getName()));
				newObject.setRequest(request.copy());
				newObject.setRequestTime(Long.parseLong(headers
						.get(KRpcMessageObject.HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName())));
				newObject.setServerStackCount(headers.getInt(
						KRpcMessageObject.HEADER_NAME.KRPC_SERVER_STACKSIZE_NAME.getName()));
				newObject.setStatus(KRpcMessageObject.KRPCMESSAGESTATUS.REQUEST);
				newObject.setType(KRpcMessageObject.KRPCMESSAGETYPE.EVENT);
			} else {
				throw new IllegalArgumentException("event lost some header!");
			}

			synchronized (mgr.getStack()) {
				mgr.getStack().push(newObject);
				mgr.getStack().notifyAll();
			}

			// When the server stack count is zero, the event goes to a com4j Task with index 0.
			// Otherwise it stays on the stack until waitingResponse runs it.
			if (newObject.getServerStackCount() == 0) {
				(new Task<Object>() {
					@Override
					public Object call() {
						client.eventRequest(request.uri(), 0);
						return null;
					}
				}).execute(false);
			}
		} else {
			throw new IllegalArgumentException(
					"unknwon type from channleRead!" + msg.getClass().getName());
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Any error raised in the pipeline, including the header and type checks above, closes the
		// channel.
		cause.printStackTrace();
		ctx.channel().close();
	}
}
