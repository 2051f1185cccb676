/*
 * Runs the connection-pool factory against one EsbStubServer with a 300 ms heartbeat on a free
 * local port. The server is started once and shared by all tests of the class. Each test takes
 * fresh pool ids from nextId, and closePools closes every pool and sets the queue size to 2000
 * after each test. addRegistered and awaitRegistered poll the factory until a pool reports
 * registration and fail after five seconds. assertRefused instead waits for the server's refusal
 * counter to grow. The tests cover pools, groups, licences, requests and answers, timeouts,
 * heartbeats, reconnecting and shutdown.
 */
package com.wellebex.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellebex.esb.data.EsbMessage;
import com.wellebex.esb.data.ResultSet;
import com.wellebex.esb.exception.ConFaileException;
import com.wellebex.esb.exception.KeyExistException;
import com.wellebex.esb.exception.NoFreeObjectException;
import com.wellebex.esb.exception.TimeoutException;
import com.wellebex.esb.impl.PackService;
import com.wellebex.esb.util.BlockingRingQueue;

import esbstub.EsbStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J1-J8: pools, licences, connections, requests, heartbeat, reconnect and close, against the
 * stand-in ESB.
 */
public class EsbConnectionJobsTest {

  /**
   * Shared by all tests. poolRegistersAgainAfterEsbRestarts stops it and starts it again, and
   * start reuses the port it took first, so the parameters built by param still reach it.
   */
  private static EsbStubServer stub;
  /**
   * Grows for the whole run and is never reset, because addPool rejects an id already in the
   * factory with KeyExistException.
   */
  private static int nextId = 100;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void startStub() throws Exception {
    stub = new EsbStubServer(0, 300);
    stub.start();
  }

  @AfterClass
  public static void stopStub() throws Exception {
    stub.stop();
  }

  @After
  public void closePools() {
    // After close, getPool of an old id gives null, as closeEndsLinksAndThreads checks.
    EsbConnectionPoolFactory.close();
    EsbConnectionPoolFactory.setIQueueSize(2000);
  }

  private static EsbConnectParameter param(String licence) {
    return new EsbConnectParameter("127.0.0.1", stub.getPort(), licence, 3000);
  }

  private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // The deadline is five seconds, checked every 20 ms; fail throws, which is what ends the loop
    // when the condition never holds.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("waited in vain: " + what);
      }
      Thread.sleep(20);
    }
  }

  private static void awaitRegistered(final int id) throws Exception {
    waitFor("registration of " + id, new Callable<Boolean>() {
      public Boolean call() {
        return EsbConnectionPoolFactory.PoolIsRegister(id);
      }
    });
  }

  /**
   * A null arName takes the addPool form without a name; otherwise the pool is also found under
   * arName. The id is returned only after the pool reports registration.
   */
  private static int addRegistered(int capacity, String arName) throws Exception {
    int id = nextId++;
    if (arName == null) {
      EsbConnectionPoolFactory.addPool(id, param("0"), capacity);
    } else {
      EsbConnectionPoolFactory.addPool(id, param("0"), capacity, arName, 2000);
    }
    awaitRegistered(id);
    return id;
  }

  private static EsbMessage request(String type) {
    EsbMessage m = new EsbMessage();
    m.prepare(type, "40");
    return m;
  }

  @Test
  public void addPoolFormsRegister() throws Exception {
    int named = addRegistered(1, "AR1");
    assertSame(EsbConnectionPoolFactory.getPool(named), EsbConnectionPoolFactory.getPool("AR1"));
    int plain = addRegistered(1, null);
    int sized = nextId++;
    EsbConnectionPoolFactory.addPool(sized, param("0"), 1, 10);
    awaitRegistered(sized);
    assertEquals(plain, EsbConnectionPoolFactory.getPool(plain).getPoolID());

    // Reusing the id of a pool already in the factory throws KeyExistException.
    try {
      EsbConnectionPoolFactory.addPool(plain, param("0"), 1);
      fail();
    } catch (KeyExistException expected) {
    }
    // Binding port 0 and closing the socket yields a local port with nothing listening, so addPool
    // itself must throw ConFaileException.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    try {
      EsbConnectionPoolFactory.addPool(nextId++,
          new EsbConnectParameter("127.0.0.1", closed.getLocalPort(), "0", 3000), 1);
      fail();
    } catch (ConFaileException expected) {
    }
  }

  @Test
  public void namedPoolIsFoundPastUnnamedOnes() throws Exception {
    // An even id and the next odd one: the unnamed pool comes first in the pool map.
    nextId += nextId % 2;
    // nextId % 2 is 1 for an odd id, so 101 becomes 102 while 102 stays 102. The unnamed pool then
    // gets the even id and the named one the odd id after it.
    addRegistered(1, null);
    int named = addRegistered(1, "AR1");
    assertSame(EsbConnectionPoolFactory.getPool(named), EsbConnectionPoolFactory.getPool("AR1"));
  }

  /** A file in the LIC format: two key segments picked by bytes 4 and 5 XOR the text at 768. */
  private File licenceFile(String licence) throws Exception {
    // Seed 7 makes the table bytes the same in every run; only bytes 0-2 and 4-5 are then set to
    // fixed values.
    byte[] table = new byte[1024];
    new Random(7).nextBytes(table);
    table[0] = 'L';
    table[1] = 'I';
    table[2] = 'C';
    table[4] = 10;
    table[5] = (byte) 200;
    byte[] text = licence.getBytes();
    for (int i = 0; i < 256; i++) {
      byte plain = i < text.length ? text[i] : 0;
      // Each of the 256 text bytes, zero past the end of the text, is XORed with the bytes at
      // 266+i and 456+i. For licence "0", byte 768 holds '0' ^ table[266] ^ table[456], and bytes
      // 769 to 1023 hold table[266+i] ^ table[456+i].
      table[768 + i] = (byte) (plain ^ table[266 + i] ^ table[456 + i]);
    }
    File file = folder.newFile("esb.lic");
    FileOutputStream out = new FileOutputStream(file);
    out.write(table);
    out.close();
    return file;
  }

  private static void assertRefused(EsbConnectParameter parameter) throws Exception {
    // The count is taken before addPool, so the wait ends only on a refusal counted after this
    // pool was added.
    final int before = stub.getRefused();
    int id = nextId++;
    EsbConnectionPoolFactory.addPool(id, parameter, 1);
    waitFor("refusal", new Callable<Boolean>() {
      public Boolean call() {
        return stub.getRefused() > before;
      }
    });
    // The pause gives the client time to handle the refusal reply before the pool is checked as
    // unregistered.
    Thread.sleep(200);
    assertFalse(EsbConnectionPoolFactory.PoolIsRegister(id));
    // An unregistered pool gives null here, unlike an empty registered pool, which throws
    // NoFreeObjectException.
    assertNull(EsbConnectionPoolFactory.getPool(id).getConnection());
  }

  @Test
  public void licenceDecidesRegistration() throws Exception {
    // With true as the last argument the licence string is read as a file path, and the file built
    // for "0" must give licence number "0".
    EsbConnectParameter fromFile = new EsbConnectParameter("127.0.0.1", stub.getPort(),
        licenceFile("0").getPath(), 3000, true);
    assertEquals("0", fromFile.getLicenseNo());
    int id = nextId++;
    EsbConnectionPoolFactory.addPool(id, fromFile, 1);
    awaitRegistered(id);

    // A missing licence file gives null instead of an exception.
    assertNull(new EsbConnectParameter("127.0.0.1", stub.getPort(),
        new File(folder.getRoot(), "missing.lic").getPath(), 3000, true).getLicenseNo());

    // EsbStubServer accepts only licence "0", so "12345" is refused.
    assertRefused(param("12345"));
    // With false the string is not read as a file; getLicenseNo gives null for it, and the pool is
    // refused as well.
    EsbConnectParameter blowfish = new EsbConnectParameter("127.0.0.1", stub.getPort(),
        "protected", 3000, false);
    assertNull(blowfish.getLicenseNo());
    assertRefused(blowfish);
  }

  @Test
  public void borrowPastCapacityAndReturn() throws Exception {
    EsbConnectionPool pool = EsbConnectionPoolFactory.getPool(addRegistered(2, null));
    assertEquals(2, pool.getMaxCount());
    EsbConnection first = pool.getConnection();
    pool.getConnection();
    assertEquals(0, pool.getFreeCount());
    // With capacity 2, two borrows leave no free connection, and a third borrow throws instead of
    // returning null.
    try {
      pool.getConnection();
      fail();
    } catch (NoFreeObjectException expected) {
    }
    assertTrue(EsbConnectionPoolFactory.returnConnection(first));
    assertEquals(1, pool.getFreeCount());
    // The returned connection is the only free one, so it is the one handed out again.
    assertSame(first, pool.getConnection());
  }

  @Test
  public void groupFindsConnections() throws Exception {
    int first = addRegistered(1, null);
    int second = addRegistered(1, "AR2");
    EsbConnectionPoolGroup group = new EsbConnectionPoolGroup("group");
    group.addPool(EsbConnectionPoolFactory.getPool(first));
    group.addPool(EsbConnectionPoolFactory.getPool(second));

    // The assertions expect the group to take connections from pools in the order they were added:
    // the first pool, then the second once the first is empty.
    EsbConnection a = group.getConnection();
    assertEquals(first, a.getPoolID());
    EsbConnection b = group.getConnection();
    assertEquals(second, b.getPoolID());
    try {
      group.getConnection();
      fail();
    } catch (NoFreeObjectException expected) {
    }
    EsbConnectionPoolFactory.returnConnection(a);
    EsbConnectionPoolFactory.returnConnection(b);

    // Lookup by arName or by pool id picks that pool. An unknown name throws NoFreeObjectException
    // rather than giving null.
    assertEquals(second, group.getConnection("AR2").getPoolID());
    assertEquals(first, group.getConnection(first).getPoolID());
    try {
      group.getConnection("AR9");
      fail();
    } catch (NoFreeObjectException expected) {
    }
  }

  @Test
  public void requestIsAnsweredWithItsRows() throws Exception {
    EsbConnection conn = EsbConnectionPoolFactory.getPool(addRegistered(1, null)).getConnection();
    ResultSet rs = new ResultSet();
    rs.addField("name", 'S', 10, 0);
    rs.addField("n", 'I', 5, 0);
    rs.addStr("a");
    rs.addInt(1);
    rs.addStr("b");
    rs.addInt(2);
    EsbMessage m = request("0");
    m.setMsgBodyTag(new ResultSet[] {rs});

    // The second argument comes back in tag 11 of the answer, and receive with the same value
    // fetches that answer.
    assertTrue(conn.send(m, "4711", 3000));
    EsbMessage answer = conn.receive("4711");
    assertEquals(1, answer.getIntTag("3"));
    assertEquals("4711", answer.getStrTag("11"));
    // EsbStubServer turns the request into an answer without touching tag 8, so the rows sent come
    // back in the same order.
    ResultSet back = PackService.getPacker(answer.getRawdataTag("8")).getResultSet(0);
    back.next();
    assertEquals("a", back.getStr("name"));
    assertEquals(1, back.getInt("n"));
    back.next();
    assertEquals("b", back.getStr("name"));
    assertEquals(2, back.getInt("n"));

    // A reply signalled after its receive had timed out must not end the next receive early.
    conn.connNotify();
    // The stale signal from connNotify must be ignored: receive has to wait for the answer to this
    // new request and not return at once.
    assertTrue(conn.send(request("0")));
    assertEquals(1, conn.receive().getIntTag("3"));
  }

  @Test
  public void twoQuickPutsWakeTwoWaitingPollers() throws Exception {
    // Repeated, since a poller may take the first item before the second put comes.
    for (int round = 0; round < 20; round++) {
      final BlockingRingQueue queue = new BlockingRingQueue(4);
      final Object[] got = new Object[2];
      final Thread[] pollers = new Thread[2];
      for (int i = 0; i < 2; i++) {
        final int n = i;
        pollers[i] = new Thread() {
          public void run() {
            try {
              got[n] = queue.poll(10000);
            } catch (InterruptedException e) {
            }
          }
        };
        pollers[i].start();
      }
      // Both pollers must already be blocked before any put. Otherwise one could take an item
      // without waiting, and the round would not test waking two waiters.
      waitFor("both pollers waiting", new Callable<Boolean>() {
        public Boolean call() {
          return pollers[0].getState() == Thread.State.TIMED_WAITING
              && pollers[1].getState() == Thread.State.TIMED_WAITING;
        }
      });
      queue.put("a");
      queue.put("b");
      // join limits the wait to two seconds. interrupt then ends a poller that was never woken;
      // its got entry stays null and fails the assertions.
      for (Thread t : pollers) {
        t.join(2000);
        t.interrupt();
      }
      assertNotNull(got[0]);
      assertNotNull(got[1]);
    }
  }

  @Test
  public void unansweredTimesOutAndFullQueueRefuses() throws Exception {
    EsbConnection conn = EsbConnectionPoolFactory.getPool(addRegistered(1, null)).getConnection();
    // Type "1" already marks an answer, so changeReq2AnsMessage fails in EsbStubServer and no
    // reply comes back; receive must then throw TimeoutException.
    assertTrue(conn.send(request("1"), 200));
    try {
      conn.receive();
      fail();
    } catch (TimeoutException expected) {
    }

    int id = nextId++;
    // A pool whose last argument is 1. Unanswered 64 KiB messages are sent until send returns
    // false, with at most 200 tries.
    EsbConnectionPoolFactory.addPool(id, param("0"), 1, 1);
    awaitRegistered(id);
    EsbConnection small = EsbConnectionPoolFactory.getPool(id).getConnection();
    boolean refused = false;
    for (int i = 0; i < 200 && !refused; i++) {
      EsbMessage m = request("1");
      m.putRawdataTag("8", new byte[65536]);
      refused = !small.send(m);
    }
    assertTrue(refused);
  }

  @Test
  public void heartbeatIsAnswered() throws Exception {
    // The count is taken first. The server sends a heartbeat after 300 ms without traffic and
    // counts each answer, so growth shows that the client replied.
    final int before = stub.getHeartbeatAnswers();
    addRegistered(1, null);
    waitFor("heartbeat answer", new Callable<Boolean>() {
      public Boolean call() {
        return stub.getHeartbeatAnswers() > before;
      }
    });
  }

  @Test
  public void poolRegistersAgainAfterEsbRestarts() throws Exception {
    final int id = addRegistered(1, null);
    // stop closes every link. The pool must report the loss before start; otherwise
    // awaitRegistered below could pass on the old registration.
    stub.stop();
    waitFor("link loss", new Callable<Boolean>() {
      public Boolean call() {
        return !EsbConnectionPoolFactory.PoolIsRegister(id);
      }
    });
    stub.start();
    awaitRegistered(id);
    EsbConnection conn = EsbConnectionPoolFactory.getPool(id).getConnection();
    assertTrue(conn.send(request("0")));
    assertEquals(1, conn.receive().getIntTag("3"));
  }

  @Test
  public void closeEndsLinksAndThreads() throws Exception {
    int id = addRegistered(1, null);
    EsbConnectionPoolFactory.close();
    assertNull(EsbConnectionPoolFactory.getPool(id));
    waitFor("links closed", new Callable<Boolean>() {
      public Boolean call() {
        return stub.getOpenLinks() == 0;
      }
    });
    // This scans every thread in the JVM, so a SocketThread or SendThread left over from any
    // earlier test also keeps this wait from ending.
    waitFor("threads ended", new Callable<Boolean>() {
      public Boolean call() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
          if ((t instanceof SocketThread || t instanceof SendThread) && t.isAlive()) {
            return false;
          }
        }
        return true;
      }
    });
  }
}
