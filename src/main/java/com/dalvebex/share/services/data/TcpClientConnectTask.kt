/*
 * Calls the given TcpClient's run on an AsyncTask background thread, ignores the string arguments
 * and returns null; progress strings are only logged.
 */
package com.dalvebex.share.services.data

import android.os.AsyncTask
import android.util.Log
import com.dalvebex.share.services.TcpClient

class TcpClientConnectTask(private val tcpClient: TcpClient?) :
AsyncTask<String, String, TcpClient?>() {
    override fun doInBackground(vararg params: String): TcpClient? {
        tcpClient?.run()
        return null
    }

    override fun onProgressUpdate(vararg values: String) {
        super.onProgressUpdate(*values)
        Log.d("test", "response " + values[0])
    }
}
