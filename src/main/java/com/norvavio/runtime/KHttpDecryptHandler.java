/*
 * Rebuilds encrypted frames from the byte stream. Incoming chunks are added to tmpBuf, and each
 * frame starts with a little-endian length that counts the whole frame, header included. A
 * complete frame is run through xorData, and only its body after the header is passed on. Bytes
 * beyond one frame are kept to start the next.
 */
package com.norvavio.runtime;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KHttpDecryptHandler extends ChannelInboundHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(KHttpDecryptHandler.class);
	private ByteBuf tmpBuf = null;

	public KHttpDecryptHandler() {

	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof ByteBuf) {
			ByteBuf buf = (ByteBuf) msg;
			if (tmpBuf != null) {
				// The capacity grows so that the new chunk fits behind the bytes still held.
				tmpBuf.capacity(tmpBuf.readableBytes() + buf.readableBytes());
				tmpBuf.writeBytes(buf);
			} else {
				tmpBuf = buf.copy();
			}
			buf.release();

			// Example: with len 120 and 200 bytes buffered, 80 bytes are split off into rest, 120
			// are decoded and passed on, and the loop continues with the 80.
			while (tmpBuf != null && tmpBuf.readableBytes() > KRpcConnectMgr.ENCRYPT_HEADER_LEN) {
				int len = tmpBuf.getIntLE(0);
				logger.debug("receive crypted data, header_len = {}, receive data length = {}", len,
						tmpBuf.readableBytes());
				ByteBuf rest = null;
				if (tmpBuf.readableBytes() > len) {
					// The next frame began in the same read: it is kept for the next turn.
					rest = tmpBuf.copy(len, tmpBuf.readableBytes() - len);
					tmpBuf.writerIndex(len);
				}
				if (tmpBuf.readableBytes() == len) {
					KRpcConnectMgr.xorData(tmpBuf);
					super.channelRead(ctx, tmpBuf.slice(KRpcConnectMgr.ENCRYPT_HEADER_LEN,
							tmpBuf.readableBytes() - KRpcConnectMgr.ENCRYPT_HEADER_LEN));
					// The rest, or null, starts the next frame.
					tmpBuf = rest;
				} else {
					break;
				}
			}
		}
	}
}
