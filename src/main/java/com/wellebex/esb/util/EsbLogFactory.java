/*
 * Static daily log writer. Init chooses a directory, either the configured one or an OS default,
 * creates the directory and a dated file, and opens it for appending. WirteLog reopens the file
 * once more than a day has passed since the last successful Init, then appends one timestamped
 * line. If the directory or file cannot be made, the writer stays null and lines are silently
 * dropped.
 */
package com.wellebex.esb.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 *提供log日志的初始化，输出接口
 *日志文件的初步格式：[时间] 字符串描述 字符串数据  ---->写这样一个接口.
 *以每日作为一个日志文件，在log文件不能生成时，不保存log日志
 */
public class EsbLogFactory
{
  private static FileWriter writer = null;
  private static boolean initialized = false;
  private static long lastInitTime = 0;
  private static final long DAY_MILLIS = 86400000;
  
  private static String logDirectory = null;

  /**
   * The OS counts as Windows when os.name starts with 'W'.
   */
  private static boolean isWindows()
  {
    Properties sysprops = new Properties(System.getProperties());
    String system = sysprops.getProperty("os.name");
    if (system.charAt(0) == 'W') return true;
    return false;
  }
  
  /**
   * JAVA WIN的初始化
   * @throws java.io.IOException 文件操作遇到错误
   */
  public static void Init() throws IOException
  {
    if( initialized ) return ;
    
    if (logDirectory == null)
    {
      //WIN，UNIX判断
      // WIN C:\esbLog---->C:\\esbLog  UNIX  /tmp/esbLog
      if (isWindows())
        logDirectory = "C:\\esbLog";
      else
      {
        //UNIX目录
        logDirectory = "/tmp/esbLog";
      }
    }
    
      {
        // 建立日志回放目录，需要进行目录的建立和对应文件的建立.
        File dir = new File(logDirectory);
        // mkdir creates only the last directory level, so a missing parent makes Init give up.
        if (!dir.exists())
        {
          if (!dir.mkdir()) //创建目录
          {
            // An early return leaves lastInitTime unchanged, so the next WirteLog call tries
            // again.
            return;
          }
        }

        Date d = new Date();
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
        // The file name has the form esblog-MM-dd-yyyy.log, which yields a new file for each
        // calendar day of an Init.
        String filename = logDirectory + "/esblog-" + df.format(d) + ".log";
        File file = new File(filename);
        if (!file.exists())
          if (!file.createNewFile()) //不存在且创建不成功则返回
          {
            return;
          }

        // The file is opened in append mode, so reopening on the same day continues the existing
        // file.
        writer = new FileWriter(filename, true);
        lastInitTime = System.currentTimeMillis(); //纪录初始化成功的时间，供以后日志检测
      }
  }
  
  /***
   * 被动产生的LOG日志
   * @param detail String 字符串描述
   * @param data String 字符串数据
   */

  public synchronized static void WirteLog(String detail,String data) throws IOException
   {
     //判断date与当前的相比较，大于一天，则close和再调用INIT模块
     if (System.currentTimeMillis() -  lastInitTime > DAY_MILLIS )
     {
       // Rotation is measured from the last Init time, not from midnight. On the first call
       // lastInitTime is 0, so the writer is opened lazily.
       if (writer != null)
       {
         writer.close();
         writer = null;
       }   
       initialized = false;
       Init();
     }    

    if(writer == null) return ;
    Calendar calendar=Calendar.getInstance(); //得到当前的时间
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
    String date_str = formatter.format(calendar.getTime());

    //输出
    String str = "["+ date_str+ "]" +"    " +detail+ "——"+ data+ "\r\n";
    // Each line is flushed at once so entries survive an abrupt exit.
    writer.write(str,0,str.length());
    writer.flush();
  }
  
  public static void close() throws IOException
  {
    if (writer != null)
      writer.close();
  }
  
  /**
   * The new path applies at the next Init, including the next daily rotation.
   */
  public static void setLogfilepath(String logfilepath)
  {
    logDirectory = logfilepath;
  }
}
