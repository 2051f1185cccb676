/*
 * Builds pooled EsbConnection objects and closes them when the pool releases them. create takes a
 * new id from FConnectIdFactory and builds the connection over the shared response queue and
 * timeout. It then stamps the connection with that id and the pool id, and puts it in the pool
 * factory's connection map under the id, so replies can later be routed back to it. Set the fields
 * before calling create, because create reads them as they stand.
 */
package com.wellebex.esb;

import com.wellebex.esb.exception.ConFaileException;
import com.wellebex.esb.util.BlockingRingQueue;
import com.wellebex.esb.util.FConnectIdFactory;
import com.wellebex.esb.util.ObjectFactory;

/**
 * 连接创建工厂
 */
public class EsbConnectionCreator implements ObjectFactory {

    private BlockingRingQueue responseQueue = null;
    private int timeOut = 0;
    private int poolId = 0;

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setResponseQueue(BlockingRingQueue responseQueue) {
        this.responseQueue = responseQueue;
    }

    public EsbConnection create() throws ConFaileException {
        int connId = FConnectIdFactory.getConnId();
        EsbConnection con = new EsbConnection(responseQueue, timeOut);
        if (con != null) {
            con.setConnID(connId);
            con.setPoolID(poolId);
            EsbConnectionPoolFactory.getConnectionMap().put(connId, con);
        }
        return con;
    }

    public void closeConnection(EsbConnection conn) {
        conn.close();
    }

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    @Override
	public void release(Object obj) {
        // The cast holds only for objects this creator made; any other object throws
        // ClassCastException.
        this.closeConnection((EsbConnection) obj);
    }
}
