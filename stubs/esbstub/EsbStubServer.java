package esbstub;

import com.wellebex.esb.data.EsbMessage;
import com.wellebex.esb.util.ByteArrayUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 替身（stand-in）：代替真正的ESB，真正的ESB在本机无法取得。
 * 只监听127.0.0.1，按客户端的帧格式（4字节头，1-3字节为体长，0字节为其异或）收发EsbMessage：
 * 注册包（3=2,5=32）在许可证号为"0"时接受，否则拒绝；能转成应答的请求原样带回其余标记；
 * 链路空闲超过心跳间隔时发心跳（3=2,5=33），并统计收到的心跳应答。
 * 用法：EsbStubServer 端口 心跳间隔毫秒（端口0为任意空闲端口，间隔0为不发心跳）
 */
public class EsbStubServer {

  private final long heartbeatMillis;
  private int port;
  private ServerSocket server = null;
  private Thread acceptor = null;
  private final Set<Socket> links = Collections.synchronizedSet(new HashSet<Socket>());
  private final AtomicInteger heartbeatAnswers = new AtomicInteger();
  private final AtomicInteger refused = new AtomicInteger();

  public EsbStubServer(int port, long heartbeatMillis) {
    this.port = port;
    this.heartbeatMillis = heartbeatMillis;
  }

  public static void main(String[] args) throws Exception {
    EsbStubServer stub = new EsbStubServer(Integer.parseInt(args[0]), Long.parseLong(args[1]));
    stub.start();
    System.out.println("ESB替身已启动 127.0.0.1:" + stub.getPort());
    Thread.currentThread().join();
  }

  /** 在同一端口上监听（首次为0时取任意空闲端口） */
  public void start() throws IOException {
    final ServerSocket listening = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    server = listening;
    port = listening.getLocalPort();
    acceptor = daemon(new Runnable() {
      public void run() {
        accept(listening);
      }
    });
  }

  /** 关闭监听和所有客户链路，等接受线程结束后端口才真正释放 */
  public void stop() throws IOException, InterruptedException {
    server.close();
    synchronized (links) {
      for (Socket link : links) {
        link.close();
      }
    }
    acceptor.join();
  }

  public int getPort() {
    return port;
  }

  public int getOpenLinks() {
    return links.size();
  }

  public int getHeartbeatAnswers() {
    return heartbeatAnswers.get();
  }

  public int getRefused() {
    return refused.get();
  }

  private static Thread daemon(Runnable task) {
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
    return t;
  }

  private void accept(ServerSocket listening) {
    try {
      while (true) {
        final Socket link = listening.accept();
        // 关闭监听后仍可能接受到连接：与stop同锁判断，停止后接受的连接直接关闭
        synchronized (links) {
          if (listening.isClosed()) {
            link.close();
            return;
          }
          links.add(link);
        }
        daemon(new Runnable() {
          public void run() {
            serve(link);
          }
        });
      }
    } catch (IOException closed) {
    }
  }

  private void serve(Socket link) {
    try {
      DataInputStream in = new DataInputStream(link.getInputStream());
      OutputStream out = link.getOutputStream();
      byte[] head = new byte[4];
      while (true) {
        link.setSoTimeout((int) heartbeatMillis);
        int first;
        try {
          first = in.read();
        } catch (SocketTimeoutException quiet) {
          EsbMessage heart = new EsbMessage();
          heart.prepare("2", "33");
          write(out, heart.getAllTagBuffer());
          continue;
        }
        if (first < 0) {
          break;
        }
        link.setSoTimeout(0);
        head[0] = (byte) first;
        in.readFully(head, 1, 3);
        if (head[0] != (byte) (head[1] ^ head[2] ^ head[3])) {
          break;
        }
        head[0] = 0;
        byte[] body = new byte[ByteArrayUtil.byteArrayToInt_C(head, 0)];
        in.readFully(body);
        EsbMessage message = new EsbMessage();
        message.transferToMesage(body);
        EsbMessage reply = answer(message);
        if (reply != null) {
          write(out, reply.getAllTagBuffer());
        }
      }
    } catch (Exception e) {
    } finally {
      links.remove(link);
      try {
        link.close();
      } catch (IOException e) {
      }
    }
  }

  private EsbMessage answer(EsbMessage message) {
    long type = message.getIntTag("3");
    long function = message.getIntTag("5");
    if (type == 2 && function == 32) {
      String licence = message.getStrTag("31");
      boolean accepted = "0".equals(licence);
      EsbMessage reply = new EsbMessage();
      reply.prepare("3", "32");
      reply.putIntTag("19", accepted ? 0 : 1);
      if (!accepted) {
        reply.putStrTag("20", "许可证号无效");
        refused.incrementAndGet();
      }
      System.out.println("注册：身份=" + message.getStrTag("30") + " 许可证号=" + licence
          + (accepted ? " 接受" : " 拒绝"));
      return reply;
    }
    if (type == 3 && function == 33) {
      heartbeatAnswers.incrementAndGet();
      return null;
    }
    return message.changeReq2AnsMessage() ? message : null;
  }

  private static void write(OutputStream out, byte[] body) throws IOException {
    byte[] head = ByteArrayUtil.intToByteArray_C(body.length);
    head[0] = (byte) (head[1] ^ head[2] ^ head[3]);
    out.write(head);
    out.write(body);
    out.flush();
  }
}
