/*
 * Points EsbLogFactory at a new folder, initialises it, writes one line and closes it. The test
 * then reads today's file, named esblog-MM-dd-yyyy.log, in the default charset, and expects the
 * class name and the text joined by ——.
 */
package com.wellebex.esb.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J11: log lines land in the day's file of the folder that was set.
 */
public class EsbLogFactoryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void linesLandInTheDaysFile() throws Exception {
    File dir = new File(folder.getRoot(), "esbLog");
    EsbLogFactory.setLogfilepath(dir.getPath());
    EsbLogFactory.Init();
    EsbLogFactory.WirteLog("EsbLogFactoryTest", "日志行");
    EsbLogFactory.close();

    File file = new File(dir, "esblog-" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + ".log");
    String text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    assertTrue(text, text.contains("EsbLogFactoryTest——日志行"));
  }
}
