/*
 * Keeps an ordered list of EsbConnectionPool objects and hands out one connection from the first
 * pool that yields one, in insertion order, optionally limited to a pool ID or an AR name. Each
 * lookup treats both a null from a pool and any exception as "try the next pool", and throws
 * NoFreeObjectException only when no pool yields. Every method that reads or changes the list is
 * synchronized on the group. The group has no return method, so callers give connections back
 * through the pool or through EsbConnectionPoolFactory.returnConnection, which finds the pool by
 * the connection's pool ID.
 */
package com.wellebex.esb;

import com.wellebex.esb.exception.NoFreeObjectException;
import com.wellebex.esb.util.EsbLogFactory;

import java.io.IOException;
import java.util.Vector;

/**
 *<p>连接池组</p>
 *
 */
public class EsbConnectionPoolGroup {

  /**
   * 连接池组
   */
  private Vector pools = new Vector();

  /**
   * 连接池组名
   */
  private String groupName = null;

  /**
   * 构造器，参数：连接池组名
   * @param name String 连接池组名
   */
  public EsbConnectionPoolGroup(String name) {
    this.groupName = name;
  }

  /**
   * 增加连接池
   *
   * @param pool EsbConnectionPool
   */
  public synchronized void addPool(EsbConnectionPool pool) {
    // There is no duplicate check, so a pool added twice is simply tried twice.
    pools.add(pool);
  }

  /**
   * 取连接
   *
   * @throws NoFreeObjectException 如果能找到对应连接则返回，否则抛异常
   * @return EsbConnection
   */
  public synchronized EsbConnection getConnection() throws
      NoFreeObjectException {
    EsbConnection connection = null;
        for (int i = 0; i < pools.size(); i++) {
            try {
                // EsbConnectionPool.getConnection returns null when the underlying link is not
                // registered and throws when the pool is closed or exhausted; both cases fall
                // through to the next pool.
                connection = ((EsbConnectionPool) pools.get(i)).
                        getConnection();
                if (connection != null)
                    break;
            } catch (Exception e) {
                connection = null;
            }
        }
        // Example: if pool A is unregistered (returns null) and pool B is registered but exhausted
        // (throws), then connection is still null after the loop, so the group logs and throws.
        if (connection == null) {
          try {
            EsbLogFactory.WirteLog("EsbConnectionPoolGroup::getConnection", "没有可用的连接");
          }catch (IOException ex) {
          }
          throw new NoFreeObjectException("没有可用的连接");
        } else
            return connection;
    }

  /**
   * 根据连接池ID取得连接池组中连接，如果能找到连接则返回，否则抛异常
   *
   * @param key int 连接池ID
   * @return EsbConnection 连接对象
   * @throws NoFreeObjectException 无空闲对象异常
   */
  public synchronized EsbConnection getConnection(int key) throws
      NoFreeObjectException {
    EsbConnection connection = null;
        for (int i = 0; i < pools.size(); i++) {
            try {
                // Because addPool allows repeats, several entries may carry this ID, and the first
                // of them that yields a connection wins.
                if (((EsbConnectionPool) pools.get(i)).getPoolID() == key) {
                    connection = ((EsbConnectionPool) pools.get(i)).
                            getConnection();
                    if (connection != null)
                        break;
                }
            } catch (Exception e) {
                connection = null;
            }
        }

        if (connection == null) {
          try {
            EsbLogFactory.WirteLog("EsbConnectionPoolGroup::getConnection", "根据key获取连接，没有可用的连接");
          }catch (IOException ex) {
          }
          throw new NoFreeObjectException("没有可用的连接");
        } else
            return connection;
    }

  /**
   * 根据ar的名字取连接池组中连接，如果能找到对应连接则返回，否则抛异常
   *
   * @param arName String  ar的名字
   * @return EsbConnection  如果能找到对应连接则返回对象
   * @throws NoFreeObjectException 无空闲对象异常
   */
  public synchronized EsbConnection getConnection(String arName) throws
      NoFreeObjectException {
    EsbConnection connection = null;
        for (int i = 0; i < pools.size(); i++) {
            try {
                // A pool created without an AR name returns null here, so equals throws
                // NullPointerException. The catch below handles it, and that pool is skipped like
                // any failing pool.
                if (((EsbConnectionPool) pools.get(i)).getArName().equals(arName)) {
                    connection = ((EsbConnectionPool) pools.get(i)).
                            getConnection();
                    if (connection != null)
                        break;
                }
            } catch (Exception e) {
                connection = null;
            }
        }
        if (connection == null) {
          try {
            EsbLogFactory.WirteLog("EsbConnectionPoolGroup::getConnection", "根据ar名字获取连接，没有可用的连接");
          }catch (IOException ex) {
          }
          throw new NoFreeObjectException("没有可用的连接");
        } else
            return connection;
    }

  // 清空连接池组
  public synchronized void clear() {
    // This only drops the references. The pools are not closed and stay in
    // EsbConnectionPoolFactory.
    pools.clear();
  }

  /**
   * 获取连接池个数
   *
   * @return int 连接池个数
   */
  public synchronized int getPoolCount() {
    // This counts list entries, so a pool that was added twice counts twice.
    return pools.size();
  }

  /**
   * 获取连接池组名
   *
   * @return String 连接池组名
   */
  public String getGroupName() {
    return groupName;
  }

  /**
   * 设置连接池组名
   *
   * @param groupName String 连接池组名
   */
  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }
}
