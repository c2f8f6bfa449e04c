/*
 * Wraps a remote HTTP API for directory, user, group, token, status, message and calendar
 * operations, with one pooled HTTP client per instance. A constructor builds that client once
 * through init, loading a trust store from a given stream or from the class path. Each public
 * method then follows the same path: check its arguments, start a form with the account fields
 * from initParams, append its own fields (by hand or through setObjParams), and post the form
 * through doPost. The reply text is then either parsed as JSON with the shared Gson instance,
 * parsed as a number, or compared with "true". Any failed or non-2xx request yields a null reply,
 * which callers turn into null or false instead of an exception.
 */
package com.zennotec.com.open.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotec.com.open.commons.OpenDomain;
import com.zennotec.com.open.commons.OpenGroup;
import com.zennotec.com.open.commons.OpenMisCalendar;
import com.zennotec.com.open.commons.OpenMisMessage;
import com.zennotec.com.open.commons.OpenTreeDelta;
import com.zennotec.com.open.commons.OpenTreeDomain;
import com.zennotec.com.open.commons.OpenUser;
import com.zennotec.com.open.commons.OpenUserInfo;
import com.zennotec.com.open.commons.OpenUserStatus;
import com.zennotec.com.open.commons.UserToken;
import com.zennotec.com.open.util.OpenUtils;
import com.zennotec.com.open.util.SSLConnsts;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public class OpenClientService {
	
	/**
	 * Shared by all instances; doPost logs failures here instead of throwing them to callers.
	 */
	static final Logger logger = LoggerFactory.getLogger(OpenClientService.class);
	/**
	 * Pool size used when the caller gives no size or a size below 2.
	 */
	private static final int MAX_POOL_SIZE = 20; //默认最大池数量
	/**
	 * Used both to parse JSON replies and to serialize message, calendar and map arguments into
	 * single form fields.
	 */
	private Gson gson = new Gson();
	/**
	 * Built once by init and used by doPost for every request; each connection is borrowed from
	 * and returned to its pool manager.
	 */
	private CloseableHttpClient client = null;	//连接池
	/**
	 * Holds the socket and connect timeouts that doPost attaches to each post.
	 */
	private RequestConfig requestConfig = null;
	
	private String misId = null;
	private String password = null;
	private String ccServerUrl = null;

	public OpenClientService(String misId, String password, String ccServerUrl){
		// The null is cast to InputStream so the call resolves to the four-argument stream
		// overload rather than the Integer one; a null stream later makes the constructor load the
		// trust store from the class path.
		this(misId,password,ccServerUrl,(InputStream)null);
	}
	
	public OpenClientService(String misId, String password, String ccServerUrl, Integer poolSize){
		// A null key stream sends construction down the class path path in init(int).
		this(misId,password,ccServerUrl,null,poolSize);
	}
	
	public OpenClientService(String misId, String password, String ccServerUrl, InputStream keyInputStream){
		// A null pool size falls back to MAX_POOL_SIZE in the main constructor.
		this(misId,password,ccServerUrl,keyInputStream,null);
	}
	
	/**
	 * @param misId              业务系统认证账号
	 * @param password           业务系统认证密码
	 * @param ccServerUrl        CoCall的URL地址
	 * @param keyInputStream     客户端证书库输入流
	 * @param poolSize           连接池数量
	 */
	public OpenClientService(String misId, String password, String ccServerUrl, InputStream keyInputStream, Integer poolSize){
		// These three values are stored as given without checks; every request reads misId and
		// password through initParams and every URL is built from ccServerUrl.
		this.misId = misId;
		this.password = password;
		this.ccServerUrl = ccServerUrl;
		
		// Sizes below 2 or null become 20; for example 1 becomes 20 and 5 stays 5.
		poolSize = poolSize!=null&&poolSize>=2?poolSize:MAX_POOL_SIZE;
		// A caller-supplied stream is used directly; otherwise init(int) looks for the store file
		// on the class path.
		if( keyInputStream == null ){
			init(poolSize);
		} else {
			init(keyInputStream, poolSize);
		}
		
		// Sets 30000 ms for both socket reads and connects, whichever init path ran before it.
		requestConfig = RequestConfig.custom()
				.setSocketTimeout(30000).setConnectTimeout(30000).build();
	}
	
	/**
	 * Builds the connection pool; a failure of any kind is logged and rethrown as
	 * IllegalStateException, so no instance is created without a client.
	 */
	protected void init(InputStream keyInputStream, int poolSize){	
		try{
			KeyStore trustStore = null;
			// With a null stream no store is loaded and null is passed on as the trust material.
			if( keyInputStream != null ){
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// The store is opened with the password constant from SSLConnsts, so a store file
				// must use that password.
				trustStore.load(keyInputStream, SSLConnsts.COCALL_SSL_PASSWORD.toCharArray());
			}
			
			// The loaded store is used as trust material for server certificates, with the default
			// hostname verifier checking the host name.
			SSLContext sslContext = SSLContexts.custom().useSSL()
					.loadTrustMaterial(trustStore).build(); 
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
					sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			// Registers both plain http and https so ccServerUrl may use either scheme.
			Registry<ConnectionSocketFactory> registry = RegistryBuilder
					.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", sslsf)
					.build();
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
			// Total and per-route limits are equal, so requests to the single server host can use
			// every pooled connection.
			cm.setMaxTotal(poolSize); 
			cm.setDefaultMaxPerRoute(poolSize);
			
			client = HttpClients.custom().setConnectionManager(cm).build();
			
			requestConfig = RequestConfig.custom()
					.setSocketTimeout(30000).setConnectTimeout(30000).build();
			
		} catch(IOException e){
			// IOException covers a store that cannot be read or opened with the password; the
			// wider catch below covers key store and SSL setup errors.
			logger.error("读取客户端信任证书发生错误",e);
			throw new IllegalStateException(e);
		} catch(Exception e){
			logger.error("初始化https连接池时发生错误",e);
			throw new IllegalStateException(e);
		}
	}
	
	protected void init(int poolSize){
		// 从类路径加载默认证书库
		InputStream keyInputStream = ClassLoader.getSystemResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
		if( keyInputStream==null ){
			keyInputStream = this.getClass().getClassLoader().getResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
			if( keyInputStream==null ){
				// Only logged: the null stream is still passed on, so construction continues
				// without a custom trust store.
				logger.error("找不到CoCall SSL客户端证书库");
			}
		}
		init(keyInputStream, poolSize);
	}
	
	/**
	 * Posts the parameters as a UTF-8 form and returns the reply body for 2xx statuses; every
	 * other status, and any exception, is logged and gives null, which every caller treats as
	 * failure.
	 */
	private String doPost(String url, List<NameValuePair> parameters) {
		String result = null;
		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(requestConfig);
		try {
			// Field order follows the list: account fields first, then each method's own fields.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
			CloseableHttpResponse response = null;
			try{
				response = client.execute(httpPost);
				int status = response.getStatusLine().getStatusCode();
				// Only 200 to 299 count as success, so 300 and above fall to the branches below.
				if (status >= 200 && status < 300) {// 200正常  300重定向
					HttpEntity httpEntity = response.getEntity();
					// The try/finally closes the entity stream even if reading it fails, so the
					// connection can go back to the pool.
					try{
						if (null != httpEntity) {
							result = EntityUtils.toString(httpEntity, "UTF-8");
						}
					} finally{
						if( httpEntity!=null ){
							httpEntity.getContent().close();
						}
					}
				} else if( status==403 ){
					logger.error("请求失败: status={}, 业务系统账号密码错误或没有修改权限", status);
				} else {
					// Other error statuses have their body read only so it can appear in the log.
					HttpEntity httpEntity = response.getEntity();
					String errorMsg = null;
					try{
						if (null != httpEntity) {
							errorMsg = EntityUtils.toString(httpEntity, "UTF-8");
						}
					} finally{
						if( httpEntity!=null ){
							httpEntity.getContent().close();
						}
					}
					logger.error("请求失败: status={}, message={}", status, errorMsg);
				}
			} finally {
				if (response != null) {
					response.close();// 确保连接被释放
				}
			}
		} catch (ClientProtocolException e) {
			logger.error("mis post protocol error："+e);
		} catch (Exception e) {
			// The message is joined into the log text without the stack trace, and result stays
			// null.
			logger.error("post error："+e);
		} finally{
			// Runs on every path, including exceptions before execute returns.
			httpPost.releaseConnection();
		}
		
		return result;
	}
	
	/**
	 * Returns a new list on each call, so each request can append fields without affecting any
	 * other.
	 */
	private final List<NameValuePair> initParams(){
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("misId",misId));
		params.add(new BasicNameValuePair("misPwd",password));
		return params;
	}
	
	
	/**
	 * 获取域列表
	 * @return List<OpenDomain>
	 */
	public final List<OpenDomain> queryDomains(){
		// The server path is joined to ccServerUrl by OpenUtils.urlConcat; every other method does
		// the same with its own path.
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/queryDomains.do");
		List<NameValuePair> parameters = initParams();
		//doPost
		String result = doPost(sendMisUrl, parameters);
		// Blank also covers the null that doPost returns on any failure.
		if( StringUtils.isBlank(result) ){
			return null;
		}
	    // A TypeToken is needed because the reply is a JSON array and the generic list type is
	    // otherwise lost at run time.
	    return gson.fromJson(result,new TypeToken<List<OpenDomain>>(){}.getType());
	}
	
	
	/**
	 * 获取指定域下地组织架构树
	 * @param did				域ID
	 * @return OpenTreeDomain	域树
	 */
	public final OpenTreeDomain queryDomainTree(int did){
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/queryDomainTree.do");
		List<NameValuePair> parameters = initParams();
		// The domain id is sent as decimal text, for example 12 becomes "12".
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		//doPost
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
	    return gson.fromJson(result, OpenTreeDomain.class);
	}
	
	
	/**
	 * 获取指定域树变量,根据时间截返回，即获取从ts开始到最后的数据
	 * @param did				域ID
	 * @param ts				时间截
	 * @return OpenTreeDelta	域树变量
	 */
	public final OpenTreeDelta queryDomainTree(int did,long ts){
		// Same path as the full tree query; adding ts makes the reply parse as a delta instead of
		// a whole tree.
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/queryDomainTree.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		parameters.add(new BasicNameValuePair("ts",String.valueOf(ts)));
		//doPost
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result, OpenTreeDelta.class);
	}
	
	/**
	 * 获取指定用户信息
	 * @param username  用户名
	 * @return OpenUser 用户信息
	 */
	public final OpenUser getUser(String username){
		// A blank name returns null before any request is made.
		if( StringUtils.isBlank(username)){
			return null;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/getUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("username",username));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result, OpenUser.class);
	}

	/**
	 * 根据userId获取指定用户信息
	 * @param uid       用户Id
	 * @return
	 */
	public final OpenUser getUser(int uid) {
		
		// Looks up by numeric id on a separate path; no argument check, since any int is posted.
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/getUserById.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result, OpenUser.class);
	}
	
	/**
	 * 获取用户状态和公告
	 * @param username
	 * @return
	 */
	public final OpenUserStatus getUserStatus(String username){
		// Returns null without a request when the name is blank.
		if( StringUtils.isBlank(username)){
			return null;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/getUserStatus.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("username",username));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result, OpenUserStatus.class);
	}

	public final OpenUserStatus getUserStatus(int uid) {
		// The id variant posts any int unchecked to its own path.
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/getUserStatusById.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result, OpenUserStatus.class);
	}
	
	/**
	 * 验证用户CoCall账号密码
	 * @param username  用户名
	 * @param password  密码
	 * @return boolean  true表示验证成功
	 */
	public final boolean validUser(String username,String password){
		// A blank user name is rejected locally as false with no request.
		if( StringUtils.isBlank(username)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/validUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("username",username));
		parameters.add(new BasicNameValuePair("password",password));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return false;
		}
		// Boolean(String) is true only for the text "true" in any case; any other reply, such as
		// "false" or an error text, gives false.
		return new Boolean(result);
	}

	/**
	 * 获取用户同步的信息
	 * @param username  用户名
	 * @return OpenUserInfo
	 */
	public final OpenUserInfo getUserInfo(String username){
		// Returns null without a request when the name is blank.
		if( StringUtils.isBlank(username)){
			return null;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/getUserInfo.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("username",username));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result,OpenUserInfo.class);
	}

	public final OpenUserInfo getUserInfo(int uid) {
		// Id lookup; a blank or failed reply gives null.
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/getUserInfoById.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		//post
		String result = doPost(sendMisUrl, parameters);
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result,OpenUserInfo.class);
	}
	
	/**
	 * 更新用户信息
	 * @param user      用户信息
	 * @return boolean  true表示更新成功
	 */
	public final boolean updateUser(OpenUser user){
		// Spell, nick and uid must all be present; the check runs before the form is built.
		if( user==null || StringUtils.isEmpty(user.getSpell())
				|| StringUtils.isEmpty(user.getNick()) 
				|| user.getUid()==null){
			logger.error("user params error!");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/updateUser.do");
		List<NameValuePair> parameters = initParams();
		//params set
		try {
			// Every non-null field of the user is sent under its field name, so fields left null
			// are not sent.
			setObjParams(parameters, user);
		} catch (Exception e) {
			logger.error("get Object parameters error:",e);
			return false;
		}
		//post
		String result = doPost(sendMisUrl, parameters);

		// Only a reply of "true", in any case, counts as success; null and any other text give
		// false.
		return StringUtils.equalsIgnoreCase(result, "true");
	}

	/**
	 * 更新用户扩展信息
	 * @param userInfo      用户扩展信息
	 * @return boolean      true表示更新成功
	 */
	public final boolean updateUserInfo(OpenUserInfo userInfo){
		// Only uid is required; other null fields are simply not sent.
		if(userInfo==null||userInfo.getUid()==null){
			logger.error("userInfo params error!");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/updateUserInfo.do");
		List<NameValuePair> parameters = initParams();
		//params set
		try {
			setObjParams(parameters, userInfo);
		} catch (Exception e) {
			logger.error("get Object parameters error:",e);
			return false;
		}
		//post
		String result = doPost(sendMisUrl, parameters);

		return StringUtils.equalsIgnoreCase(result, "true");
	}

	public final boolean updateUserPwd(Integer uid, String password){
		// Both values must be present; the error text matches the one used for updateUserInfo.
		if(uid==null||StringUtils.isEmpty(password)){
			logger.error("userInfo params error!");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/updateUserPwd.do");
		List<NameValuePair> parameters = initParams();

		// The new password is sent as given, with no length check here, unlike addUser.
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		parameters.add(new BasicNameValuePair("password",password));

		//post
		String result = doPost(sendMisUrl, parameters);

		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	
	
	
	/**
	 * 添加用户,成功返回唯一用户ID
	 * @param user         用户信息
	 * @param password     密码
	 * @param md5 		   是否已进行md5加密
	 * @return Integer     用户ID
	 */
	public final Integer addUser(OpenUser user, String password,boolean md5){
		// Name, spell, nick, primary group and primary domain are required before the password
		// check runs.
		if( user==null || StringUtils.isEmpty(user.getName())
				|| StringUtils.isEmpty(user.getSpell()) 
				|| StringUtils.isEmpty(user.getNick()) 
				|| StringUtils.isEmpty(user.getPrimaryGid())
				|| user.getPrimaryDid()==null ){
			logger.error("user params error!");
			return null;
		}
		// Rejects a password shorter than 6 characters, for example "12345".
		if( StringUtils.isEmpty(password) || password.length()<6 ){
			logger.error("password length must is at least 6!");
			return null;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/addUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("password",password));
		// The md5 field is sent only when true; when false it is left out entirely.
		if( md5 ){
			parameters.add(new BasicNameValuePair("md5","true"));
		}
		//params set
		try {
			// User fields are added after password and md5, so a user field of the same name would
			// be sent as a second pair.
			setObjParams(parameters, user);
		} catch (Exception e) {
			logger.error("get Object parameters error:",e);
			return null;
		}
		//post
		String result = doPost(sendMisUrl, parameters);
		// A numeric reply is the new user id, for example "1024" gives 1024; any other reply is
		// logged at info level and gives null.
		if( StringUtils.isNumeric(result) ){
			return Integer.parseInt(result);
		}
		logger.info(result);
		return null;
	}
	
	
	/**
	 * 删除指定用户
	 * @param username
	 * @return boolean 
	 */
	public final boolean delUser(String username){
		// A blank name returns false without a request.
		if( StringUtils.isBlank(username)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/deleteUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("username",username));
		//post
		String result = doPost(sendMisUrl, parameters);

		return StringUtils.equalsIgnoreCase(result, "true");
	}

	/**
	 * 根据用户id删除用户
	 * @param uid           用户Id
	 * @return boolean
	 */
	public final boolean delUser(int uid){
		// Deletes by id on its own path; any int is posted.
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/deleteUserById.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		//post
		String result = doPost(sendMisUrl, parameters);

		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 添加用户组
	 * @param group      组信息
	 * @param did		            所在域
	 * @param pgid                  所在组ID，不能跟group ID相同
	 * @return boolean
	 */
	public final boolean addGroup(OpenGroup group, Integer did, String pgid){
		// Rejects a missing group, nick, gid or domain, and a parent id equal to the group's own
		// id in any case, since a group cannot be its own parent.
		if( group==null || StringUtils.isEmpty(group.getNick())
				|| StringUtils.equalsIgnoreCase(pgid, group.getGid())
				|| StringUtils.isEmpty(group.getGid())
				|| did==null ){
			logger.error("group params error!");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/addGroup.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		// A null or empty parent id is left out of the form.
		if( StringUtils.isNotEmpty(pgid) ){
			parameters.add(new BasicNameValuePair("pgid",pgid));
		}
		//params set
		try {
			// Group fields are appended after did and pgid.
			setObjParams(parameters, group);
		} catch (Exception e) {
			logger.error("get Object parameters error:",e);
			return false;
		}
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 更新 用户组
	 * @param group			  组信息
	 * @param did			  所在域
	 * @param pgid			  所在组ID,必须与 组信息的gid 不一样,即不能将本身作为父组件部分
	 * @param ordinal		  顺序号
	 * @return boolean
	 */
	public final boolean updateGroup(OpenGroup group, Integer did, String pgid, Integer ordinal){
		// Same checks as addGroup, so an update cannot make a group its own parent.
		if( group==null || StringUtils.isEmpty(group.getNick())
				|| StringUtils.equalsIgnoreCase(pgid, group.getGid())
				|| StringUtils.isEmpty(group.getGid())
				|| did==null ){
			logger.error("group params error!");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/updateGroup.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		// Unlike addGroup, a parent id of only spaces is also left out here.
		if( StringUtils.isNotBlank(pgid) ){
			parameters.add(new BasicNameValuePair("pgid",pgid));
		}
		// Ordinal is sent only when given.
		if( ordinal!=null ){
			parameters.add(new BasicNameValuePair("ordinal",String.valueOf(ordinal)));
		}
		//params set
		try {
			setObjParams(parameters, group);
		} catch (Exception e) {
			logger.error("get Object parameters error:",e);
			return false;
		}
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 删除 用户组
	 * @param did        所在域
	 * @param gid        组ID
	 * @return boolean
	 */
	public final boolean delGroup(int did, String gid){
		// Only gid is checked; did is posted as given.
		if( StringUtils.isEmpty(gid)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/deleteGroup.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		parameters.add(new BasicNameValuePair("gid",gid));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 添加/更新组内用户
	 * @param did        所在域ID
	 * @param gid        组ID
	 * @param uid        用户ID
	 * @param ordinal    顺序号
	 * @return boolean
	 */
	public final boolean attachGroupUser(int did, String gid, int uid, Integer ordinal){
		// Without a gid nothing is sent and false is returned.
		if( StringUtils.isEmpty(gid)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/attachGroupUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		parameters.add(new BasicNameValuePair("gid",gid));
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		// Without an ordinal the field is left out of the form.
		if( ordinal!=null ){
			parameters.add(new BasicNameValuePair("ordinal",String.valueOf(ordinal)));
		}
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 从指定组树中删除用户
	 * @param did 	     所在域ID
	 * @param gid	     组ID
	 * @param uid        要删除的用户ID
	 * @return boolean
	 */
	public final boolean dettachGroupUser(int did, String gid, int uid){
		// Returns false with no request for an empty gid; the path posted to spells detach with
		// one t.
		if( StringUtils.isEmpty(gid)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/detachGroupUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		parameters.add(new BasicNameValuePair("gid",gid));
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	/**
	 * 调整指定用户在指定用户组中的位置
	 * @param did			所在域ID
	 * @param gid			组ID
	 * @param uid			要调整的用户ID
	 * @param ordinal       顺序号
	 * @return boolean
	 */
	public final boolean shiftGroupUser(int did, String gid, int uid, Integer ordinal){
		// An empty gid returns false without a request.
		if( StringUtils.isEmpty(gid)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/shiftGroupUser.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		parameters.add(new BasicNameValuePair("gid",gid));
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		// Ordinal is the new position and is left out when null.
		if( ordinal!=null ){
			parameters.add(new BasicNameValuePair("ordinal",String.valueOf(ordinal)));
		}
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	/**
	 * 更改指定用户的主部门
	 * @param did                目标主域
	 * @param gid                目标主组
	 * @param uid                要调整的用户ID
	 * @return boolean
	 */
	public final boolean updatePriDGroup(int did, String gid, int uid){
		// Sets the user's primary domain and group; an empty gid returns false without a request.
		if( StringUtils.isEmpty(gid)){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/tree/updatePriDGroup.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("did",String.valueOf(did)));
		parameters.add(new BasicNameValuePair("gid",gid));
		parameters.add(new BasicNameValuePair("uid",String.valueOf(uid)));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 获取指定用户的Token
	 * @param username	用户名
	 * @return UserToken   Token值
	 */
	public final UserToken requestToken(String username){
		// Uses isEmpty rather than isBlank, so a name of only spaces is still sent.
		if( StringUtils.isEmpty(username)){
			return null;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/token/requestToken.do");
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("username",username));
		//post
		String result = doPost(sendMisUrl, parameters);
		// Blank or failed replies give null instead of a token.
		if( StringUtils.isBlank(result) ){
			return null;
		}
		return gson.fromJson(result, UserToken.class);
	}
	
	
	/**
	 * 通知指定状态用户订阅指定用户状态变化更新
	 * @param sMap		Map<targetAccount, subscriptId>
	 * @return boolean
	 */
	public final boolean imformUserStatus(Map<String, Integer> sMap){
		// A null or empty map returns false without a request.
		if( sMap==null || sMap.isEmpty() ){
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/resource/imformUserSubscript.do");
		// The whole map becomes one JSON field, for example a map of "u1" to 3 is sent as
		// sMap={"u1":3}.
		String mapStr = gson.toJson(sMap);
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("sMap",mapStr));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 通知CoCall客户端重新订阅所有用户状态
	 * @param num				数值
	 * @return boolean
	 */
	public final boolean imformAllStatus(int num){
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/resource/imformAllSubscripts.do");
		List<NameValuePair> parameters = initParams();
		// The number is passed through as text; it is not checked here.
		parameters.add(new BasicNameValuePair("num",String.valueOf(num)));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	/**
	 * 发送消息
	 * @param msg					消息体
	 * @return boolean
	 */
	public final boolean sendMisMessage(OpenMisMessage msg){
		// Text and title are both required for every message type.
		if( msg==null || StringUtils.isEmpty(msg.getText())
				|| StringUtils.isEmpty(msg.getTitle()) ){
			logger.error("发送业务系统消息时缺少必要信息");
			return false;
		}
		// An operation-type message must also carry a url.
		if( msg.getType()==OpenMisMessage.TYPE_OPER
				&& StringUtils.isEmpty(msg.getUrl()) ){
			logger.error("业务系统消息类型为\"操作\"时,必须有操作地址url");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/cocall/sendMisMessage.do");
		// The whole message is sent as one JSON form field named msg.
		String msgStr = gson.toJson(msg);
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("msg",msgStr));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	/**
	 * 发送日程
	 * @param cal					日程对象
	 * @return boolean
	 */
	public final boolean sendMisCalendar(OpenMisCalendar cal){
		// Content, creator and title are required.
		if( cal==null || StringUtils.isEmpty(cal.getContent())
				|| StringUtils.isEmpty(cal.getCreator()) 
				|| StringUtils.isEmpty(cal.getTitle())){
			logger.error("发送业务系统日程时缺少必要信息");
			return false;
		}
		// Start after end is rejected; equal times pass, for example start 100 and end 100.
		if( cal.getStartTime()>cal.getEndTime() ){
			logger.error("业务系统日程开始时间大于结束时间");
			return false;
		}
		String sendMisUrl = OpenUtils.urlConcat(ccServerUrl,"/open/cocall/sendMisCalendar.do");
		// The calendar entry is sent as one JSON form field named cal.
		String calStr = gson.toJson(cal);
		List<NameValuePair> parameters = initParams();
		parameters.add(new BasicNameValuePair("cal",calStr));
		//post
		String result = doPost(sendMisUrl, parameters);
		
		return StringUtils.equalsIgnoreCase(result, "true");
	}
	
	
	
	
	
	
	/**
	 * 将Object的非空属性和值加入参数列表
	 * @param parameters
	 * @param obj
	 * @throws Exception
	 */
	private void setObjParams(List<NameValuePair> parameters, Object obj) throws Exception{
		// getDeclaredFields covers only fields declared on the object's own class, not inherited
		// ones, and includes static fields.
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			String name = field.getName();
			// Needed so private fields can be read; it may throw if access is denied, and callers
			// turn that into a failed result.
			field.setAccessible(true);	//解决private字段的调用问题
			Object val = field.get(obj);
			if( val!=null ){
				// Values become text through String.valueOf, for example an Integer 7 becomes "7".
				parameters.add(new BasicNameValuePair(name, String.valueOf(val)));
			}
		}
	}
	
	/**
	 * Returns the account id given at construction.
	 */
	public String getMisId() {
		return misId;
	}
	
	/**
	 * Returns the base URL to which every request path is joined.
	 */
	public String getCcServerUrl() {
		return ccServerUrl;
	}
	
	

	
	
}
