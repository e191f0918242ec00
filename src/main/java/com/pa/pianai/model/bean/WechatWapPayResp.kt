/*
 * Wraps a nullable payUrl string, and the class body is empty.
 */
package com.pa.pianai.model.bean

class WechatWapPayResp(val payUrl:String?){}
