/*
 * JUnit tests for CoCallOAuth2Client against an OpenServerStub that each test starts itself. start
 * configures one MIS account, domain 1, an OAuth2 client app and two-second access tokens, then
 * adds group dev and user alice through OpenClientService; stop shuts the server after every test.
 * authorize acts as the browser: it signs alice in and cuts the one-use code out of the redirect.
 * The client then exchanges that code with generateToken and reads the name with getUserName. The
 * last test builds a keystore with keytool and runs the same flow over https.
 */
package com.zennotec.com.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zennotec.com.open.commons.OpenGroup;
import com.zennotec.com.open.commons.OpenUser;
import com.zennotec.com.open.stub.OpenServerStub;
import com.zennotec.com.open.util.SSLConnsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoCallOAuth2ClientTest {

	/**
	 * This value is passed both to authorize and to the client, because OpenServerStub only
	 * exchanges a code when the redirect_uri sent with it equals the one the code was issued for.
	 */
	private static final String REDIRECT = "http://127.0.0.1/callback?from=test";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private OpenServerStub server;
	private String url;
	private OpenClientService service;

	/** Starts the stand-in with user alice, over https when a keystore is given. */
	private void start(File keystore) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("misId", "mis");
		settings.setProperty("misPwd", "mis-secret");
		settings.setProperty("domains", "1:Head office");
		settings.setProperty("clientId", "app");
		settings.setProperty("clientSecret", "app-secret");
		// Access tokens expire two seconds after issue, so anExpiredAccessTokenIsRefreshed can
		// outwait one with a short sleep.
		settings.setProperty("accessTokenSeconds", "2");
		if (keystore != null) {
			settings.setProperty("keystore", keystore.getPath());
		}
		server = new OpenServerStub(settings);
		url = server.start();
		// Over https the service is given a stream of the same keystore file that the server loads
		// its key from.
		service = keystore == null ? new OpenClientService("mis", "mis-secret", url)
				: new OpenClientService("mis", "mis-secret", url, new FileInputStream(keystore));
		// Domain 1 exists from the domains setting. dev must be added before alice, because
		// addUser needs her primary group to exist.
		service.addGroup(new OpenGroup("dev", "Development", null), 1, null);
		OpenUser user = new OpenUser();
		user.setName("alice");
		user.setNick("Alice");
		user.setSpell("alice");
		user.setPrimaryDid(1);
		user.setPrimaryGid("dev");
		// A null uid would mean alice is missing, and every sign-in in the tests below depends on
		// her.
		assertNotNull(service.addUser(user, "secret1", false));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The browser's step: the code that the stand-in redirects with. */
	private String authorize(SSLContext ssl) throws Exception {
		// The password must be the one start gave alice. The redirect URI is URL-encoded because
		// it carries its own query string.
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/oauth2/authorize?client_id=app&username=alice&password=secret1&redirect_uri="
				+ URLEncoder.encode(REDIRECT, "UTF-8")).openConnection();
		if (ssl != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
		}
		// Redirects are not followed, so the 302 and its Location header can be read directly
		// instead of the callback address being requested.
		connection.setInstanceFollowRedirects(false);
		// 302 is the authorize route's only success answer; a bad client id or password gives 403.
		assertEquals(302, connection.getResponseCode());
		String location = connection.getHeaderField("Location");
		// Takes everything after the first "code=". Because REDIRECT already has a query, the
		// Location reads ...callback?from=test&code=<uuid>, so the result is the UUID alone.
		return location.substring(location.indexOf("code=") + 5);
	}

	@Test
	public void aSignedInUserIsNamedAndShownOnline() throws Exception {
		start(null);
		CoCallOAuth2Client client = new CoCallOAuth2Client("app", "app-secret", url, REDIRECT);
		// Alice has not signed in yet. Exchanging a code marks her signed in, so the status
		// changes from 0 to 1.
		assertEquals(Integer.valueOf(0), service.getUserStatus("alice").getStatus());
		String clientToken = client.generateToken(authorize(null));
		assertEquals("alice", client.getUserName(clientToken));
		assertEquals(Integer.valueOf(1), service.getUserStatus("alice").getStatus());
	}

	@Test
	public void anExpiredAccessTokenIsRefreshed() throws Exception {
		start(null);
		CoCallOAuth2Client client = new CoCallOAuth2Client("app", "app-secret", url, REDIRECT);
		String clientToken = client.generateToken(authorize(null));
		// After 2.1 seconds the access token, which expires at issue time plus 2000 ms, is past
		// its expiry. Both calls below are still expected to return alice.
		Thread.sleep(2100);
		assertEquals("alice", client.getUserName(clientToken));
		assertEquals("alice", client.getUserName(clientToken));
	}

	@Test
	public void anUnknownOrUsedCodeGivesNoToken() throws Exception {
		start(null);
		CoCallOAuth2Client client = new CoCallOAuth2Client("app", "app-secret", url, REDIRECT);
		// An unknown code, a code already exchanged once (the server removes it on exchange), an
		// unknown client token and a wrong client secret all give null rather than throwing.
		assertNull(client.generateToken("no-such-code"));
		String code = authorize(null);
		assertNotNull(client.generateToken(code));
		assertNull(client.generateToken(code));
		assertNull(client.getUserName("no-such-client-token"));
		// Each authorize call issues a fresh code, so only the wrong secret can cause this null.
		assertNull(new CoCallOAuth2Client("app", "wrong", url, REDIRECT).generateToken(authorize(null)));
	}

	@Test
	public void bothClientsTrustTheGivenKeystoreForItsHostOverHttps() throws Exception {
		File keystore = new File(folder.getRoot(), "cc.jks");
		// The keystore uses the same password constant that OpenServerStub opens it with, so the
		// server can load the generated key.
		String password = SSLConnsts.COCALL_SSL_PASSWORD;
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stand-in",
				"-keyalg", "RSA", "-dname", "CN=stand-in", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-keystore", keystore.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
		// A non-zero exit code means no keystore was written, so the https part cannot run.
		assertEquals(0, keytool.waitFor());
		start(keystore);
		// Building a service over https without a keystore is expected not to throw; the object is
		// discarded.
		new OpenClientService("mis", "mis-secret", url);
		assertNotNull(service.queryDomains());

		// The test's own connection in authorize needs a trust store built from the same keystore,
		// because the key is self-signed.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystore)) {
			trusted.load(in, password.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		CoCallOAuth2Client client = new CoCallOAuth2Client("app", "app-secret", url, REDIRECT, new FileInputStream(keystore));
		assertEquals("alice", client.getUserName(client.generateToken(authorize(ssl))));
		// This is the same server and port under the name localhost, which the certificate does
		// not list. Both clients are expected to give null here.
		String otherHost = url.replace("127.0.0.1", "localhost");
		assertNull(new OpenClientService("mis", "mis-secret", otherHost, new FileInputStream(keystore)).queryDomains());
		assertNull(new CoCallOAuth2Client("app", "app-secret", otherHost, REDIRECT, new FileInputStream(keystore)).generateToken(authorize(ssl)));
	}
}
