package com.norvavio.runtime;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.util.Map;

/**
 * Writes a full HTTP request or response as two buffers: the start line with the headers, then
 * the content. KHttpEncryptHandler joins the two into one frame.
 */
class KHttpEncoderHandler extends ChannelOutboundHandlerAdapter {

	public KHttpEncoderHandler() {

	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (!(msg instanceof FullHttpMessage)) {
			ctx.write(msg, promise);
			return;
		}
		FullHttpMessage message = (FullHttpMessage) msg;
		StringBuilder head = new StringBuilder();
		if (message instanceof FullHttpRequest) {
			FullHttpRequest request = (FullHttpRequest) message;
			head.append(request.method()).append(' ').append(request.uri()).append(' ')
					.append(request.protocolVersion());
		} else {
			FullHttpResponse response = (FullHttpResponse) message;
			head.append(response.protocolVersion()).append(' ').append(response.status());
		}
		head.append("\r\n");
		for (Map.Entry<String, String> header : message.headers()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("\r\n");
		ctx.write(Unpooled.copiedBuffer(head, CharsetUtil.UTF_8), ctx.voidPromise());
		// The message and its content share one reference count, which passes on with the content.
		ctx.write(message.content(), promise);
	}
}
