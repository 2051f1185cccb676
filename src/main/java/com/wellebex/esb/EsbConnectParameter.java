/*
 * Holds the settings for one ESB link: host, port, license value and timeout, plus an optional
 * group number and identity name. Five overloaded constructors fill different subsets, and one of
 * them works out the license from either an encoded file or HSBlowfish. EsbConnectionPoolFactory
 * reads the timeout from this object to configure the connections it creates, and passes the whole
 * object to the SocketThread.
 */
package com.wellebex.esb;

import com.wellebex.esb.util.EncodedFileReader;
import com.wellebex.esb.util.EsbLogFactory;
import com.wellebex.esb.util.HSBlowfish;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * 设置连接基本参数：
 * 主机名 端口号 许可证 超时
 * 组号  主机名 端口号 许可证 超时
 * 主机名 端口号 许可证 超时 身份验证名
 * 主机名 端口号 许可证 超时 许可证方式(是/否，用于区分许可证的读取方式)
 * </p>
 */
public class EsbConnectParameter {
  private String host;
  private int port;
  private String licenseNo = null;
  private int timeOut;
  /**
   * Stays -1 unless the group-number constructor or setGroupnumber sets it.
   */
  private int groupNumber = -1;//组号
  /**
   * Stays null unless the identity-name constructor or setIdentityName sets it.
   */
  private String identityName = null;//身份验证名

  /**
   * The licenseFileName argument is stored as the license value exactly as given, without reading
   * any file.
   */
  public EsbConnectParameter(String host, int port, String licenseFileName, int timeOut) {
    this.host = host;
    this.port = port;
    this.licenseNo = licenseFileName;
    this.timeOut = timeOut;
  }
  /**
   *
   * @param host String
   * @param port int
   * @param isLicence String
   * @param timeOut int
   * @param isSameKey boolean 为true时从许可证文件读取，否则通过HSBlowfish取得
   */
  public EsbConnectParameter(String host, int port, String isLicence, int timeOut,
                             boolean isSameKey) {
    this.host = host;
    this.port = port;
    // When isSameKey is true, isLicence is a file path and its content, as returned by
    // EncodedFileReader, becomes the license; otherwise isLicence goes through
    // HSBlowfish.getLicenseNo.
    if (isSameKey) {
      try {
        this.licenseNo = EncodedFileReader.readFile(isLicence);
      }
      catch (FileNotFoundException ex) {
        // A missing file is only logged, so licenseNo stays null and construction still succeeds;
        // a failure to write that log line is ignored as well.
        try {
          EsbLogFactory.WirteLog("EsbConnectParameter::EsbConnectParameter", "许可证文件不存在");
        }catch (IOException ex1) {
        }
      }
    }
    else {
      this.licenseNo = HSBlowfish.getLicenseNo(isLicence);
    }
    this.timeOut = timeOut;
  }
  public EsbConnectParameter(String host, int port, String licenseFileName, int timeOut,String name) {
    this.host = host;
    this.port = port;
    this.licenseNo = licenseFileName;
    this.timeOut = timeOut;
    this.identityName=name;
  }

  public EsbConnectParameter(int groupnumber, String host, int port,
                             String licenseFileName, int timeOut) {
    this.groupNumber = groupnumber;
    this.host = host;
    this.port = port;
    this.licenseNo = licenseFileName;
    this.timeOut = timeOut;
  }

  public int getGroupnumber() {
    return groupNumber;
  }

  public void setGroupnumber(int groupnumber) {
    this.groupNumber = groupnumber;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getLicenseNo() {
    return licenseNo;
  }

  /**
   * Overwrites whatever value a constructor derived; the argument is stored as is, without any
   * file read or HSBlowfish conversion.
   */
  public void setLicenseNo(String isLicence) {
    this.licenseNo = isLicence;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getTimeOut() {
    return timeOut;
  }

  public void setTimeOut(int timeOut) {
    this.timeOut = timeOut;
  }

  public String getIdentityName() {
    return identityName;
  }

  public void setIdentityName(String identityName) {
    this.identityName = identityName;
  }
}
