/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXWebpageObject): a web page to share,
 * by its URL.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
