/*
 * Runs an OAuth2 authorization-code flow against a CoCall server over a pooled Apache HttpClient.
 * The constructors store the credentials, pick a pool size and build the HTTPS client from a
 * truststore stream or a classpath file. generateToken swaps a code for access and refresh tokens,
 * keeps them in tokenMap under a random clientToken and returns only that key; getUserName looks
 * the pair up and posts the access token. doPost does all HTTP work and, on a 403 for a call made
 * with a clientToken, gets a new access token from refreshAccessToken and retries once.
 */
package com.zennotec.com.open.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotec.com.open.commons.OpenUser;
import com.zennotec.com.open.util.OpenUtils;
import com.zennotec.com.open.util.SSLConnsts;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CoCall oauth2认证调用工具
 * <p>封装了CoCall OAuth2.0认证协议，简化CoCall的认证开发。</p>
 * <p>
 * 特性说明：<br/>
 * 1. 支持https, 使用传入的CoCall客户端证书库; 未传入时从classpath加载cc4cChat.jks.<br/>
 * 2. 基于Apache HttpClient 4.x做http调用，支持连接池和设置超时。<br/>
 *   
 * 使用说明：<br/>
 * 1. 第三方网站登陆时，提示用户用CoCall账号登陆，并在【回调地址】接受GET "code"参数，然后调用generateToken(code)方法生成clientToken.<br/>
 * 2. 调用getUserName(clientToken)获取用户账户.<br/>
 */
public class CoCallOAuth2Client {

	private static final Logger logger = LoggerFactory.getLogger(CoCallOAuth2Client.class);
	/**
	 * Pool size used when none is given or the given one is below 2.
	 */
	private static final int MAX_POOL_SIZE = 20;

	private Gson gson = new Gson();
	/**
	 * Built once by init and shared by every request; this class never closes it.
	 */
	private CloseableHttpClient client = null;
	private RequestConfig requestConfig = null;

	private String clientId = null;
	private String clientSecret = null;
	private String ccServerUrl = null;
	private String redirectUri = null;

	/**
	 * Filled only by generateToken and never emptied here; refreshAccessToken updates entries in
	 * place.
	 */
	private Map<String, OAuthToken> tokenMap = new ConcurrentHashMap<String, CoCallOAuth2Client.OAuthToken>(); // 保存access_token 和 refresh_token,key为用户传过来clientToken，非AccessToken值

	/**
	 * 构造函数
	 * 
	 * @param clientId
	 *            CoCall OAuth2
	 * @param clientSecret
	 *            CoCall OAuth 密钥
	 * @param ccServerUrl
	 *            不带任何路径的基础地址, 如 http://ccserver.example:10086
	 * @param redirectUri
	 *            重定向到CoCall的应用Uri，如 http://www.mywebsite.example/oauth/callback
	 * 
	 */
	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerUrl, String redirectUri) {
		// The shorter constructors pass null for the missing stream or pool size, and the full
		// constructor supplies the defaults.
		this(clientId, clientSecret, ccServerUrl, redirectUri, null, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param clientId
	 *            CoCall OAuth2
	 * @param clientSecret
	 *            CoCall OAuth 密钥
	 * @param ccServerUrl
	 *            不带任何路径的基础地址, 如 http://ccserver.example:10086
	 * @param redirectUri
	 *            重定向到CoCall的应用Uri，如 http://www.mywebsite.example/oauth/callback
	 * @param poolSize
	 *            http连接池大小，默认为20
	 * 
	 */
	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerUrl, String redirectUri, Integer poolSize) {
		this(clientId, clientSecret, ccServerUrl, redirectUri, null, poolSize);
	}

	/**
	 * 构造函数
	 * 
	 * @param clientId
	 *            CoCall OAuth2
	 * @param clientSecret
	 *            CoCall OAuth 密钥
	 * @param ccServerUrl
	 *            不带任何路径的基础地址, 如 http://ccserver.example:10086
	 * @param redirectUri
	 *            重定向到CoCall的应用Uri，如
	 *            http://www.mywebsite.example/oauth/callback
	 * @param keyInputStream
	 *            CoCall客户端证书库的输入流，为空时从classpath加载cc4cChat.jks
	 * 
	 */
	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerUrl, String redirectUri, InputStream keyInputStream) {
		this(clientId, clientSecret, ccServerUrl, redirectUri, keyInputStream, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param clientId
	 *            CoCall OAuth2
	 * @param clientSecret
	 *            CoCall OAuth 密钥
	 * @param ccServerUrl
	 *            不带任何路径的基础地址, 如 http://ccserver.example:10086
	 * @param redirectUri
	 *            重定向到CoCall的应用Uri，如
	 *            http://www.mywebsite.example/oauth/callback
	 * @param keyInputStream
	 *            CoCall客户端证书库的输入流，为空时从classpath加载cc4cChat.jks
	 * @param poolSize
	 *            http连接池大小，默认为20
	 * 
	 */
	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerUrl, String redirectUri, InputStream keyInputStream, Integer poolSize) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.ccServerUrl = ccServerUrl;
		this.redirectUri = redirectUri;

		// Null or below 2 falls back to 20: null gives 20, 1 gives 20, 5 stays 5.
		poolSize = (poolSize == null || poolSize < 2) ? MAX_POOL_SIZE : poolSize;

		// Without a stream, init(Integer) looks the truststore up on the classpath.
		if (keyInputStream == null) {
			init(poolSize);
		} else {
			init(keyInputStream, poolSize);
		}

		// Same 30-second socket and connect timeouts that init already set; doPost applies them to
		// every request.
		requestConfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000).build();
	}

	/**
	 * 初始化https连接池客户端
	 * 
	 * @param keyInputStream
	 *            CoCall客户端证书库的输入流
	 * @param poolSize
	 *            http连接池大小
	 */
	protected void init(InputStream keyInputStream, Integer poolSize) {
		// Builds an SSL context that trusts only the certificates in the given store, registers it
		// for https beside plain http, and caps the pool at poolSize both overall and per route,
		// so a single server can use every connection. Any failure is logged and rethrown as
		// IllegalStateException, which aborts the constructor.
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The store is opened with a fixed password from SSLConnsts; a null stream makes
			// KeyStore.load create an empty store.
			trustStore.load(keyInputStream, SSLConnsts.COCALL_SSL_PASSWORD.toCharArray());
			SSLContext sslContext = SSLContexts.custom().useSSL().loadTrustMaterial(trustStore).build();
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", sslsf).build();
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
			cm.setMaxTotal(poolSize); // max connection
			cm.setDefaultMaxPerRoute(poolSize);

			client = HttpClients.custom().setConnectionManager(cm).build();

			requestConfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000).build();
		} catch (IOException e) {
			logger.error("读取客户端信任证书发生错误", e);
			throw new IllegalStateException(e);
		} catch (Exception e) {
			logger.error("初始化https连接池时发生错误", e);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 初始化http(s) client
	 * 
	 */
	protected void init(Integer poolSize) {
		// Tries the system class loader first, then this class's loader; if both miss, only an
		// error is logged and a null stream goes on to init.
		InputStream keyInputStream = ClassLoader.getSystemResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
		if (keyInputStream == null) {
			keyInputStream = this.getClass().getClassLoader().getResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
			if (keyInputStream == null) {
				logger.error("初始化https client失败:找不到CoCall SSL客户端证书库");
			}
		}

		this.init(keyInputStream, poolSize);
	}

	/**
	 * 用授权码换取token并生成clientToken， 如果返回 null 说明未认证
	 * 
	 * @param code
	 *            授权码
	 * @return clientToken
	 */
	public String generateToken(String code) {
		// An empty or null code returns null at once, with no request.
		if (StringUtils.isEmpty(code)) {
			return null;
		}

		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, "/oauth2/accesstoken");

		List<NameValuePair> params = this.getInitParams();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", code));

		// Passes no clientToken, so a 403 here ends in null instead of a refresh attempt.
		String result = doPost(sendMisUrl, params, null);
		if (StringUtils.isNotBlank(result)) {
			Map<String, String> map = gson.fromJson(result, new TypeToken<Map<String, String>>() {
			}.getType());

			String accessToken = map.get("access_token");
			String refreshToken = map.get("refresh_token");
			// Both tokens must be present; a reply missing either one yields null and nothing is
			// stored.
			if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken)) {
				/**
				 * client token为oatuh2 token的外引用， 内部通过 ({clientToken: OAuthToken})
				 * 获取到具体的 accessToken 和 refreshToken
				 */
				String clientToken = UUID.randomUUID().toString();
				// The caller only ever sees the random UUID; the real tokens stay in tokenMap
				// under it.
				this.tokenMap.put(clientToken, new OAuthToken(accessToken, refreshToken));
				return clientToken;
			}
		}
		return null;
	}
	
	/**
	 * 获取用户登陆名
	 * @param clientToken  oauth2的外显token
	 * @return 登陆名， 如果未登陆，返回null
	 * 
	 */
	public String getUserName(String clientToken) {

		if (StringUtils.isEmpty(clientToken)) {
			return null;
		}

		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, "/resource/getUser");
		// Null means this clientToken was never issued by this instance, so no request is sent.
		List<NameValuePair> params = this.getTokenParams(clientToken);
		if (params == null) {
			return null;
		}

		// Passing clientToken lets doPost refresh the access token and retry once on a 403.
		String result = doPost(sendMisUrl, params, clientToken);
		if (StringUtils.isNotBlank(result)) {
			// The reply body is read as an OpenUser and only its name is returned.
			OpenUser user = gson.fromJson(result, OpenUser.class);
			if (user != null) {
				return user.getName();
			}
		}
		return null;
	}

	/**
	 * Posts the parameters form-encoded in UTF-8 and returns the body of a 2xx reply. Other
	 * statuses except 403 are logged with their body and give null; a 403 on a call with a
	 * clientToken triggers one refresh and retry. Exceptions are logged rather than thrown, so
	 * callers only ever see null.
	 */
	private String doPost(String url, List<NameValuePair> parameters, String clientToken) {
		String result = null;
		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(requestConfig);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			CloseableHttpResponse response = null;

			try {
				response = client.execute(httpPost);
				int status = response.getStatusLine().getStatusCode();
				if (status >= 200 && status < 300) { // 2xx-成功
					HttpEntity httpEntity = response.getEntity();
					try {
						if (null != httpEntity) {
							result = EntityUtils.toString(httpEntity, "UTF-8");
						}
					} finally {
						// Closing the content stream lets the pooled connection be reused.
						if (httpEntity != null) {
							httpEntity.getContent().close();
						}
					}
				} else if (status != 403) { // 403-Permission denied
					HttpEntity httpEntity = response.getEntity();
					String errorMsg = null;
					try {
						if (null != httpEntity) {
							errorMsg = EntityUtils.toString(httpEntity, "UTF-8");
						}
					} finally {
						if (httpEntity != null) {
							httpEntity.getContent().close();
						}
					}

					logger.error("request failed: status={}, result={}", status, errorMsg);
				} else {
					// The token and refresh calls pass a null clientToken, so their 403 is final.
					if (StringUtils.isEmpty(clientToken)) {
						return null;
					}

					// accessToken 过期，需要刷新，并重新调用DoPost
					String accessToken = this.refreshAccessToken(clientToken);
					if (StringUtils.isBlank(accessToken)) {
						return null;
					}
					// Removes the first stale access_token so the list carries only the new one,
					// e.g. [access_token=old] becomes [access_token=new]; the caller's list is
					// changed in place.
					for (Iterator<NameValuePair> iterator = parameters.iterator(); iterator.hasNext();) {
						NameValuePair pair = iterator.next();
						if (StringUtils.equalsIgnoreCase(pair.getName(), "access_token")) {
							iterator.remove();
							break;
						}
					}

					parameters.add(new BasicNameValuePair("access_token", accessToken));
					// Retries with a null clientToken, so a second 403 is not refreshed again and
					// the recursion stops after one retry.
					result = doPost(url, parameters, null);
				}
			} finally {
				if (response != null) {
					response.close();
				}
			}
		} catch (ClientProtocolException e) {
			logger.error("mis post protocol error：" + e);
		} catch (Exception e) {
			logger.error("post error：" + e);
		} finally {
			// Releases the connection on every path, including after exceptions.
			httpPost.releaseConnection();
		}
		return result;
	}

	/**
	 * Returns a new list on each call, so each request can add its own grant fields without
	 * touching the others.
	 */
	private final List<NameValuePair> getInitParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		params.add(new BasicNameValuePair("redirect_uri", redirectUri));

		return params;
	}

	/**
	 * Returns null for an unknown clientToken; otherwise a one-element list holding the current
	 * access token.
	 */
	private final List<NameValuePair> getTokenParams(String clientToken) {
		OAuthToken token = this.tokenMap.get(clientToken);
		if (token == null) {
			return null;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", token.getAccessToken()));

		return params;
	}

	/**
	 * Posts a refresh_token grant with the stored refresh token. Only access_token is read from
	 * the reply; the stored refresh token is kept as it was.
	 */
	private final String refreshAccessToken(String clientToken) {
		OAuthToken token = this.tokenMap.get(clientToken);
		if (token == null) {
			return null;
		}

		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, "/oauth2/refreshtoken");

		List<NameValuePair> params = this.getInitParams();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));

		String result = doPost(sendMisUrl, params, null);
		if (StringUtils.isNotBlank(result)) {
			Map<String, String> map = gson.fromJson(result, new TypeToken<Map<String, String>>() {
			}.getType());

			String accessToken = map.get("access_token");

			if (StringUtils.isNotEmpty(accessToken)) {
				// Updates the object already in tokenMap, so later getTokenParams calls send the
				// new token without another put.
				token.setAccessToken(accessToken);
				return accessToken;
			}
		}
		return null;
	}

	public String getClientId() {
		return clientId;
	}

	public String getCcServerUrl() {
		return ccServerUrl;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Holds one access and refresh pair per clientToken; refreshAccessToken replaces the access
	 * token, while this class never calls setRefreshToken.
	 */
	class OAuthToken {

		public OAuthToken(String accessToken, String refreshToken) {
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
		}

		private String accessToken;
		private String refreshToken;

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}

		public String getRefreshToken() {
			return refreshToken;
		}
	}
}
