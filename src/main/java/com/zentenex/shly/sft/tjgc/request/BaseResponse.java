package com.zentenex.shly.sft.tjgc.request;

import java.io.Serializable;

/**
 * 接口统一返回结构：code 为 "200" 表示成功，"401" 表示未登录或登录失效
 */
public class BaseResponse<T> implements Serializable {

  public static final String CODE_SUCCESS = "200";

  private String code;
  private String msg;
  private T data;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }

  public boolean isSuccess() {
    return CODE_SUCCESS.equals(code);
  }
}
