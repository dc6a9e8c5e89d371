/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth.IUiListener): the listener a QQ or Qzone
 * share answers to. Only the members the app calls.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
