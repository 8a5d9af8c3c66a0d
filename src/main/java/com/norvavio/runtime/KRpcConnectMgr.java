/*
 * Connects to a server over a Unix domain socket using Netty's epoll transport, and exchanges XML
 * bodies wrapped in HTTP messages, optionally passing through encrypt and decrypt handlers.
 * Outgoing method calls and event registrations go through callServer, which records each call as
 * a KRpcMessageObject on a shared stack and returns its stack position. eventResponse later
 * answers the call at the top of that stack. The stack is handed out by getStack and also serves
 * as the monitor that waitStackReadUpdate waits on. connectToServer must run first, because every
 * send and isConnected use the channel it stores.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.KRpcMessageObject;
import com.norvavio.runtime.utils.KRpcMessageObject.HEADER_NAME;
import com.norvavio.runtime.utils.KRpcMessageObject.KRPCMESSAGESTATUS;
import com.norvavio.runtime.utils.KRpcMessageObject.KRPCMESSAGETYPE;
import com.norvavio.runtime.utils.NativeLib;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.Random;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KRpcConnectMgr implements IKRpcConnectMgr {

    private static final Logger logger = LoggerFactory.getLogger(KRpcClientImpl.class);

    static {
        try {
            NativeLib.dealWithNativeLibs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bootstrap bootstrap;
    private Channel channel;

    private IKRpcClient client;

    public KRpcConnectMgr(IKRpcClient client) {
        this.client = client;
    }

    /**
     * Holds calls in flight, newest on top; callServer returns positions in this stack, and
     * eventResponse only answers the top entry.
     */
    private Stack<KRpcMessageObject> m_messageStack = new Stack<KRpcMessageObject>();

    public static final String strKey = "wps_encryptData_keyData_RpcUtils";
    public static final int ENCRYPT_HEADER_LEN = 4;

    // XORs everything after the header with strKey, in place
    public static void xorData(ByteBuf data) {
        // The key starts over at the first byte past the header: with a header of 4, bytes 4 and 4
        // plus the key length both use key character 0, and setByte keeps only the low 8 bits. XOR
        // is its own inverse, so a second pass restores the data. Indices count from 0 up to
        // readableBytes, so this expects a reader index of 0.
        for (int i = ENCRYPT_HEADER_LEN; i < data.readableBytes(); i++) {
            int k = i - ENCRYPT_HEADER_LEN;
            data.setByte(i, data.getByte(i)
                    ^ strKey.charAt(k % strKey.length()));
        }
        logger.debug("xorData, length = " + data.readableBytes());
    }

    /**
     * Returns the new entry's stack index, so with two calls already stacked the result is 2; the
     * write is not awaited, so returning means only that the request was queued.
     */
    private int callServer(IKRpcObject obj, String content, boolean isEventSocket) {
        long epoch = (System.currentTimeMillis() / 1000);
        // Masking clears the sign bit, so ids are never negative; the request time above is in
        // whole seconds.
        int ranid = (new Random().nextInt()) & 0x7fffffff;
        KRpcMessageObject msg = new KRpcMessageObject();

        ByteBuf bufContent = Unpooled.copiedBuffer(content,
                CharsetUtil.UTF_8);

        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.POST, obj.getRpcNodeName(), bufContent);

        request.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/xml");
        // Only event registrations carry the socket-type header.
        if (isEventSocket == true)
            request.headers().set(HEADER_NAME.KRPC_SOCKET_TYPE_STRING.getName(),
                    "event");
        request.headers().set(
                HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName(),
                String.valueOf(epoch));
        request.headers().set(HEADER_NAME.KRPC_MSG_ID_NAME.getName(),
                String.valueOf(ranid));
        request.headers().set(HttpHeaderNames.CONTENT_LENGTH,
                bufContent.readableBytes());

        msg.setType(KRPCMESSAGETYPE.METHOD);
        msg.setStatus(KRPCMESSAGESTATUS.RUNNING);
        msg.setRequestTime(epoch);
        msg.setId(ranid);
        msg.setRequest(request);
        // Pushed before the write, so the entry is on the stack before the request leaves.
        m_messageStack.push(msg);

        int idx = m_messageStack.size() - 1;

        channel.writeAndFlush(request);

        return idx;
    }


    @Override
    public boolean connectToServer(String path, int timeout, boolean crypted) {
        EventLoopGroup bossGroup;
        try {
            bossGroup = new EpollEventLoopGroup();
            bootstrap = new Bootstrap();
            bootstrap.group(bossGroup)
                    .channel(EpollDomainSocketChannel.class)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        public void initChannel(Channel ch) throws Exception {
                            // Netty runs outbound handlers from tail to head, so requests are
                            // encoded before encryption, and inbound bytes are decrypted before
                            // decoding.
                            if (crypted) {
                                ch.pipeline().addLast(new KHttpEncryptHandler());
                                ch.pipeline().addLast(new KHttpDecryptHandler());
                            }
                            ch.pipeline().addLast(new KHttpEncoderHandler());
                            ch.pipeline().addLast(new KHttpDecoderHandler());
                            // Joins HTTP parts into one full message, allowing at most 8192
                            // content bytes.
                            ch.pipeline().addLast(new HttpObjectAggregator(8192));
                            ch.pipeline().addLast(new KHttpLastHandler(KRpcConnectMgr.this, client));
                        }
                    });
            ChannelFuture f = bootstrap.connect(new DomainSocketAddress(path));
            channel = f.channel();
            // Closing the channel shuts down its event-loop group, so each connection's threads
            // end with it.
            channel.closeFuture().addListener(future -> bossGroup.shutdownGracefully());
            return f.sync().isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean disConnectToServer() {
        return false;
    }

    @Override
    public boolean isConnected() {
        // Needs connectToServer to have run, since it reads the channel stored there.
        return this.channel.isActive();
    }

    @Override
    public int methodRequest(IKRpcObject obj, String content) {
        return callServer(obj, content, false);
    }


    @Override
    public void eventResponse(int idx, String content) {
        long epoch = (System.currentTimeMillis() / 1000);
        int ranid = (new Random().nextInt()) & 0x7fffffff;

        if (m_messageStack.size() != idx + 1) {
            throw new RuntimeException("stack top does not match event!");
        }

        KRpcMessageObject msg = m_messageStack.peek();
        HttpHeaders headers = msg.getRequest().headers();

        ByteBuf bufContent = Unpooled.copiedBuffer(content,
                CharsetUtil.UTF_8);

        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK, bufContent);

        response.headers().set(HttpHeaderNames.CONTENT_TYPE.toString(), "text/xml");

        response.headers().set(HEADER_NAME.KRPC_SOCKET_TYPE_STRING.getName(),
                "event");

        // The request time, id and server stack-size headers are copied from the stored request
        // into the reply.
        response.headers().set(HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName(),
                headers.get(HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName()));

        response.headers().set(HEADER_NAME.KRPC_MSG_ID_NAME.getName(),
                headers.get(HEADER_NAME.KRPC_MSG_ID_NAME.getName()));

        response.headers().set(HEADER_NAME.KRPC_SERVER_STACKSIZE_NAME.getName(),
                headers.get(HEADER_NAME.KRPC_SERVER_STACKSIZE_NAME.getName()));

        response.headers().set(HttpHeaderNames.CONTENT_LENGTH.toString()
                , bufContent.readableBytes());

        // Pops before writing: once the reply is out, the server may answer the call below, and
        // that answer goes to the top of the stack.
        m_messageStack.pop();

        channel.writeAndFlush(response);
    }

    @Override
    public int registerEvent(IKRpcObject obj, String content) {
        return callServer(obj, content, true);
    }

    @Override
    public int unRegisterEvent(IKRpcObject obj, String content) {
        return 0;
    }

    @Override
    public Stack<KRpcMessageObject> getStack() {
        return m_messageStack;
    }

    @Override
    public void waitStackReadUpdate() {
        synchronized (m_messageStack) {
            try {
                m_messageStack.wait(200);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }
    }
}
