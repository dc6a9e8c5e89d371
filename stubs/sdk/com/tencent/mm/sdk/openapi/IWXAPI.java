/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.IWXAPI): the app's handle on the
 * WeChat client. Only the members the app calls; see WXAPIFactory for what the stand-in does.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
