/*
 * Owns one TCP link to the ESB. It connects in its constructor, then on its own thread reads
 * framed packets, routes responses by connection id to waiting EsbConnection objects, answers
 * heartbeats and handles register replies. The first accepted register reply creates and starts
 * the SendThread that writes the outgoing queue; later accepted replies instead wake that thread
 * from waitReconnect through the shared lock and reconnected flag. connectionState moves between
 * idle, connected and registered, and each change is copied into EsbConnectionPoolFactory under
 * poolId. A read failure drops the socket to idle so run reconnects, while release and shutdown
 * stop both threads.
 */
package com.wellebex.esb;

import com.wellebex.esb.data.EsbMessage;
import com.wellebex.esb.data.Tagdef;
import com.wellebex.esb.exception.ConFaileException;
import com.wellebex.esb.exception.PackErrorException;
import com.wellebex.esb.exception.ParseErrException;
import com.wellebex.esb.util.BlockingRingQueue;
import com.wellebex.esb.util.ByteArrayUtil;
import com.wellebex.esb.util.EsbLogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 与ESB建立socket连接线程
 * 负责socket维护
 */
public class SocketThread extends Thread
{

    /**
     * Source of host, port, identity and timeout; release nulls it.
     */
    private EsbConnectParameter parameter = null;       //连接所需要的各种参数
    /**
     * Handed to the SendThread created in checkRegister; shutdown clears it and sets it to null.
     */
    private BlockingRingQueue messageQueue = null;      //发送消息队列
    private SendThread sendThread = null;               //发送线程
    private boolean running = true;                      //运行标识
    private Socket socket = null;
    private int timeOut;                                //超时时间
    private boolean registered = false;                 //是否注册
    /**
     * lock and reconnected form a handshake between checkRegister on this thread and waitReconnect
     * on the send thread; reconnected records a notify that happened before the waiter arrived.
     */
    private Object lock = new Object();
    private boolean reconnected = false;
    private int connectionState = STATE_IDLE;
    private int poolId = 0;

    public static final int STATE_IDLE = 0;             //连接状态：空闲
    public static final int STATE_CONNECTED = 1;        //连接状态：已连接
    public static final int STATE_REGISTERED = 2;       //连接状态：已注册

    /**
     * Blocks construction without parameters, so every instance tries to connect when it is
     * created.
     */
    private SocketThread() {}

    /*
     * 等待重连
     *
     * @return void
     */
    public void waitReconnect() {
        // Both times stay 0 when reconnected was already set, so the difference is 0 and the
        // success branch runs without waiting.
        long bTime = 0;
        long oTime = 0;
        synchronized (lock) {
            if (reconnected == false) {
                bTime = System.currentTimeMillis();
                try {
                    // Waits at most one second, and checkRegister's notify ends the wait early. A
                    // return under 1000 ms counts as a reconnect: a notify after 300 ms gives 300
                    // and resets the flag. A full timeout gives about 1000 and leaves the caller's
                    // loop to check the state again.
                    lock.wait(1000);
                } catch (InterruptedException e) {

                }
                oTime = System.currentTimeMillis();
            }
            if ((oTime - bTime) < 1000) {
                // Reset so that the next outage needs a fresh notify.
                reconnected = false;
                try {
                    EsbLogFactory.WirteLog("SocketThread::waitReconnect","重连成功");
                } catch (IOException ioex) {

                }
            } else {
                try {
                    EsbLogFactory.WirteLog("SocketThread::waitReconnect","还在重连过程中");
                } catch (IOException ioex) {}
                
            }
        }

    }

    private byte[] buildRegisterMsg() throws PackErrorException {
        try {
        	// The request is framed the same way as SendThread.sendMessage: a 4-byte length whose
        	// first byte is the XOR of the other three, followed by the body. Any exception along
        	// the way is logged and rethrown as PackErrorException.
        	byte[] tData = null;
            EsbMessage esbMsg = new EsbMessage();
            esbMsg.prepare(Tagdef.INTERNAL_REQUEST_PACKET, Tagdef.FUNCTION_T2_REG);
            esbMsg.putStrTag(Tagdef.TAG_IDENTITY_NAME, parameter.getIdentityName());//身份识别串
            esbMsg.putStrTag("31", parameter.getLicenseNo());//license号码为0表示不需要，默认为0
            esbMsg.putStrTag("57", "1");//分组情况
            tData = esbMsg.getOutTagBuffer();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] temp = ByteArrayUtil.intToByteArray_C(tData.length);
            //头域中第一个字节使用异或校验，计算后写入数组
            temp[0] = (byte)(temp[1]^temp[2]^temp[3]);
            bos.write(temp);
            bos.write(tData);
            return bos.toByteArray();
        } catch (Exception e) {
            try {
                EsbLogFactory.WirteLog("SocketThread::makeRegisterMsg","注册包打包错误");
            } catch (IOException ioex) {

            }
            throw new PackErrorException("注册包打包错误");
        }
    }

    /**
     * 发送注册包给ESB，同步注册
     *
     * @return boolean
     * @throws com.wellebex.esb.exception.ConFaileException
     */
    public boolean register() throws ConFaileException {
        // This only sends the packet: true means the bytes were written. The registered state is
        // set later, when run reads the reply and calls checkRegister. If the send fails the
        // socket is closed and nulled, so the next pass of run reconnects.
        try {
            byte[] regMsg = buildRegisterMsg();
            //发送注册包
            if (sendRequest(regMsg)) {

                return true;
            } else {
                if (socket != null) {
                    try{
                        socket.close();
                    }catch (IOException ex){}
                }
                socket = null;
                return false;
            }
        } catch (PackErrorException e) {
            throw new ConFaileException("注册包打包失败！！");
        }
    }

    /**
     * 建立socket连接
     */
    public void reConnect() throws ConFaileException {
        // Every failure is logged and thrown as ConFaileException. On success the new socket is
        // handed to the SendThread and the link is marked connected.
        InetAddress serverIP = null;
        try {
            serverIP = InetAddress.getByName(parameter.getHost());
        } catch (Exception e) {
            try {
                EsbLogFactory.WirteLog("SocketThread::reConnect", "IP地址格式不对！！");
            } catch (IOException ioex) {
            }
            throw new ConFaileException("IP地址格式不对！！");
        }
        try {
            socket = new Socket(serverIP, parameter.getPort());
        } catch (Exception e) {
            try {
                EsbLogFactory.WirteLog("SocketThread::reConnect", "Socket创建失败！！查看IP地址和端口是否正确");
            } catch (IOException ioex) {
            }
            throw new ConFaileException("Socket创建失败！！");
        }
        InetAddress local = socket.getLocalAddress();
        int localPort = socket.getLocalPort();
        //socket 本地ip地址和端口等于服务器的IP和端口（自己连自己）
        //此操作报错，并关闭连接
        if (local.equals(serverIP) && localPort == parameter.getPort()) {
            try {
                EsbLogFactory.WirteLog("SocketThread::reConnect", "Socket创建失败！！linux自己连自己现象出现");
            } catch (IOException ioex) {
            }
            if (socket != null) {
                if (socket.isClosed() == false) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
            socket = null;
            throw new ConFaileException("Socket创建失败！！");
        }
        // sendThread stays null until the first accepted registration, so the first connection has
        // no thread to update.
        if (sendThread != null) {
            sendThread.setSocket(socket);
        }
        // Connected is not yet registered; the send thread keeps waiting until checkRegister
        // advances the state.
        connectionState = STATE_CONNECTED;
        EsbConnectionPoolFactory.setConnectionState(this.poolId, connectionState);
    }

    public void release() {
        // The send thread is stopped first, then shutdown stops this loop. The close afterwards
        // covers a socket that shutdown left open. Because parameter is nulled, any later
        // reConnect fails with ConFaileException.
        if (sendThread != null) {
            sendThread.setSocket(null);
            sendThread.release();
        }
        shutdown();
        if (socket != null) {
            if (socket.isClosed() == false) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        socket = null;
        parameter = null;
        connectionState = STATE_IDLE;
        EsbConnectionPoolFactory.setConnectionState(this.poolId, connectionState);
    }

    public SocketThread(EsbConnectParameter parameter, BlockingRingQueue messageQueue, int pid) throws ConFaileException {
        // Connects at once, so a bad host or port makes construction throw ConFaileException
        // before the thread can be started.
        this.parameter = parameter;
        this.messageQueue = messageQueue;
        this.timeOut = parameter.getTimeOut();
        this.poolId = pid;
        reConnect();
    }

    /**
     * 接受发送线程
     *
     */
    @Override
	public void run() {
        byte[] t2Head;
        EsbMessage resEsbMsg = null;
        while (isRunning()) {
            /*
             * 首先判断连接是否正常，不正常重连，并开始注册过程
             */
            if (this.socket == null || this.socket.isClosed()) {
                try {
                    this.reConnect();
                    // If the register send fails, register has already dropped the socket, so
                    // continue goes straight back to a fresh reconnect.
                    if (!this.register()) {
                        continue;
                    }

                } catch (ConFaileException e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
            }

            try {
                // Each packet is a 4-byte header followed by a body of the length that the header
                // carries.
                t2Head = new byte[4];
                InputStream is = this.socket.getInputStream();
                this.readFully(is, t2Head, 0, 4);
                //---判断t2包的头域是否合法,采用异或校验
                if (t2Head[0] == (byte)(t2Head[1]^t2Head[2]^t2Head[3])) {
                    // The check byte is zeroed before decoding so it is not counted in the length;
                    // a valid header whose other three bytes encode 57 leads to a 57-byte body
                    // read.
                    t2Head[0] = 0;
                    int length = ByteArrayUtil.byteArrayToInt_C(t2Head,0);
                    byte[] body = new byte[length];
                    this.readFully(is,body,0,length);
                    // A non-zero packet id marks a reply to a request and goes to saveResponse.
                    // Packets with id 0 are checked for the heartbeat and register function ids,
                    // and any other packet is dropped after being read.
                    resEsbMsg = new EsbMessage();
                    //解包一条应答
                    resEsbMsg.transferToMesage(body);

                    //判断是否应答报文
                    if (resEsbMsg.getIntTag(Tagdef.TAG_PACKET_ID) != 0) {
                        //处理响应消息
                        this.saveResponse(resEsbMsg);
                        continue;
                    }
                    //判断是否为心跳包，是，直接返回心跳应答
                    long tag5 = resEsbMsg.getIntTag(Tagdef.TAG_FUNCTION_ID);
                    // Heartbeats are answered at once from this thread, so a reply goes out even
                    // before any SendThread exists.
                    if (tag5 == Long.parseLong(Tagdef.FUNCTION_T2_HEARTBEAT)) {
                        try {
                            EsbLogFactory.WirteLog("SocketThread::run","收到心跳");
                        } catch (IOException ioex) {
                        }
                        this.responseHeart();
                        continue;
                    }
                    if (tag5 != 0) {
                        if (tag5 == Long.parseLong(Tagdef.FUNCTION_T2_REG)) {
                            long tag3 = resEsbMsg.getIntTag(Tagdef.TAG_PACKET_TYPE);
                            // Only packet types 1 and 3 are handled as register replies; the
                            // register function with any other type is ignored.
                            if (tag3 == 1 || tag3 == 3) {
                                try {
                                    EsbLogFactory.WirteLog("SocketThread::run","收到注册应答");
                                } catch (IOException ex) {
                                }
                                this.checkRegister(resEsbMsg);
                            }
                        }
                    }
                    continue;
                } else {
                    // No body is read after a bad header; the loop reads the next four bytes as a
                    // new header.
                    try {
                        EsbLogFactory.WirteLog("SocketThread::run","接受数据t2包头非法！！");
                        continue;
                    } catch (IOException ioex) {
                        continue;
                    }
                }

            } catch (IOException e) {
                // While running, any IOException, including the one readFully throws at end of
                // stream, drops the link to idle and clears the SendThread's socket, and the next
                // pass reconnects. After shutdown, its close makes the read fail, and the loop
                // ends here.
                if (this.isRunning()) {
                    try {
                        EsbLogFactory.WirteLog("SocketThread::run","Socket异常，需要重连。");
                    } catch (IOException ioex1) {
                    }
                    if (!socket.isClosed()) {//若socket没有关闭，关闭连接
                        try {
                            socket.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (sendThread != null) {
                        sendThread.setSocket(null);
                    }
                    this.socket = null;
                    connectionState = STATE_IDLE;
                    EsbConnectionPoolFactory.setConnectionState(this.poolId, connectionState);
                    continue;
                    //无须判断是否重连成功，在SendThread中判断
                } else {
                    break;
                }
            } catch (ParseErrException e) {
                // A body that fails to parse is logged and dropped, and the link stays up.
                try {
                    EsbLogFactory.WirteLog("SocketThread::run","接受到非法的EsbMessage数据！！");
                    continue;
                } catch (IOException ioex2) {
                    continue;
                }
            }
        }
        try {
            EsbLogFactory.WirteLog("SocketThread::run","接收发送线程结束。");
        } catch (IOException ioex3) {
        }
    }

    private void readFully(InputStream is, byte[] receiveBuff, int offset, int length) throws IOException {
        // Loops until length bytes have arrived, moving offset forward and shrinking length after
        // each partial read: asking for 4 and getting 3 then reads 1 more at offset+3. A zero
        // length returns at once, because read then returns 0. A read of -1 means the peer closed,
        // and it becomes an IOException.
        int n;
        while ((n = is.read(receiveBuff, offset, length)) != length) {
            if (n == -1) {
                try {
                    EsbLogFactory.WirteLog("SocketThread::readData","收到对方断开事件！！");
                } catch (IOException ioex) {
                }
                throw new IOException();
            }
            offset += n;
            length -= n;
        }
    }

    //心跳应答
    public boolean responseHeart() throws IOException {
        // Without an open socket this throws IOException, which run handles like a read failure by
        // dropping the link.
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        try {
            //心跳数据，只读缓存区
            byte[] PACKETSECTIONHB = new byte[]{0x9, 0x0, 0x0, 0x9, '3', '=', '3', 0x0, '5', '=', '3', '3', 0x0};
            this.socket.getOutputStream().write(PACKETSECTIONHB);
            this.socket.getOutputStream().flush();
        } catch (IOException ex) {
            try {
                EsbLogFactory.WirteLog("SocketThread::responseHeart","写心跳数据异常" + ex.getClass().toString());
            } catch (IOException ioex) {
            }
            // After logging, the first exception is replaced by a new IOException with no cause.
            throw new IOException();
        }
        try {
            EsbLogFactory.WirteLog("SocketThread::run","发送心跳应答成功");
        } catch (IOException ioex2) {
        }
        return true;
    }

    private void checkRegister(EsbMessage response) {
        // A missing error tag or "0" counts as accepted; any other value leaves registered false
        // and connectionState unchanged.
        String tmp = response.getStrTag(Tagdef.TAG_ERROR_NO);
        if (tmp == null || tmp.equals("0")) {
            registered = true;
        } else {
            try {
                EsbLogFactory.WirteLog("SocketThread::checkRegister","注册失败，许可证串可能不正确");
            } catch (IOException ioex2) {
            }
            registered = false;
        }
        if (isRegistered()) {//注册成功
            connectionState = STATE_REGISTERED;
            EsbConnectionPoolFactory.setConnectionState(this.poolId, connectionState);
            try {
                EsbLogFactory.WirteLog("SocketThread::checkRegister","注册成功" + poolId);
            } catch (IOException ioex2) {
            }
            // The first accepted registration starts the SendThread over the current socket. Later
            // ones only wake the existing thread, whose socket reConnect has already set.
            if (this.sendThread == null) {
                sendThread = new SendThread(messageQueue, this.socket);
                sendThread.setSocketThread(this);
                sendThread.start();
            } else {
                synchronized (lock) {
                    // reconnected is set under the lock, so a SendThread that is not yet waiting
                    // sees it and skips the wait.
                    lock.notify();
                    reconnected = true;
                }
            }
        }
    }

    private void saveResponse(EsbMessage response) {
    	// Routes a reply by the connection id in TAG_JAVA_SENDID, looked up in the pool factory's
    	// map. It delivers only when that connection's current packet id equals the reply's, so a
    	// reply to an earlier request is dropped. A missing id, an unknown connection or no
    	// pending packet id also drops the reply.
    	if(response.getStrTag(Tagdef.TAG_JAVA_SENDID)==null)
    	{
    		try {
    			EsbLogFactory.WirteLog("SocketThread::saveResponse", "连接编号没有返回，后台有问题");
    		} catch (IOException ex1) {
    				
    		}
    		return;
    	}
    	EsbConnection conn = EsbConnectionPoolFactory.getConnectionFromMap(Integer.parseInt(response.getStrTag(Tagdef.TAG_JAVA_SENDID)));
    	if(conn==null)
		{
			try {
				EsbLogFactory.WirteLog("SocketThread::saveResponse", "连接不存在");
			} catch (IOException ex1) {
					
			}
			return;
		}
		if(conn.getPacketID()==null){
			return;
		}
		//取报文中的消息识别号
		String msgId = response.getStrTag(Tagdef.TAG_PACKET_ID);
		if (conn.getPacketID().equals(msgId)) {
			conn.setResponseMsg(response);
			//唤醒请求连接正在等待的线程
			conn.connNotify();
		}
    }

    protected boolean sendRequest(byte[] esbRequest) {
        // Writes bytes the caller has already framed, and returns false when there is no open
        // socket or the input is null. A write failure closes the socket, clears it in the
        // SendThread and marks the link idle, so run reconnects.
        if (this.socket == null || this.socket.isClosed()) {
            return false;
        }
        if (esbRequest == null) {
            return false;
        }
        try {
            this.socket.getOutputStream().write(esbRequest);
            this.socket.getOutputStream().flush();
        } catch (IOException e) {
            try {
                EsbLogFactory.WirteLog("SocketThread::sendRequest","写注册数据异常" + e.getClass().toString());
            } catch (IOException e1) {
            }
            if (this.socket != null && !socket.isClosed()) {//若socket没有关闭，关闭连接
                try {
                    socket.close();
                    if (sendThread != null) {
                        sendThread.setSocket(null);
                    }
                    socket = null;
                    connectionState = STATE_IDLE;
                    EsbConnectionPoolFactory.setConnectionState(this.poolId, connectionState);
                } catch (IOException ex) {
                }
            }
            return false;
        }
        return true;
    }

	protected synchronized void shutdown() {
        // running is cleared under this object's monitor, which isRunning shares. Closing the
        // socket also breaks a pending read, which then fails and ends run through the not-running
        // branch.
        running = false;
        if (sendThread != null) {
            sendThread.release();
        }
        if (socket != null) {
            if (socket.isClosed() == false) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                }
            }
        }
        connectionState = STATE_IDLE;
        EsbConnectionPoolFactory.setConnectionState(this.poolId, connectionState);
        // The queue field is null afterwards, so this can run at most once per instance.
        messageQueue.clear();
        messageQueue = null;
    }

    protected synchronized boolean isRunning() {
        return running;
    }

    protected Socket getSocket() {
        return socket;
    }

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    protected int getTimeOut() {
        return timeOut;
    }

    protected void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isRegistered() {
        return registered;
    }

    public int getConnectionState() {
        return this.connectionState;
    }
}
