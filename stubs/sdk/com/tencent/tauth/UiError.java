/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth.UiError): the error a QQ or Qzone share
 * reports. The stand-in never fails, so it is only the type.
 */
package com.tencent.tauth;

/**
 * No fields here, unlike the SDK's errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
