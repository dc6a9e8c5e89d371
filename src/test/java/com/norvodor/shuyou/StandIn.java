/*
 * Helpers shared by the screen tests. start sends the JVM's HTTP and HTTPS traffic to StubServer
 * and trusts its certificate store. login sends a real login request and stores the answer in
 * BaseAuth. waitFor and answered advance Robolectric's main looper while background threads
 * finish.
 */
package com.norvodor.shuyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.db.DBManager;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppClient;
import com.norvodor.shuyou.util.AppUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stub.server.StubServer;

/**
 * Starts the API stand-in (stubs/server) once and points the JVM's proxy setting at it, so the app's unchanged
 * URLs (*.example:6001/6002 and the outside services, https through its CONNECT port) reach it.
 */
public class StandIn {

	public static synchronized void start() {
		StubServer.start();
		// These properties are global to the JVM, so every later connection, the app's included,
		// goes to StubServer's two ports.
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
		// Login is cleared before the request and set to true only after the reader is stored.
		BaseAuth.setLogin(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", "123456");
		String answer = AppClient.post("http://www.bookhost.example:6001/reader/readerLogin", params);
		BaseAuth.setReader((ReaderInfo) AppUtil.getMessage(answer).getResult("ReaderInfo"));
		BaseAuth.setLogin(true);
		return BaseAuth.getReader();
	}

	/**
	 * Runs the main looper (and its clock) while the task layer's threads answer, until the condition holds or about
	 * 5 s pass; answers whether it held. A condition that throws is not met yet.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// The wait is bounded by 100 rounds of a 50 ms looper advance plus a 50 ms sleep. The last
		// call after the loop returns the condition's value, and exceptions from it now propagate.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				if (condition.call()) {
					return true;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(50);
		}
		return condition.call();
	}

	/**
	 * Waits until the screen's task layer has no request running and the main looper has handled its answers, for
	 * answers that show nothing of their own (a membership, a collected mark that the layout already reads).
	 */
	public static boolean answered(Activity screen) throws Exception {
		// Reflection reads BaseTaskPool's private taskPool field from the object the screen's
		// getTaskPool returns, so that method must be public.
		Field field = BaseTaskPool.class.getDeclaredField("taskPool");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(screen.getClass().getMethod("getTaskPool").invoke(screen));
		// Done means no pool thread is running a task and the main looper has nothing pending.
		// Queued tasks that have not started do not count as active.
		return waitFor(() -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}
}
