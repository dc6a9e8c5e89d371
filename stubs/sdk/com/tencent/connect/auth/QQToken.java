/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.connect.auth.QQToken): the app's QQ identity,
 * handed from QQAuth to QQShare. It holds the app id.
 */
package com.tencent.connect.auth;

public class QQToken {

	private final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
