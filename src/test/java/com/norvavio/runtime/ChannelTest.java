/*
 * Runs the HTTP handlers on an embedded channel, with or without the framing handlers in front,
 * and checks the bytes written out and the messages read in. With framing, a request leaves as a
 * single frame: a 4-byte little-endian length that counts itself, then the HTTP text, with the
 * data passed through KRpcConnectMgr.xorData. Incoming frames are built the same way here and
 * arrive split or several per read. Without framing, raw HTTP passes in and out.
 */
package com.norvavio.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import org.junit.Test;

/**
 * The channel pipeline in the order KRpcConnectMgr.connectToServer builds it.
 */
public class ChannelTest {
	private static final String REQUEST = "POST /Documents HTTP/1.1\r\ncontent-length: 10\r\n\r\n<request/>";

	private static EmbeddedChannel channel(boolean crypted) {
		EmbeddedChannel channel = new EmbeddedChannel();
		if (crypted) {
			channel.pipeline().addLast(new KHttpEncryptHandler(), new KHttpDecryptHandler());
		}
		// The aggregator joins each decoded message and its content into one full request or
		// response, accepting at most 8192 content bytes.
		channel.pipeline().addLast(new KHttpEncoderHandler(), new KHttpDecoderHandler(), new HttpObjectAggregator(8192));
		return channel;
	}

	private static FullHttpRequest request() {
		FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/Documents",
				Unpooled.copiedBuffer("<request/>", CharsetUtil.UTF_8));
		request.headers().set(HttpHeaderNames.CONTENT_LENGTH, 10);
		return request;
	}

	private static String text(ByteBuf buf) {
		String text = buf.toString(CharsetUtil.UTF_8);
		buf.release();
		return text;
	}

	private static ByteBuf frame(String http) {
		byte[] bytes = http.getBytes(CharsetUtil.UTF_8);
		// The prefix counts its own 4 bytes: a 10-byte body gives 14.
		ByteBuf frame = Unpooled.buffer().writeIntLE(4 + bytes.length).writeBytes(bytes);
		KRpcConnectMgr.xorData(frame);
		return frame;
	}

	@Test
	public void framedChannel() {
		EmbeddedChannel channel = channel(true);
		channel.writeOutbound(request());
		ByteBuf out = channel.readOutbound();
		// Only one buffer comes out, because the encrypt handler joined head and content.
		assertNull(channel.readOutbound());
		// The length is read before xorData is applied again to recover the text.
		assertEquals(out.readableBytes(), out.getIntLE(0));
		KRpcConnectMgr.xorData(out);
		assertEquals(REQUEST, text(out.skipBytes(4)));

		ByteBuf in = frame("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello");
		// readRetainedSlice advances in and retains it, so only the remaining bytes follow. The
		// first 10 bytes are not a whole frame, so nothing is decoded yet.
		channel.writeInbound(in.readRetainedSlice(10));
		assertNull(channel.readInbound());
		channel.writeInbound(in);
		FullHttpResponse response = channel.readInbound();
		assertEquals(HttpResponseStatus.OK, response.status());
		assertEquals("hello", text(response.content()));

		channel.writeInbound(frame("POST / HTTP/1.1\r\nrpcStackCount: 0\r\nContent-Length: 3\r\n\r\nabc"));
		FullHttpRequest event = channel.readInbound();
		assertEquals("/", event.uri());
		assertEquals("0", event.headers().get("rpcStackCount"));
		assertEquals("abc", text(event.content()));

		// Two frames in one read are passed on one after the other.
		channel.writeInbound(Unpooled.wrappedBuffer(frame("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"),
				frame("POST /x HTTP/1.1\r\nContent-Length: 0\r\n\r\n")));
		assertEquals("ok", text(((FullHttpResponse) channel.readInbound()).content()));
		assertEquals("/x", ((FullHttpRequest) channel.readInbound()).uri());
	}

	@Test
	public void plainChannel() {
		EmbeddedChannel channel = channel(false);
		channel.writeOutbound(request());
		// Without framing, the encoder's head and content come out as two buffers.
		assertEquals(REQUEST, text(channel.readOutbound()) + text(channel.readOutbound()));
		channel.writeOutbound(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK));
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", text(channel.readOutbound()));
		// A response without content still writes an empty content buffer.
		assertEquals("", text(channel.readOutbound()));

		// Two messages in one buffer decode in order, switching between request and response at
		// each start line.
		channel.writeInbound(Unpooled.copiedBuffer("POST / HTTP/1.1\r\nContent-Length: 1\r\n\r\nx"
				+ "HTTP/1.1 404 Not Found\r\nContent-Length: 2\r\n\r\nno", CharsetUtil.UTF_8));
		FullHttpRequest event = channel.readInbound();
		assertEquals("x", text(event.content()));
		FullHttpResponse response = channel.readInbound();
		assertEquals(HttpResponseStatus.NOT_FOUND, response.status());
		assertEquals("no", text(response.content()));
	}
}
