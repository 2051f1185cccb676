/*
 * Runs one request against an ESB whose host and port come from the arguments. It adds pool 1 with
 * licence "0" and polls registration up to 50 times at 100 ms, about five seconds. It then borrows
 * a connection, sends a request carrying a two-row result set, and prints the answer's tag 3 and
 * the rows unpacked from tag 8. Last, it returns the connection and closes the factory.
 */
import com.wellebex.esb.EsbConnectParameter;
import com.wellebex.esb.EsbConnection;
import com.wellebex.esb.EsbConnectionPoolFactory;
import com.wellebex.esb.data.EsbMessage;
import com.wellebex.esb.data.ResultSet;
import com.wellebex.esb.impl.PackService;

/**
 * 示例：调用方的用法。参数：ESB主机名 端口
 * 建立连接池（许可证号"0"），等待注册，借连接，发送带两行结果集的请求，
 * 接收应答并打印8号tag中的结果集，归还连接后关闭。
 */
public class EsbExample {

  public static void main(String[] args) throws Exception {
    EsbConnectionPoolFactory.addPool(1, new EsbConnectParameter(args[0], Integer.parseInt(args[1]), "0", 5000), 1);
    for (int i = 0; i < 50 && !EsbConnectionPoolFactory.PoolIsRegister(1); i++) {
      Thread.sleep(100);
    }
    // This gives null when the pool has not registered, so the wait loop above does not stop the
    // program by itself; the null check does.
    EsbConnection conn = EsbConnectionPoolFactory.getPool(1).getConnection();
    if (conn == null) {
      System.out.println("连接池未注册");
      EsbConnectionPoolFactory.close();
      return;
    }

    ResultSet rs = new ResultSet();
    rs.setResultSetName("people");
    rs.addField("name", 'S', 20, 0);
    rs.addField("age", 'I', 10, 0);
    rs.addStr("tom");
    rs.addInt(30);
    rs.addStr("ann");
    rs.addInt(25);
    EsbMessage request = new EsbMessage();
    request.prepare("0", "40");
    request.setMsgBodyTag(new ResultSet[] {rs});

    conn.send(request);
    EsbMessage answer = conn.receive();
    ResultSet rows = PackService.getPacker(answer.getRawdataTag("8")).getResultSet(0);
    System.out.println("应答类型 " + answer.getIntTag("3") + "，结果集 " + rows.getResultSetName());
    while (rows.hasNext()) {
      rows.next();
      System.out.println(rows.getStr("name") + " " + rows.getInt("age"));
    }

    EsbConnectionPoolFactory.returnConnection(conn);
    EsbConnectionPoolFactory.close();
  }
}
