/*
 * Checks EsbMessage by building a message, serialising it with getOutTagBuffer or getAllTagBuffer,
 * and parsing the bytes into a fresh message through parse. prepare fills tag 3 from its first
 * argument. Tag 150 shows up in the getAllTagBuffer form but not in the getOutTagBuffer form. A
 * buffer that was built once must still reflect a later removeTag or transferToMesage.
 */
package com.wellebex.esb.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J9: building and parsing tagged messages.
 */
public class EsbMessageTest {

  private static EsbMessage parse(byte[] buffer) throws Exception {
    EsbMessage m = new EsbMessage();
    m.transferToMesage(buffer);
    return m;
  }

  @Test
  public void tagsComeBackAsWritten() throws Exception {
    // The raw value holds '=' and zero bytes, the same characters that separate tags and values in
    // the text form, and it must still come back intact.
    byte[] raw = {'a', '=', 0, 'b', 0};
    EsbMessage m = new EsbMessage();
    m.prepare("0", "40");
    m.putStrTag("30", "name");
    m.putIntTag("11", 123456);
    m.putArrayTag("10", new String[] {"r1", "r2"});
    m.putRawdataTag("8", raw);
    m.putStrTag("150", "inner");

    EsbMessage out = parse(m.getOutTagBuffer());
    assertEquals("name", out.getStrTag("30"));
    assertEquals(123456, out.getIntTag("11"));
    assertEquals(0, out.getIntTag("3"));
    assertArrayEquals(new String[] {"r1", "r2"}, out.getArrayTag("10"));
    assertArrayEquals(raw, out.getRawdataTag("8"));
    assertFalse(out.isExist("150"));

    EsbMessage all = parse(m.getAllTagBuffer());
    assertEquals("inner", all.getStrTag("150"));
    assertArrayEquals(raw, all.getRawdataTag("8"));
  }

  @Test
  public void requestBecomesAnswerWithRouteMoved() throws Exception {
    EsbMessage m = new EsbMessage();
    m.prepare("0", "40");
    m.putArrayTag("10", new String[] {"r1", "r2"});
    // Turning a request into an answer sets tag 3 to 1 and moves the route array from tag 10 to
    // tag 9.
    assertTrue(m.changeReq2AnsMessage());
    assertEquals(1, m.getIntTag("3"));
    assertArrayEquals(new String[] {"r1", "r2"}, m.getArrayTag("9"));
    assertFalse(m.isExist("10"));

    m.putIntTag("3", 1);
    assertFalse("an answer is not turned again", m.changeReq2AnsMessage());
  }

  @Test
  public void heartbeatAndErrorAreRecognised() throws Exception {
    EsbMessage m = new EsbMessage();
    // The raw form is tag=value pairs, each ending in a zero byte. 3=2 with 5=33 is a heartbeat;
    // 3=0 with the same tag 5 is not.
    assertTrue(m.isHeart("3=2\0005=33\000".getBytes()));
    assertFalse(m.isHeart("3=0\0005=33\000".getBytes()));

    assertFalse(m.isError());
    assertNull(m.getErrorInfo());
    // Tag 7 set to "1" marks an error, and the error text is read from tag 20.
    m.putStrTag("7", "1");
    m.putStrTag("20", "failed");
    assertTrue(m.isError());
    assertEquals("failed", m.getErrorInfo());
  }

  @Test
  public void builtBufferFollowsRemoveAndParse() throws Exception {
    EsbMessage m = new EsbMessage();
    m.putStrTag("20", "x");
    // The buffer is built once here so the test checks that removeTag and transferToMesage make a
    // later call rebuild it instead of returning stale bytes.
    m.getAllTagBuffer();
    m.removeTag("20");
    assertFalse(parse(m.getAllTagBuffer()).isExist("20"));

    EsbMessage other = new EsbMessage();
    other.putStrTag("40", "z");
    m.transferToMesage(other.getAllTagBuffer());
    assertEquals("z", parse(m.getAllTagBuffer()).getStrTag("40"));
  }

  @Test
  public void emptyArrayElementsAtTheEndSurvive() throws Exception {
    EsbMessage m = new EsbMessage();
    // Trailing empty elements must not be dropped, and the tag after the array must still parse
    // correctly.
    m.putArrayTag("10", new String[] {"a", "", ""});
    m.putStrTag("11", "1");
    EsbMessage back = parse(m.getOutTagBuffer());
    assertArrayEquals(new String[] {"a", "", ""}, back.getArrayTag("10"));
    assertEquals("1", back.getStrTag("11"));
  }
}
