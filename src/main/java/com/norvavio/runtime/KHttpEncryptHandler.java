/*
 * Pairs outbound writes. The first ByteBuf is copied and held together with its promise. The
 * second is joined to it in one frame that starts with a little-endian total length, is run
 * through xorData and is written. That length is the one KHttpDecryptHandler reads, so writes must
 * come in held-then-body pairs.
 */
package com.norvavio.runtime;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.PromiseNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KHttpEncryptHandler extends ChannelOutboundHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(KHttpEncryptHandler.class);
	private boolean hasHeader = false;
	private ByteBuf headerBuf = null;
	private ChannelPromise headerPromise = null;

	public KHttpEncryptHandler() {

	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof ByteBuf) {
			ByteBuf buf = (ByteBuf) msg;
			if (hasHeader) {
				ByteBuf fullBuffer = ctx.alloc().buffer(
						KRpcConnectMgr.ENCRYPT_HEADER_LEN + buf.readableBytes() + headerBuf.readableBytes());
				// Example: 100 held bytes and a 20-byte body give a length of ENCRYPT_HEADER_LEN +
				// 120.
				fullBuffer.writeIntLE(
						KRpcConnectMgr.ENCRYPT_HEADER_LEN + buf.readableBytes() + headerBuf.readableBytes());
				fullBuffer.writeBytes(headerBuf);
				fullBuffer.writeBytes(buf);
				KRpcConnectMgr.xorData(fullBuffer);
				hasHeader = false;
				headerBuf.release();
				headerBuf = null;
				// The held header goes out in this frame, so both writes end as the frame's does.
				super.write(ctx, fullBuffer, ctx.newPromise()
						.addListener(new PromiseNotifier<Void, ChannelFuture>(false, headerPromise, promise)));
			} else {
				hasHeader = true;
				headerBuf = buf.copy();
				headerPromise = promise;
				buf.release();
			}
		}
	}
}
