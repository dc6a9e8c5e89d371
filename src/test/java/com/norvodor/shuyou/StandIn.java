package com.norvodor.shuyou;

import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.db.DBManager;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppClient;
import com.norvodor.shuyou.util.AppUtil;

import java.io.File;
import java.util.HashMap;

import stub.server.StubServer;

/**
 * Starts the API stand-in (stubs/server) once and points the JVM's proxy setting at it, so the app's unchanged
 * URLs (*.example:6001/6002 and the outside services, https through its CONNECT port) reach it.
 */
public class StandIn {

	public static synchronized void start() {
		StubServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.port()));
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(StubServer.httpsPort()));
		System.setProperty("javax.net.ssl.trustStore", StubServer.trustStore());
		System.setProperty("javax.net.ssl.trustStorePassword", StubServer.trustStorePassword());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// the app's data folder, which a device has (DBManager copies the city database there)
		new File(DBManager.DB_PATH).mkdirs();
	}

	/** Logs a seeded reader in through the login path, as UiLogin leaves BaseAuth (password 123456). */
	public static ReaderInfo login(String username) throws Exception {
		start();
		BaseAuth.setLogin(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", "123456");
		String answer = AppClient.post("http://www.bookhost.example:6001/reader/readerLogin", params);
		BaseAuth.setReader((ReaderInfo) AppUtil.getMessage(answer).getResult("ReaderInfo"));
		BaseAuth.setLogin(true);
		return BaseAuth.getReader();
	}
}
