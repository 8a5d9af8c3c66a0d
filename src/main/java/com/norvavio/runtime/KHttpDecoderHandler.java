/*
 * Decodes incoming HTTP in both directions on one channel: responses that answer calls, and
 * requests the server sends as events. Each start line sets decodingRequest. createMessage uses
 * that flag to build the message, and the base decoder reads it back through isDecodingRequest.
 * createInvalidMessage also follows it, so a message that fails to parse takes the kind of the
 * last start line seen.
 */
package com.norvavio.runtime;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * Decodes both HTTP responses, the answers to calls, and HTTP requests, the events the server
 * sends. The first word of the start line tells which: a response starts with its version.
 */
class KHttpDecoderHandler extends HttpObjectDecoder {
	/**
	 * False until the first start line; after that it reflects the most recent one, so requests
	 * and responses may alternate freely.
	 */
	private boolean decodingRequest = false;

	public KHttpDecoderHandler() {

	}

	@Override
	protected boolean isDecodingRequest() {
		return decodingRequest;
	}

	@Override
	protected HttpMessage createMessage(String[] initialLine) throws Exception {
		// Example: "POST / HTTP/1.1" splits into POST, /, HTTP/1.1 and gives a request; "HTTP/1.1
		// 200 OK" gives a response with status 200 and reason OK.
		decodingRequest = !initialLine[0].startsWith("HTTP/");
		if (decodingRequest) {
			return new DefaultHttpRequest(HttpVersion.valueOf(initialLine[2]),
					HttpMethod.valueOf(initialLine[0]), initialLine[1], validateHeaders);
		}
		return new DefaultHttpResponse(HttpVersion.valueOf(initialLine[0]),
				HttpResponseStatus.valueOf(Integer.parseInt(initialLine[1]), initialLine[2]), validateHeaders);
	}

	@Override
	protected HttpMessage createInvalidMessage() {
		// The placeholder has empty content: a GET to /bad-request for a request, or 400 Bad
		// Request for a response.
		if (decodingRequest) {
			return new DefaultFullHttpRequest(HttpVersion.HTTP_1_0, HttpMethod.GET, "/bad-request",
					Unpooled.buffer(0), validateHeaders);
		}
		return new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.BAD_REQUEST,
				Unpooled.buffer(0), validateHeaders);
	}
}
