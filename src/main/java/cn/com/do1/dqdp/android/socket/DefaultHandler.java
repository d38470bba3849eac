/*
 * Handles MINA session events for one MinaSocketClient. Every event is logged at error level under
 * a single tag and then passed on to the adapter's default handling. A closed session, an
 * IOException or a TimeoutException makes the owning client reconnect. All other events are only
 * logged.
 */
package cn.com.do1.dqdp.android.socket;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class DefaultHandler extends IoHandlerAdapter {

    public MinaSocketClient minaSocketClient;

    public DefaultHandler(MinaSocketClient minaSocketClient) {
        this.minaSocketClient = minaSocketClient;
    }

    @Override
    public void sessionCreated(IoSession ss) throws Exception {
        Log.e("dqdp-android", "sessionCreated");
        super.sessionCreated(ss);
    }

    @Override
    public void sessionOpened(IoSession ss) throws Exception {
        Log.e("dqdp-android", "sessionOpened");

        super.sessionOpened(ss);
    }

    @Override
    public void sessionClosed(IoSession ss) throws Exception {
        Log.e("dqdp-android", "sessionClosed");
        // reConnect loops until a session is connected or exitClient is set, so this callback does
        // not return until one of those happens.
        minaSocketClient.reConnect();
        super.sessionClosed(ss);
    }

    @Override
    public void sessionIdle(IoSession ss, IdleStatus status) throws Exception {
        Log.e("dqdp-android", "sessionIdle");
        super.sessionIdle(ss, status);
    }

    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
        Log.e("dqdp-android", "exceptionCaught", throwable);
        // Other exception types are only logged and never start a reconnect.
        if (throwable instanceof IOException || throwable instanceof TimeoutException) {
            minaSocketClient.reConnect();
        }

        super.exceptionCaught(ioSession, throwable);
    }

    @Override
    public void messageReceived(IoSession ss, Object o) throws Exception {

        Log.e("dqdp-android", "messageReceived:" + o.toString());
        super.messageReceived(ss, o);
    }

    @Override
    public void messageSent(IoSession ss, Object o) throws Exception {
        Log.e("dqdp-android", "messageSent:" + o.toString());
        super.messageSent(ss, o);
    }

}
