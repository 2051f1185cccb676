/*
 * Checks how ResultSet objects are packed into tag 8. A set is filled value by value in column
 * order, row after row, and put into a message with setMsgBodyTag. It is read back through
 * PackService.getPacker after a trip through getOutTagBuffer and transferToMesage. Version 2
 * carries several named sets with return codes and all five column types, while version 1 carries
 * one set as text and refuses raw columns. Other tests cover the errors for bad columns and
 * values, rounding of doubles to the column scale, chars above 127 and Chinese text.
 */
package com.wellebex.esb.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.wellebex.esb.Packer;
import com.wellebex.esb.exception.MismatchTypeException;
import com.wellebex.esb.exception.NotExistException;
import com.wellebex.esb.exception.OutOfLengthException;
import com.wellebex.esb.exception.OutOfRangeException;
import com.wellebex.esb.exception.PackErrorException;
import com.wellebex.esb.impl.PackService;

import org.junit.Test;

/**
 * J10: result sets packed into tag 8 and read back.
 */
public class ResultSetPackTest {

  private static final byte[] RAW = {1, 0, 2, '='};

  /**
   * There are five columns of types S, C, I, D and R. Each five adds fill one row, so the two rows
   * hold ints -7 and -6 and doubles 3.14159 and 4.14159.
   */
  private static ResultSet fullSet(String name, int returnCode) throws Exception {
    ResultSet rs = new ResultSet();
    rs.setResultSetName(name);
    rs.setReturnCode(returnCode);
    rs.addField("s", 'S', 20, 0);
    rs.addField("c", 'C', 1, 0);
    rs.addField("i", 'I', 10, 0);
    rs.addField("d", 'D', 12, 2);
    rs.addField("r", 'R', 10, 0);
    for (int row = 0; row < 2; row++) {
      rs.addStr("row" + row);
      rs.addChar('x');
      rs.addInt(-7 + row);
      rs.addDouble(3.14159 + row);
      rs.addRaw(RAW);
    }
    return rs;
  }

  /** Sends the message through its out buffer, as the socket does, and unpacks tag 8. */
  private static Packer throughMessage(EsbMessage m) throws Exception {
    EsbMessage received = new EsbMessage();
    received.transferToMesage(m.getOutTagBuffer());
    return PackService.getPacker(received.getRawdataTag("8"));
  }

  @Test
  public void version2CarriesSeveralNamedSets() throws Exception {
    EsbMessage m = new EsbMessage();
    m.setMsgBodyTag(new ResultSet[] {fullSet("first", 0), fullSet("second", 5)});
    Packer packer = throughMessage(m);
    // The array form of setMsgBodyTag packs as version 2.
    assertEquals(2, packer.getVersion());
    assertEquals(2, packer.getDatasetCount());
    for (int i = 0; i < 2; i++) {
      ResultSet rs = packer.getResultSet(i);
      assertEquals(i == 0 ? "first" : "second", rs.getResultSetName());
      assertEquals(i == 0 ? 0 : 5, rs.getReturnCode());
      assertEquals(2, rs.getRecordCount());
      assertEquals("SCIDR", "" + rs.getColumnType(0) + rs.getColumnType(1) + rs.getColumnType(2)
          + rs.getColumnType(3) + rs.getColumnType(4));
      assertEquals(2, rs.getColumnScale(3));
      assertEquals(10, rs.getColumnWidth(4));
      for (int row = 0; row < 2; row++) {
        rs.next();
        assertEquals("row" + row, rs.getStr("s"));
        assertEquals('x', rs.getChar("c"));
        assertEquals(-7 + row, rs.getInt("i"));
        // Scale 2 keeps two decimals, so 3.14159 reads back as 3.14 and 4.14159 as 4.14.
        assertEquals(3.14 + row, rs.getDouble("d"), 1e-9);
        assertArrayEquals(RAW, rs.getRaw("r"));
      }
    }
  }

  @Test
  public void version1CarriesOneSetAsText() throws Exception {
    ResultSet rs = new ResultSet();
    rs.addField("name", 'S', 20, 0);
    rs.addField("age", 'I', 10, 0);
    rs.addStr("tom");
    rs.addInt(30);
    // An empty string and a negative number must both survive the text form.
    rs.addStr("");
    rs.addInt(-1);
    EsbMessage m = new EsbMessage();
    m.setMsgBodyTag(rs, 1);
    Packer packer = throughMessage(m);
    assertEquals(1, packer.getVersion());
    ResultSet back = packer.getResultSet(0);
    // getRow is 2, the number of rows, before next is first called.
    assertEquals(2, back.getRow());
    assertEquals("age", back.getColumnName(1));
    back.next();
    assertEquals("tom", back.getStr("name"));
    assertEquals(30, back.getInt("age"));
    back.next();
    assertEquals("", back.getStr("name"));
    assertEquals(-1, back.getInt("age"));
  }

  @Test
  public void badValuesAreRefused() throws Exception {
    ResultSet rs = new ResultSet();
    try {
      // Adding a value before any column exists throws NotExistException.
      rs.addStr("no column");
      fail();
    } catch (NotExistException expected) {
    }
    rs.addField("s", 'S', 3, 0);
    rs.addField("r", 'R', 2, 0);
    try {
      // The next value belongs to column s of type S, so an int is a mismatch. The failed add does
      // not move on to the next column, as the addStr("abc") further down shows.
      rs.addInt(1);
      fail();
    } catch (MismatchTypeException expected) {
    }
    try {
      // Width 3 allows three characters, so "four" is too long; in the same way, raw width 2
      // refuses three bytes.
      rs.addStr("four");
      fail();
    } catch (OutOfLengthException expected) {
    }
    rs.addStr("abc");
    try {
      rs.addRaw(new byte[3]);
      fail();
    } catch (OutOfLengthException expected) {
    }
    rs.addRaw(new byte[2]);
    rs.next();
    try {
      rs.getStr("none");
      fail();
    } catch (NotExistException expected) {
    }
    try {
      // 'Q' is not a known column type.
      rs.addField("x", 'Q', 1, 0);
      fail();
    } catch (NotExistException expected) {
    }

    EsbMessage m = new EsbMessage();
    m.setMsgBodyTag(rs, 1);
    try {
      // The packing error appears only when the buffer is built, not in setMsgBodyTag.
      m.getOutTagBuffer();
      fail("version 1 has no raw columns");
    } catch (PackErrorException expected) {
    }
  }

  @Test
  public void setsAddedToAPackerAreReadBackBeforePacking() throws Exception {
    for (int version = 1; version <= 2; version++) {
      ResultSet rs = fullSet("set", 0);
      Packer packer = PackService.getPacker(version);
      // In both versions a packer filled by addResult returns that same object, not a copy.
      packer.addResult(rs);
      assertSame(rs, packer.getResultSet(0));
    }
  }

  @Test
  public void indexPastTheLastSetIsOutOfRange() throws Exception {
    EsbMessage m = new EsbMessage();
    m.setMsgBodyTag(new ResultSet[] {fullSet("first", 0), fullSet("second", 5)});
    try {
      // Only indexes 0 and 1 exist, so 2 throws OutOfRangeException.
      throughMessage(m).getResultSet(2);
      fail();
    } catch (OutOfRangeException expected) {
    }
  }

  @Test
  public void halfUpRoundingUsesTheDecimalValue() throws Exception {
    ResultSet rs = new ResultSet();
    rs.addField("d", 'D', 12, 2);
    // As a double, 2.675 is slightly below 2.675, so rounding the binary value would give 2.67.
    // The expected 2.68 shows rounding half-up on the decimal value.
    rs.addDouble(2.675);
    rs.next();
    assertEquals(2.68, rs.getDouble("d"), 0.0);
  }

  @Test
  public void charAboveSignedByteRangeComesBack() throws Exception {
    ResultSet rs = new ResultSet();
    rs.addField("c", 'C', 1, 0);
    // 200 lies above the signed byte range, which ends at 127, so a char kept as a signed byte
    // must be read back as unsigned.
    rs.addChar((char) 200);
    rs.next();
    assertEquals((char) 200, rs.getChar("c"));
  }

  @Test
  public void chineseTextComesBackAsWritten() throws Exception {
    ResultSet rs = new ResultSet();
    rs.setResultSetName("人员");
    rs.addField("名字", 'S', 10, 0);
    rs.addStr("张三");
    rs.next();
    assertEquals("张三", rs.getStr("名字"));
    // getString(null) must still return the stored text.
    assertEquals("张三", new FieldValue("张三").getString(null));

    // Both versions must keep Chinese text in tag 20 and in the rows. The set name is checked only
    // for version 2.
    for (int version = 1; version <= 2; version++) {
      EsbMessage m = new EsbMessage();
      m.putStrTag("20", "错误");
      m.setMsgBodyTag(rs, version);
      EsbMessage received = new EsbMessage();
      received.transferToMesage(m.getOutTagBuffer());
      assertEquals("错误", received.getStrTag("20"));
      ResultSet back = PackService.getPacker(received.getRawdataTag("8")).getResultSet(0);
      if (version == 2) {
        assertEquals("人员", back.getResultSetName());
      }
      back.next();
      assertEquals("张三", back.getStr("名字"));
    }
  }
}
