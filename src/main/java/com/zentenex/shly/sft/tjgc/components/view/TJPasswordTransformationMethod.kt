/*
 * Shows every character as '*' at once through PasswordCharSequence and uses the platform
 * PasswordTransformationMethod only for a null source. getInstance creates one shared instance on
 * first call and returns it afterwards.
 */
package com.zentenex.shly.sft.tjgc.components.view

import android.text.method.PasswordTransformationMethod
import android.view.View
import kotlin.jvm.JvmStatic

class TJPasswordTransformationMethod : PasswordTransformationMethod() {
    override fun getTransformation(source: CharSequence?, view: View?): CharSequence {
        source?.let {
            return PasswordCharSequence(source)
        }

        // Reached only when source is null.
        return super.getTransformation(source, view)
    }

    companion object {
        private var sInstance: TJPasswordTransformationMethod? = null

        @JvmStatic
        fun getInstance(): TJPasswordTransformationMethod {
            sInstance?.let {
                return it
            }

            sInstance = TJPasswordTransformationMethod()
            return sInstance as TJPasswordTransformationMethod
        }
    }
}
