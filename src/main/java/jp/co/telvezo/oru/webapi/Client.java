package jp.co.telvezo.oru.webapi;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Web API に対する低レイヤーのクライアントです。ServerConfig
 * のホスト名を用いて接続します。
 *
 */

public class Client {

  private static final String TAG = "Client";

  /**
   * These are paths only. The target host is given separately in execute().
   */
  private static final String URI_RESERVE = "/client/reserve";
  private static final String URI_RESOLVE = "/client/resolve";
  private static final String URI_CANCEL  = "/client/cancel";

  private static final String SCHEME = "https";
  /**
   * Every request goes to the configured host name over HTTPS on port 443. ServerConfig supplies
   * no port.
   */
  private static final int PORT = 443;
  private static final String DEFAULT_CHARSET = "UTF-8";
  private static final String PROTOCOL_VER = "1.5.0.0";

  private final ServerConfig mConfig;
  private final String mUserId;
  private final HttpHost mHost;
  /**
   * execute() sets this each time a proxy is applied. reserve() and resolve() compare a failed
   * connection's host with it to tell a proxy failure from a server failure.
   */
  private HttpHost mProxyHost = null;
  private final ProxyProperties mProxyProperties;
  /**
   * This reflects only the most recent call. execute() sets PASSED or UNUSED, and a failure may
   * then overwrite that with UNRESOLVED or AUTH_REQUIRED.
   */
  private ProxyStatus mProxyStatus = ProxyStatus.UNUSED;
	
  /**
   * 指定された ServerConfig を使用し、Web API の Client クラス
   * を生成します。
   *
   * @param config       -- サーバの設定。
   * @param userId
   * @param proxyProperties  プロキシ情報
   */
  public Client(ServerConfig config, String userId, ProxyProperties proxyProperties)
	{
    if (config == null) {
      throw new IllegalArgumentException("config is null.");
    }
    if (proxyProperties == null)
      throw new IllegalArgumentException("proxyProperties is null.");

    mConfig = config;
    mHost = new HttpHost(mConfig.getHostName(), PORT, SCHEME);
    mUserId = userId;
    mProxyProperties = proxyProperties;

    createRequest(URI_RESERVE);
    createRequest(URI_RESOLVE);
    createRequest(URI_CANCEL);
  }

  /**
   * /client/reserve に対する HTTP リクエストを生成します。
   *
   * @return 生成されたリクエスト。
   */
  public Request createReserveRequest() {

    return createRequestForReserve(URI_RESERVE);
  }

  /**
   * /client/resolve に対する HTTP リクエストを生成します。引数のクッキーを
   * HTTPヘッダの Cookie フィールドに指定します。
   *
   * @param cookie HTTPヘッダの Cookie に指定したい値。
   *
   * @return 生成されたリクエスト。
   *
   * @throws IllegalArgumentException cookie が null の場合。
   */
  public Request createResolveRequest(String cookie)
    throws IllegalArgumentException {

    return createRequestWithCookie(URI_RESOLVE, cookie);
  }

  /**
   * /client/cancel に対する HTTP リクエストを生成します。引数のクッキーを
   * HTTPヘッダの Cookie フィールドに指定します。
   *
   * @param cookie HTTPヘッダの Cookie に指定したい値。
   *
   * @return 生成されたリクエスト。
   *
   * @throws IllegalArgumentException cookie が null の場合。
   */
  public Request createCancelRequest(String cookie)
    throws IllegalArgumentException {

    return createRequestWithCookie(URI_CANCEL, cookie);
  }

  /**
   * /client/reserve を呼び出して HTTPレスポンスから ReserveResult
   * の各値を解析して返します。処理に失敗すると例外を送出します。
   *
   * @param request
   *  /client/reserve に対する HTTPリクエスト (POSTリクエスト)
   *
   * @return /client/reserve の結果。
   *
   * @throws IllegalArgumentException
   *  request が null の場合。
   * @throws ClientProtocolException
   * @throws HttpHostConnectException
   *  ホストへ接続に失敗した場合。プロキシホストへの接続に失敗した場合も含みます。
   * @throws IOException
   * @throws HttpException
   * @throws HttpResponseException
   *  HttpStatusCode が 200(成功) 以外の場合、または必要なヘッダが無い場合。
   */
  public ReserveResult reserve(Request request)
    throws IllegalArgumentException, ClientProtocolException, HttpHostConnectException, IOException, HttpException
  {
    mProxyStatus = ProxyStatus.UNUSED;

    HttpResponse res;
    try {
      res = execute(request.getInnerRequest());
    }
    catch (HttpHostConnectException e) {
      // mProxyHost is null when no proxy has been used, so equals is false and the status stays as
      // execute left it.
      if (e.getHost().equals(mProxyHost)) {//プロキシホストへ接続できなかった場合
        Log.e(TAG, String.format("Unresolved proxy host: %s", mProxyHost.toHostString()));
        mProxyStatus = ProxyStatus.UNRESOLVED;
      }

      // The exception is rethrown as a new one with the same host. The original cause survives
      // only as message text.
      throw new HttpHostConnectException(e.getHost(), new ConnectException(e.getMessage()));
    }

    StatusLine line = res.getStatusLine();
    switch (line.getStatusCode()) {
      case HttpStatus.SC_OK:
        // A missing cookie or receipt header throws HttpResponseException carrying status 200. The
        // body may be null.
        return new ReserveResult(getHeaderValue(res, "Set-Cookie"),
                                 getHeaderValue(res, "X-Optimal-Remote-Receipt-Number"),
                                 extractHtmlContentAsString(res));
      case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
        Log.e(TAG, "HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED");
        // There is no break: control falls through so the 407 is still thrown after AUTH_REQUIRED
        // is recorded.
        mProxyStatus = ProxyStatus.AUTH_REQUIRED;
      default:
        throw new HttpResponseException(line.getStatusCode(), line.toString());
    }
  }

  /**
   * /client/resolve を呼び出して HTTPレスポンスから値を解析して
   * リモートオペレーターのエンドポイントを返します。
   * 処理に失敗すると例外を送出します。
   *
   * @param request
   *  /client/resolve に対する　HTTPリクエスト (POST)
   *
   * @return /client/resolve の結果エンドポイント。
   *
   * @throws IllegalArgumentException
   *  request が null の場合。 X-Optimal-Remote-Port が数値では無い
   *  場合も同様(サーバ問題。)
   * @throws ClientProtocolException
   * @throws HttpHostConnectException ホストへの接続に失敗した場合。プロキシホストへの接続に失敗した場合も含みます。
   * @throws IOException
   * @throws HttpException
   * @throws HttpResponseException
   *  HttpStatusCode が OK(200) 以外の場合、または必要なヘッダが無い場合。
   *  Bad Request(400) でエラーコードが 3000 の場合はメッセージにそのエラーコードを含みます。
   */
  public OperatorEndPoint resolve(Request request)
    throws IllegalArgumentException, ClientProtocolException, IOException, HttpException, HttpHostConnectException
  {
    mProxyStatus = ProxyStatus.UNUSED;

    HttpResponse res;
    try {
      res = execute(request.getInnerRequest());
    }
    catch (HttpHostConnectException e) {
      if (e.getHost().equals(mProxyHost)) {//プロキシホストへ接続できなかった場合
        Log.e(TAG, String.format("Unresolved proxy host: %s", mProxyHost.toHostString()));
        mProxyStatus = ProxyStatus.UNRESOLVED;
      }

      throw new HttpHostConnectException(e.getHost(), new ConnectException(e.getMessage()));
    }

    StatusLine line = res.getStatusLine();
    switch (line.getStatusCode()) {
      case HttpStatus.SC_OK:Log.e(TAG, "HttpStatus.SC_OK");
        return new OperatorEndPoint(getHeaderValue(res, "X-Optimal-Remote-Address"),
                                    Integer.parseInt(getHeaderValue(res, "X-Optimal-Remote-Port")),
                                    Boolean.parseBoolean(getHeaderValue(res, "X-Optimal-Remote-Use-Relay")),
                                    getHeaderValue(res, "X-Optimal-Remote-Relay-Session-Id"));
      case HttpStatus.SC_BAD_REQUEST: {
        Log.e(TAG, "HttpStatus.SC_BAD_REQUEST");
        // A missing error-code header throws HttpResponseException with status 400. A non-numeric
        // value throws NumberFormatException.
        int errorCode = Integer.parseInt(getHeaderValue(res, "X-Optimal-Remote-Error-Code"));
        if(errorCode == 3000){
          // resolveOrNull searches for this exact text to decide whether to rethrow, so the two
          // must change together.
          throw new HttpResponseException(line.getStatusCode(), "X-Optimal-Remote-Error-Code: 3000");
        }
        else{
          throw new HttpResponseException(line.getStatusCode(), line.toString());
        }
      }
      case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
        Log.e(TAG, "HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED");
        // This falls through to default, so the 407 is still thrown.
        mProxyStatus = ProxyStatus.AUTH_REQUIRED;
      default: {
        throw new HttpResponseException(line.getStatusCode(), line.toString());
      }
    }
  }

  /**
   * /client/cancel を呼び出し、サーバ側に対してセッションの cancel を要請します。
   * HTTPステータスコードが404の場合も成功とみなします。
   *
   * @param request
   *  /client/cancel に対する HTTPリクエスト (POST)
   *
   * @throws IllegalArgumentException
   *  request が null の場合。
   * @throws ClientProtocolException
   * @throws IOException
   * @throws HttpException
   * @throws HttpResponseException HttpStatusCode が OK(200) か Not Found(404) 以外の場合。
   */
  public void cancel(Request request)
    throws IllegalArgumentException, ClientProtocolException,
           IOException, HttpException, UnknownHostException
  {
    // The status is not reset here. execute() sets PASSED or UNUSED, and a failed connection
    // leaves that value in place.
    HttpResponse res = execute(request.getInnerRequest());

    StatusLine line = res.getStatusLine();
    switch (line.getStatusCode()) {
      case HttpStatus.SC_OK:
      // 404 counts as success, so cancelling a session the server no longer has is not an error.
      case HttpStatus.SC_NOT_FOUND: return;
      default: {
        throw new HttpResponseException(line.getStatusCode(), line.toString()); }
    }
  }

  /**
   * {@link Client#reserve(Request)} と同様ですが、例外が発生した場合は
   * null を返します。
   *
   * @param request リクエストオブジェクト
   * @return 予約結果を格納したオブジェクト
   */
  public ReserveResult reserveOrNull(Request request)
  {
    ReserveResult result = null;

    try {
      // Non-200 statuses throw HttpResponseException, a ClientProtocolException, so they also end
      // in null.
      result = reserve(request);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, e.toString());
    } catch (ClientProtocolException e) {
      Log.e(TAG, e.toString());
    } catch (HttpHostConnectException e) {
      // This catch must come before IOException, its superclass.
      Log.e(TAG, e.toString());
    } catch (IOException e) {
      Log.e(TAG, e.toString());
    } catch (HttpException e) {
      Log.e(TAG, e.toString());
    }

    return result;
  }

  /**
   * {@link Client#resolve(Request)} と同様ですが、例外が発生した場合は
   * null を返します。ただしエラーコード 3000 の Bad Request(400) は例外を送出します。
   *
   * @param request リクエストオブジェクト
   * @return エンドポイント
   */
  public OperatorEndPoint resolveOrNull(Request request) throws HttpResponseException {

    OperatorEndPoint point = null;

    try {
      point = resolve(request);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, e.toString());
    } catch (HttpResponseException e) {
      Log.e(TAG, e.toString());
      //エラーコード 3000 の HTTP400 時は例外を上位に飛ばす
      if((e.getStatusCode() == HttpStatus.SC_BAD_REQUEST)
          && (e.toString().indexOf("X-Optimal-Remote-Error-Code: 3000")!=-1)){
        Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: 3000");
        throw e;
      }
      Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: 3100");
    } catch (ClientProtocolException e) {
      Log.e(TAG, e.toString());
    } catch (IOException e) {
      Log.e(TAG, e.toString());
    } catch (HttpException e) {
      Log.e(TAG, e.toString());
    }

    return point;
  }

  /**
   * {@link Client#cancel(Request)} と同様ですが、例外が発生した場合は
   * false を返します。正常に処理した場合は true を返します。
   *
   * @param request リクエストオブジェクト
   * @return 成功の場合は true 、失敗の場合は false
   */
  public boolean cancelOrFalse(Request request)
  {
    boolean result = true;

    try {
      // HttpHostConnectException and UnknownHostException are IOExceptions, so they also yield
      // false.
      cancel(request);
    } catch (IllegalArgumentException e) {
      result = false;
      Log.e(TAG, e.toString());
    } catch (ClientProtocolException e) {
      result = false;
      Log.e(TAG, e.toString());
    } catch (IOException e) {
      result = false;
      Log.e(TAG, e.toString());
    } catch (HttpException e) {
      result = false;
      Log.e(TAG, e.toString());
    }

    return result;
  }

  /**
   * /client/reserve,/client/resolve,/client/cancel の Request を生成します。
   *
   * @param uri /client/reserve,/client/resolve,/client/cancel のいずれか。
   *
   * @return 生成された Request。
   *
   */
  private Request createRequest(String uri) {
    // The protocol version header is sent on every endpoint.
    HttpRequestBase req = new HttpPost(uri);
    req.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);
    return new Request(req);
  }

  private static final String OS_TYPE = "2"; // Android(Linux environment)

  /**
   * /client/reserve の Request を生成します。
   *
   * @param uri /client/reserve。
   *
   * @return 生成された Request。
   *
   */
  private Request createRequestForReserve(String uri) {
    HttpRequestBase req = new HttpPost(uri);
    req.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);
    // Only reserve identifies the company, user and OS. resolve and cancel rely on the cookie
    // instead.
    req.addHeader("X-Optimal-Remote-Galaxy-Code", mConfig.getCompanyCode());
    req.addHeader("X-Optimal-Remote-User-ID", mUserId);
    req.addHeader("X-Optimal-Remote-Os", Os.Name.get());
    req.addHeader("X-Optimal-Remote-OsType", OS_TYPE); 
    return new Request(req);
  }

  /**
   * Cookie ヘッダにクッキーを指定した /client/resolve,/client/cancel の Request を生成します。
   *
   * @param uri /client/resolve,/client/cancel のいずれか。
   * @param cookie HTTPヘッダの Cookie に指定したい値。
   *
   * @return 生成された Request。
   *
   * @throws IllegalArgumentException cookie が null の場合。
   */
  private Request createRequestWithCookie(String uri, String cookie)
    throws IllegalArgumentException {
    if (cookie == null) {
      throw new IllegalArgumentException("cookie is null.");
    }
    Request req = createRequest(uri);
    // The cookie value is sent exactly as passed in, without any parsing.
    req.getInnerRequest().addHeader("Cookie", cookie);
    return req;
  }

  /**
   * 同期処理で request を執行し、レスポンスを返します。
   *
   * @param request 実行するリクエスト。
   *
   * @return レスポンス。
   * @throws IllegalArgumentException request に null が指定された場合。
   * @throws ClientProtocolException Pass through.
   * @throws HttpHostConnectException
   *  ホストへ接続できない場合。プロキシホストへ接続できない場合も含みます。
   * @throws IOException Pass through.
   * @see Client#reserve(Request)
   * @see Client#resolve(Request)
   * @see Client#cancel(Request)
   */
  private HttpResponse execute(HttpRequest request)
    throws IllegalArgumentException, ClientProtocolException, HttpHostConnectException, IOException
  {
    if (request == null) {
      throw new IllegalArgumentException("request is null.");
    }

    // A new client is created per call, so no connections or stored cookies carry over. Session
    // state travels only in the explicit Cookie header.
    DefaultHttpClient client = new DefaultHttpClient();
    if (mustSetProxy()) {
      mProxyHost = new HttpHost(mProxyProperties.host, mProxyProperties.port);
      client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, mProxyHost);
      // Credentials are scoped to the proxy's host and port, never to the target server.
      if (mProxyProperties.hasCredential())
        client.getCredentialsProvider().setCredentials(new AuthScope(mProxyProperties.host, mProxyProperties.port),
                                                       new UsernamePasswordCredentials(mProxyProperties.userName,
                                                                                       mProxyProperties.password));
      // PASSED means a proxy was set for this request, not that the connection through it
      // succeeded.
      mProxyStatus = ProxyStatus.PASSED;
    }
    else {
      mProxyStatus = ProxyStatus.UNUSED;
    }

    return client.execute(mHost, request);
  }

  private boolean mustSetProxy() {
    return mProxyProperties.isEnabled() && mProxyProperties.shouldPassProxy(mHost.toURI());
  }

  /**
   * HTTPレスポンスの特定のヘッダの値を取得します。
   * 指定されたヘッダが存在しない場合、HttpStatusCode
   * を含む例外を送出します。
   *
   * @param res HTTPレスポンス。
   * @param name ヘッダ名。
   *
   * @return ヘッダの値。
   *
   * @throws HttpResponseException name が見つからなかった場合。
   */
  private String getHeaderValue(HttpResponse res, String name)
    throws HttpResponseException
  {
    // Only the first header with this name is used; later ones are ignored.
    Header header = res.getFirstHeader(name);
    if (header == null) {
      // The exception carries the response's own status, so a missing header on a 200 shows up as
      // status 200.
      throw new HttpResponseException(res.getStatusLine().getStatusCode(),
                                      res.getStatusLine().toString());
    }

    return header.getValue();
  }

  /**
   * HTTPレスポンスのメッセージボディを文字列として取得します。
   *
   * @param res HTTPレスポンス。
   *
   * @return メッセージボディを指定の文字コードで文字列表現に変換したもの。
   */
  private String extractHtmlContentAsString(HttpResponse res) {
    String content = null;

    HttpEntity entity = res.getEntity();
    if (entity != null) {
      try {
        // This returns null when there is no entity or reading fails, so callers get a null body
        // instead of an exception.
        content = EntityUtils.toString(entity, DEFAULT_CHARSET);
      }
      catch (IllegalStateException e) {
        Log.e(TAG, e.toString());
      }
      catch (IOException e) {
        Log.e(TAG, e.toString());
      }
    }

    return content;
  }

  /**
   * This is a non-static inner class, so each Request holds a reference to its Client. abort() can
   * be called from another thread to stop a call blocked in execute().
   */
  public class Request {
    private final HttpRequestBase mRequest;

    public Request(HttpRequestBase request) {
      if (request == null) {
        throw new IllegalArgumentException("request is null.");
      }
      mRequest = request;
    }

    public void abort() {
      mRequest.abort();
    }

    /**
     * This is private but still reachable from Client. Outside callers can only abort.
     */
    private HttpUriRequest getInnerRequest() {
      return mRequest;
    }
  }
  
  public enum ProxyStatus
  {
    PASSED,
    AUTH_REQUIRED,
    UNRESOLVED,
    UNUSED
  }
  
  public ProxyStatus getProxyStatus()
  {
    return mProxyStatus;
  }

}
