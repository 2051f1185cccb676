/*
 * Drains the outgoing message queue onto the ESB socket on its own thread, under the control of a
 * SocketThread. run loops while both this thread and its SocketThread are running. When the link
 * is not registered, it drops queued messages and blocks in waitReconnect; it then polls the queue
 * for up to 100 ms and frames and writes what it gets. setSocketThread must be called before
 * start, because run dereferences it at once. SocketThread swaps the socket through setSocket
 * after a reconnect, and calls release to stop the loop, close the socket and empty the queue.
 */
package com.wellebex.esb;

import com.wellebex.esb.data.EsbMessage;
import com.wellebex.esb.exception.ConFaileException;
import com.wellebex.esb.util.BlockingRingQueue;
import com.wellebex.esb.util.ByteArrayUtil;
import com.wellebex.esb.util.EsbLogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 向Esb发送数据
 */
public class SendThread extends Thread {

    private BlockingRingQueue messageQueue = null;   //发送消息队列
    private Socket socket = null;
    private boolean running = true;
    private SocketThread socketThread = null;

    public SendThread(BlockingRingQueue queue, Socket socket) {
        this.messageQueue = queue;
        this.socket = socket;
    }

    @Override
	public void run() {
        // release() may null the field while this loop runs, so the loop keeps its own reference.
        BlockingRingQueue messageQueue = this.messageQueue;
        //如果线程在运行，进行循环
        while (isRunning() && socketThread.isRunning()) {
            EsbMessage request = null;

            /*
             * 如果当前连接未注册，清空待发消息并等待重连
             */
            if (socketThread.getConnectionState() != SocketThread.STATE_REGISTERED) {
                // Messages queued while the link was down are discarded, not sent on the new
                // connection.
                if (messageQueue.size() > 0) {
                    messageQueue.clear();

                }
                socketThread.waitReconnect();
            }
            try {
                // The 100 ms bound makes the loop recheck the running flags and the link state
                // regularly; a null request, as left by an interrupt, is ignored by sendMessage.
                request = (EsbMessage) messageQueue.poll(100);
            } catch (InterruptedException e) {
                // Thread.interrupted clears the interrupt flag so the next poll is not cut short
                // at once; the loop ends only through the running flags.
                Thread.interrupted();
            }

            this.sendMessage(request);
        }

    }

    /**
     * 注册到ESB中，同步方式
     *
     * @return boolean
     */
    public boolean register() {
        // The path depends on the state read at entry: idle reconnects and then registers,
        // connected only registers, registered needs nothing. Acceptance by the ESB arrives later
        // through checkRegister, not here. A ConFaileException is logged and gives false.
        if (this.socketThread != null) {
            try {
                switch (this.socketThread.getConnectionState()) {
                    case SocketThread.STATE_IDLE:
                        this.socketThread.reConnect();
                        this.socketThread.register();
                        return true;
                    case SocketThread.STATE_CONNECTED:
                        this.socketThread.register();
                        return true;
                    case SocketThread.STATE_REGISTERED:
                        return true;
                    default:
                        return false;
                }
            } catch (ConFaileException e) {
                try {
                    EsbLogFactory.WirteLog("SendThread::register","重连失败！！");
                } catch (IOException ioex) {
                }
            }
        }
        return false;
    }

    protected boolean sendMessage(EsbMessage esb) {
        // The message is framed as a 4-byte header plus the body from getOutTagBuffer and written
        // in a single call; null input, a conversion failure or a missing socket returns false
        // with nothing written.
        if (esb == null) {
            return false;
        }
        byte[] temp = null;
        try {

            temp = esb.getOutTagBuffer();
        } catch (Exception e) {
            try {
                EsbLogFactory.WirteLog("SendThread::sendRequest","esbMessage转成byte数组失败");
            } catch (IOException ioex) {
            }
        }
        if (temp == null) {
            return false;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The header is four bytes. Byte 0 is replaced by a check byte and the reader zeroes it
        // before decoding, so only the other three bytes carry the length.
        byte[] head = ByteArrayUtil.intToByteArray_C(temp.length);
        //需要对头域中的第一个字节进行异或校验
        head[0] = (byte)(head[1]^head[2]^head[3]);
        try {
            bos.write(head);
            bos.write(temp);
        } catch (IOException e) {
            try {
                EsbLogFactory.WirteLog("SendThread::sendRequest","打包头错误");
            } catch (IOException ioex) {
            }
            return false;
        }
        //发送请求包
        byte[] requestByte = bos.toByteArray();
        // release() or a lost link may null the field at any time; the send uses one reference.
        Socket socket = this.socket;
        if (socket == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(requestByte);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            try {
                EsbLogFactory.WirteLog("SendThread::sendRequest",e.getClass().toString() + "发包失败，可能连接已经断开");
            } catch (IOException ioex) {
            }

            // Closing the socket here makes SocketThread's blocked read fail, so that thread marks
            // the link idle and reconnects; meanwhile run here sees the state is not registered
            // and waits.
            try{
            	socket.close();
            }catch(IOException ex){}
            return false;
        }
        return true;
    }

    protected synchronized void release() {
        // Shares this object's monitor with isRunning, so the loop sees running as false at its
        // next check.
        running = false;
        if (socket != null) {
            if (socket.isClosed() == false) {
                try {
                    socket.close();
                    // The field is cleared only after a successful close; a socket that is already
                    // closed keeps its reference.
                    socket = null;
                } catch (IOException e) {
                }
            }
        }
        if (messageQueue != null) {
            messageQueue.clear();
        }
        messageQueue = null;

    }

    protected synchronized boolean isRunning() {
        return running;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }
}
