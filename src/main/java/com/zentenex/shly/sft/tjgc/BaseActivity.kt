package com.zentenex.shly.sft.tjgc

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Sets getLayoutResId() as the content before a subclass's onCreate looks up its views.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
    }
}
