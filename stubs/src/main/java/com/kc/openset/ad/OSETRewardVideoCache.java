/*
 * Stand-in for the ad SDK's reward-video cache: it plays no ad and fetches nothing. showAd reports
 * one whole rewarded view through the listener (load, show, start, end, reward, close), each show
 * under a fresh key; without an activity or a listener it reports an error.
 */
package com.kc.openset.ad;

import android.app.Activity;

import com.kc.openset.OSETVideoListener;

import java.util.UUID;

public class OSETRewardVideoCache {

  private static final OSETRewardVideoCache INSTANCE = new OSETRewardVideoCache();

  private OSETVideoListener listener;

  public static OSETRewardVideoCache getInstance() {
    return INSTANCE;
  }

  public OSETRewardVideoCache setOSETVideoListener(OSETVideoListener listener) {
    this.listener = listener;
    return this;
  }

  public void showAd(Activity activity) {
    if (listener == null) {
      return;
    }
    if (activity == null || activity.isFinishing()) {
      listener.onError("-1", "activity is not available");
      return;
    }
    String key = UUID.randomUUID().toString();
    listener.onLoad();
    listener.onShow(key);
    listener.onVideoStart();
    listener.onVideoEnd(key);
    listener.onReward(key, 1);
    listener.onClose(key);
  }
}
