/*
 * A Runnable that does nothing unless the login screen is showing. Once expiresAt has passed it
 * shows an expiry message; otherwise it launches deviceAuthPoll and passes itself along.
 */
package br.com.evrivo.androidtv

import android.widget.TextView
import kotlinx.coroutines.launch

class ExpiryCheck(private val activity:MainActivity,private val expiresAt:Long,private val view:TextView,private val deviceCode:String,private val intervalMs:Long): Runnable{override fun run(){if(MainActivity.getCurrentScreen(activity)!="login")return;if(System.currentTimeMillis()>=expiresAt){view.text="CÓDIGO EXPIRADO · REABRA O LOGIN";return};MainActivity.getScope(activity).launch{deviceAuthPoll(deviceCode,activity,view,this@ExpiryCheck,intervalMs)}}}
