package com.zentenex.shly.sft.tjgc.request.util;

import androidx.annotation.Nullable;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求的 Observer：子类只处理结果与错误
 */
public abstract class RequestObserver implements Observer<Object> {

  @Override
  public void onSubscribe(Disposable d) {
  }

  @Override
  public abstract void onNext(@Nullable Object value);

  @Override
  public abstract void onError(Throwable e);

  @Override
  public void onComplete() {
  }
}
