/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.SendMessageToWX): the request that
 * sends a message to a WeChat session or to Moments. Only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
