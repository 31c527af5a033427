/*
 * Shows each item of the repository's state flow as text in a single TextView, using the launch
 * intent's baseUrl ("" if absent). The flow is collected on an IO scope, each update is posted to
 * the UI thread, and onDestroy cancels the scope, which stops collection.
 */
package com.quararen

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.quararen.data.PrinterRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        setContentView(text)
        val repository = PrinterRepository(intent.getStringExtra("baseUrl").orEmpty())
        scope.launch { repository.stateFlow().collect { runOnUiThread { text.text = it.toString() } } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
