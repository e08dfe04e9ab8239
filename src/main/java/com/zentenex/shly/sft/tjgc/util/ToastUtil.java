/*
 * Shows one toast at a time: each show path ends in showToast, which cancels the toast held in
 * currToast first. With app notifications enabled, the toast is shown normally. Otherwise, from
 * Android Q on, its view is added to the top activity's window and removed by a delayed
 * ToastDismissRunnable. Below Q, a reflective proxy is installed once over Toast's notification
 * service. An optional static OnToastInterceptor can veto a toast before it is built, and it is
 * told of each proxied service call.
 */
package com.zentenex.shly.sft.tjgc.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.lanlania.library.groups.common.ApplicationWrapper;
import com.lanlania.library.groups.common.util.RomUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom Toast 工具
 */

public class ToastUtil {

  /**
   * Last toast given to showToast; cancel clears it.
   */
  private static Toast currToast;

  public static void show(Context context, String txt) {
    show(context, txt, Toast.LENGTH_SHORT, Gravity.BOTTOM);
  }

  public static void showCenter(Context context, String txt) {
    show(context, txt, Toast.LENGTH_SHORT, Gravity.CENTER);
  }

  public static void showCenter(String txt) {
    show(ApplicationWrapper.getAInstance().getApplication(), txt, Toast.LENGTH_SHORT, Gravity.CENTER);
  }

  /**
   * Null or empty text returns before the interceptor is asked.
   */
  public static void show(Context context, String txt, int duration, int gravity) {
    if (TextUtils.isEmpty(txt)) {
      return;
    }

    if (onToastInterceptor != null) {
      // A true result swallows the toast entirely.
      final boolean doIntercept = onToastInterceptor.onToastBefore(context, txt, duration, gravity);

      if (doIntercept) {
        return;
      }
    }

    final Toast toast = Toast.makeText(context, null, duration);
    toast.setText(txt);
    toast.setGravity(gravity, 0, 0);
    showToast(toast);
  }

  public static void showToast(Toast toast) {
    // Cancelling first keeps at most one toast current.
    cancel();
    currToast = toast;
    if (isNotificationEnabled()) {
      toast.show();
    } else {
      RomUtil.getRom().getRomName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        showCustomToast(toast);
      } else {
        showSystemToast(toast);
      }
    }
  }

  public static void cancel() {

    if (currToast != null) {
      currToast.cancel();
      // Toast.cancel does not reach a view that showCustomToast added to an activity's window.
      View view = currToast.getView();
      // The view is removed only when notifications are off, because only then could
      // showCustomToast have added it to a window.
      if (view != null && view.isAttachedToWindow() && !isNotificationEnabled()) {
        new ToastDismissRunnable((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE), view).run();
      }
      currToast = null;
    }
  }

  public static void showCenterForBusiness(final Context context, final String msg) {

    if (context == null) {
      return;
    }

    // runOnUiThread runs at once when already on the UI thread and otherwise posts the show.
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          show(context, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
      });
      return;
    }

    // For a non-activity context, the toast is built and shown on the calling thread.
    show(context, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
  }

  private static void showCustomToast(final Toast toast) {

    // Without a top activity nothing is shown, though currToast still holds the toast.
    Activity topActivity = ApplicationWrapper.getAInstance().getCommonActivityLifecycle().getTopActivity();
    if(topActivity == null) {
      return;
    }
    try {
      WindowManager mWM =  topActivity.getWindowManager();
      WindowManager.LayoutParams wmLp = new WindowManager.LayoutParams();
      wmLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
      wmLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      wmLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

      wmLp.gravity = toast.getGravity();
      wmLp.x = toast.getXOffset();
      wmLp.y = toast.getYOffset();

      wmLp.windowAnimations = 0;
      wmLp.packageName = topActivity.getPackageName();
      wmLp.format = PixelFormat.TRANSLUCENT;
      // Not focusable and not touchable, so input keeps going to the activity beneath.
      wmLp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      final View toastView = toast.getView();
      mWM.addView(toastView, wmLp);

      // Example: LENGTH_LONG stays 3500 ms; LENGTH_SHORT, or any other value, stays 2000 ms.
      long duration = toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000;

      toastView.postDelayed(new ToastDismissRunnable(mWM, toastView), duration);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  private static void showSystemToast(final Toast toast) {
    try {
      Method service = Toast.class.getDeclaredMethod("getService");
      service.setAccessible(true);
      // The proxy is built and installed only on the first call; later calls just show.
      if (iNotificationManagerObj == null) {

        iNotificationManagerObj = service.invoke(null);
        Class iNotificationManagerCls =  Class.forName("android.app.INotificationManager");

        Object hackNM = Proxy.newProxyInstance(toast.getClass().getClassLoader(), new Class[]{iNotificationManagerCls}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (onToastInterceptor != null) {
              onToastInterceptor.onToastHookLog(method);
            }
            // For the three listed method names, the first argument is replaced before the call is
            // forwarded.
            if(toastHookMethodList.contains(method.getName())) {
              args[0] = "android";//设置包名
            }
            // 执行之前的方法。
            return method.invoke(iNotificationManagerObj, args);
          }
        });

        // Replaces Toast's static service field, so every later toast in the process goes through
        // the proxy.
        Field mSdField = Toast.class.getDeclaredField("sService");
        mSdField.setAccessible(true);
        mSdField.set(null, hackNM);
      }
      toast.show();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Real service object captured once; the proxy forwards every call to it.
   */
  private static Object iNotificationManagerObj;

  /**
   * Public and mutable: adding a name extends the set of rewritten calls.
   */
  public static List<String> toastHookMethodList = new ArrayList<String>(){{
    add("enqueueToast");
    add("enqueueToastEx");
    add("cancelToast");
  }};


  private static boolean isNotificationEnabled() {
    return NotificationManagerCompat.from(ApplicationWrapper.getAInstance().getApplication()).areNotificationsEnabled();
  }

  public interface OnToastInterceptor {
    boolean onToastBefore(Context context, String txt, int duration, int gravity);
    void onToastHookLog(Method method);
  }

  public static OnToastInterceptor onToastInterceptor;

  /**
   * Holds the view weakly, so a pending delayed removal does not keep a dismissed view alive.
   */
  private static class ToastDismissRunnable implements Runnable {
    private WindowManager windowManager;
    private WeakReference<View> weakReference;

    public ToastDismissRunnable(WindowManager mWM, View toastView) {
      windowManager = mWM;
      weakReference = new WeakReference<View>(toastView);
    }

    @Override
    public void run() {
      try {
        View view = weakReference.get();
        if(view != null) {
          // removeViewImmediate fails on a view no longer attached, for example one already
          // removed by cancel; the catch absorbs that.
          windowManager.removeViewImmediate(view);
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
