package com.zentenex.shly.sft.tjgc;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's Toast.makeText takes a null text (ToastUtil passes null and sets the text after);
 * Robolectric's shadow does not. Registered for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {
  @Implementation
  protected static Toast makeText(Context context, CharSequence text, int duration) {
    return ShadowToast.makeText(context, text == null ? "" : text, duration);
  }
}
