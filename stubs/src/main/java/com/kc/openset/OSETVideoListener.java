/*
 * Stand-in for the ad SDK's reward-video listener (the real SDK and its ad network can't be had
 * here). Only the callbacks the app implements.
 */
package com.kc.openset;

public interface OSETVideoListener {
  void onError(String code, String message);

  void onClick();

  void onClose(String key);

  void onLoad();

  void onReward(String key, int arg);

  void onShow(String key);

  void onVideoEnd(String key);

  void onVideoStart();
}
