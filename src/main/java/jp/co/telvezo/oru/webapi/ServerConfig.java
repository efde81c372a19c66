/*
 * Holds the Web API host, service id and company code, all fixed at construction.
 */
package jp.co.telvezo.oru.webapi;

/**
 * Web API サーバの設定です。一度初期化されると、値の取得しか出来ません。
 */
public class ServerConfig {

  private final String mHostName;
  private final String mServiceId;
  private final String mCompanyCode;

  public ServerConfig(String hostName, String serviceId, String companyCode) {
    // Only the host is checked; the service id and company code may be null or empty, so their
    // getters can return either.
    if (hostName == null || hostName.length() == 0) {
      throw new IllegalArgumentException("hostName must be not empty.");
    }
    mHostName = hostName;
    mServiceId = serviceId;
    mCompanyCode = companyCode;
  }

  public String getHostName() {
    return mHostName;
  }

  public String getCompanyCode() {
    return mCompanyCode;
  }
}
