/*
 * Line-based text socket client built on Apache MINA, with optional TLS and reconnection. init
 * must run before connect. It builds the handler, the text-line codec and the NIO connector, but
 * only for fields that are still null, so callers can set their own first. connect opens and
 * stores a single session, startSSL inserts an SSL filter into that session, and disconnected
 * closes it. reConnect retries until connected or until exitClient stops it.
 */
package cn.com.do1.dqdp.android.socket;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;

import javax.net.ssl.SSLContext;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaSocketClient {

    /**
     * Longest line the codec accepts when decoding or encoding: 1024 * 1024 * 5 = 5,242,880.
     */
    public int decoderMaxLineLength = 1024 * 1024 * 5;
    public int encoderMaxLineLength = 1024 * 1024 * 5;
    public long connectTimeoutMillis = 60000;
    /**
     * MINA reads this in seconds for BOTH_IDLE, so 300 s without reads or writes raises
     * sessionIdle.
     */
    public int idleTime = 300; //5分钟
    public IoHandler socketClientHandler;
    public ProtocolCodecFilter protocolCodecFilter;
    public Charset charset = Charset.forName("UTF-8");
    public SocketConnector connector = null;
    public SocketAddress soketAddress = null;
    public IoSession session;
    /**
     * Prevents overlapping connect calls. It is set before the blocking connect and cleared after
     * it.
     */
    public boolean isConnecting = false;
    public SslFilter sslFilter;

    /**
     * Volatile, so a reConnect loop on another thread sees exitClient at once.
     */
    public volatile boolean exitClient = false;

    public MinaSocketClient(String serverAdress, int serverPort) {
        soketAddress = new InetSocketAddress(serverAdress, serverPort);
    }

    public boolean isConnected() {
        if (session != null && session.isConnected()) {
            return true;
        }
        return false;
    }

    public synchronized void init() {
        //消息句柄
        if (this.socketClientHandler == null) {
            socketClientHandler = new DefaultHandler(this);
        }

        //设置编码解码处理器
        if (this.protocolCodecFilter == null) {
            TextLineCodecFactory textLineCodecFactory = new TextLineCodecFactory(charset);
            textLineCodecFactory.setDecoderMaxLineLength(decoderMaxLineLength);
            textLineCodecFactory.setEncoderMaxLineLength(encoderMaxLineLength);
            this.protocolCodecFilter = new ProtocolCodecFilter(textLineCodecFactory);
        }

        if (connector == null) {
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(connectTimeoutMillis);
            connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
            // startSSL inserts its filter in front of this name when the chain has no "compress"
            // filter.
            connector.getFilterChain().addLast("codecFilter", protocolCodecFilter);
            connector.setHandler(socketClientHandler);
        }
    }

    public void connect() {
        // Returns quietly while another attempt is running or the connector is shutting down. The
        // next check also returns when a live session exists that is not closing.
        if (isConnecting || connector.isDisposed() || connector.isDisposing()) {
            return;
        }
        if (session != null && session.isConnected() && !session.isClosing()) {
            return;
        }
        isConnecting = true;
        try {
            ConnectFuture future = connector.connect(soketAddress);
            // Blocks the calling thread until the attempt succeeds, fails, or reaches
            // connectTimeoutMillis, which is 60000 ms by default.
            future.awaitUninterruptibly();
            if (!future.isConnected()) {
                Log.e("dqdp-android", "连接服务器失败", future.getException());
            } else {
                session = future.getSession();
            }

        } catch (Exception e) {
            Log.e("dqdp-android", e.getMessage(), e);
        } finally {
            Log.e("dqdp-android", "执行完与服务器连接操作");
            // Cleared in finally so that a failed or throwing attempt still allows the next retry
            // from reConnect.
            isConnecting = false;
        }
    }

    /**
     * Requires a connected session. The SSL filter is created once and reused, and the contains
     * check keeps it from being added twice. Placing it ahead of compress, or else ahead of the
     * codec, means incoming bytes are decrypted before they are decompressed or split into lines.
     */
    public void startSSL(SSLContext sslContext) {

        if (sslFilter == null) {
            sslFilter = new SslFilter(sslContext);
            sslFilter.setUseClientMode(true);
        }
        IoFilterChain filterChain = session.getFilterChain();

        if (!filterChain.contains("sslFilter")) {
            filterChain.addBefore(filterChain.contains("compress") ? "compress" : "codecFilter", "sslFilter", sslFilter);
        }
    }

    @SuppressWarnings("deprecation")
    public void disconnected() {
        Log.e("dqdp-android", "============session断开============");
        if (session != null) {
            try {
                if (sslFilter != null) {
                    sslFilter.stopSsl(session);
                }
                // close(false) lets pending writes flush before the session closes. It runs after
                // TLS is stopped.
                session.close(false);
                // Clearing session makes isConnected return false, so reConnect will try again.
                session = null;

            } catch (Exception e) {
                Log.e("dqdp-android", e.getMessage(), e);
            }
        }
    }

    public void exitClient() {
        // Set before disconnecting so that a reConnect loop on another thread stops instead of
        // reconnecting after the close.
        exitClient = true;
        disconnected();

        connector.dispose();
        // With the connector null, init builds a fresh one when it is called again.
        connector = null;
    }

    public void reConnect() {
        disconnected();

        // Each pass calls connect, which returns at once while another attempt is running. The
        // loop therefore keeps going, with no pause between failed attempts, until it connects or
        // exits.
        while (!exitClient && !isConnected()) {
            connect();
        }
    }

}
