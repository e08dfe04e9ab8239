package com.zentenex.shly.sft.tjgc.request.listener;

/**
 * 请求结果回调；method 为请求时传入的标记，可能为 null
 */
public interface CallBackListener<T> {
  void onSuccess(String method, T content);

  void onFailure(String method, String error);
}
