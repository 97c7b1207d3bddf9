/*
 * Wraps Android's NsdManager to register a DNS-SD service and to discover and resolve peers of one
 * fixed service type, reporting each step to abstract callbacks a subclass implements.
 * initializeNsdDiscovery must run before discoverServices, because onServiceFound uses the
 * lateinit resolve listener. Found services are resolved one at a time: a busy flag lets one
 * resolve run while later ones wait in a queue, and each resolve result, success or failure,
 * starts the next. Lost services are removed by name from both the queue and the resolved list.
 */
package com.dalvebex.share.services

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

abstract class NsdHelper(val nsdManager: NsdManager) {

    companion object{
        const val NSD_SERVICE_NAME = "Nearby Share"
        /**
         * Compared as an exact string against each found service's type, so the trailing dot is
         * part of the match.
         */
        const val NSD_SERVICE_TYPE = "_drop-connect._tcp."
    }

    // Stuff for Discovery
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private lateinit var resolveListener: NsdManager.ResolveListener
    /**
     * True while a resolveService call is outstanding. Only the compareAndSet in onServiceFound
     * sets it, and only an empty queue in resolveNextInQueue clears it.
     */
    private var resolveListenerBusy: AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds services found while a resolve is running; each is polled once, after the current
     * resolve reports back. A concurrent queue lets discovery and resolve callbacks add, poll and
     * remove without a lock.
     */
    private var pendingNsdServices: ConcurrentLinkedQueue<NsdServiceInfo> = ConcurrentLinkedQueue<NsdServiceInfo>()
    /**
     * Holds successful resolves. synchronizedList makes single calls thread-safe, but iterating it
     * needs an explicit lock on the list, which onServiceLost takes.
     */
    private var resolvedNsdServices: MutableList<NsdServiceInfo> = Collections.synchronizedList(
        ArrayList<NsdServiceInfo>()
    )

    //////////////////////////////////////////////////////////////////////////
    abstract fun onNsdServiceRegistered(service: NsdServiceInfo)
    abstract fun onNsdServiceFound(service: NsdServiceInfo)
    abstract fun onNsdServiceLost(service: NsdServiceInfo)
    abstract fun onNsdServiceResolved(service: NsdServiceInfo)
    //////////////////////////////////////////////////////////////////////////

    fun initializeNsdDiscovery(){
        initializeResolveListener()
    }

    fun initializeNsdService(info: NsdServiceInfo) {

        // Kept in registrationListener because unregisterService must be given the same listener
        // instance that registered the service.
        val listener = object: NsdManager.RegistrationListener{
            override fun onServiceRegistered(service: NsdServiceInfo) {
                this@NsdHelper.onNsdServiceRegistered(service)

                Log.d(ShareService.SERVICE_TAG, "Service has been registered: ${service.serviceName}")
            }

            override fun onRegistrationFailed(service: NsdServiceInfo, errorCode: Int) {
                Log.d(ShareService.SERVICE_TAG, "Failed to register service: ${service.serviceName}, error: $errorCode")
            }

            override fun onServiceUnregistered(service: NsdServiceInfo) {
                // Service has been unregistered. This only happens when you call
                // NsdManager.unregisterService() and pass in this listener.
                Log.d(ShareService.SERVICE_TAG, "Service has been unregistered: ${service.serviceName}")
            }

            override fun onUnregistrationFailed(service: NsdServiceInfo, errorCode: Int) {
                Log.d(ShareService.SERVICE_TAG, "Fail to unregister service: ${service.serviceName}, error: $errorCode")
            }
        }
        registrationListener = listener

        nsdManager.registerService(
            info, NsdManager.PROTOCOL_DNS_SD,
            listener
        )

        Log.e(ShareService.SERVICE_TAG, "Service Registered")
    }

    private fun initializeDiscoveryListener() {
        // Instantiate a new DiscoveryListener
        discoveryListener = object: NsdManager.DiscoveryListener{
            // Called as soon as service discovery begins.
            override fun onDiscoveryStarted(regType: String) {
                Log.d(ShareService.SERVICE_TAG, "Service discovery started: $regType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // A service was found! Do something with it.
                Log.d(ShareService.SERVICE_TAG, "Service discovery success: $service")
                // Example: a service of type "_http._tcp." is logged and dropped here without
                // reaching onNsdServiceFound or the resolve queue.
                if(service.serviceType == NSD_SERVICE_TYPE){

                    onNsdServiceFound(service)

                    // Only one NsdManager.ResolveListener can be served at a time,
                    // so queue the service if a resolve is in progress
                    if(resolveListenerBusy.compareAndSet(false, true)){
                        nsdManager.resolveService(service, resolveListener)
                    } else {
                        pendingNsdServices.add(service)
                    }

                } else {
                    Log.d(ShareService.SERVICE_TAG, "Not our Service - Name: ${service.serviceName}, Type: ${service.serviceType}")
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // When the network service is no longer available.
                // Internal bookkeeping code goes here.
                Log.d(ShareService.SERVICE_TAG, "Service lost: $service")

                // Removing through the iterator is allowed on a ConcurrentLinkedQueue. Matching is
                // by serviceName only, so every queued entry with that name is dropped.
                pendingNsdServices.run {
                    val it = iterator()
                    while (it.hasNext()) {
                        val i = it.next()
                        if (i.serviceName == service.serviceName) {
                            it.remove()
                        }
                    }
                }

                // The lock is held for the whole walk, so an add from another thread cannot
                // interleave with the iterator.
                synchronized(resolvedNsdServices) {
                    resolvedNsdServices.run {
                        val it = iterator()
                        while (it.hasNext()) {
                            val i = it.next()
                            if (i.serviceName == service.serviceName) {
                                it.remove()
                            }
                        }
                    }
                }

                onNsdServiceLost(service)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(ShareService.SERVICE_TAG, "Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(ShareService.SERVICE_TAG, "Start Discovery failed: Error code: $errorCode")
                // The listener was never registered, so there is nothing to stop: clearing it lets
                // the next discoverServices() use a new listener.
                discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(ShareService.SERVICE_TAG, "Stop Discovery failed: Error code: $errorCode")
                // Retries stopping with this same listener instance after the failed stop.
                nsdManager.stopServiceDiscovery(this)
            }
        }
    }

    private fun initializeResolveListener() {
        resolveListener = object: NsdManager.ResolveListener{
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // Each failure code is only logged and the service is not requeued, so a failed
                // resolve is not retried.
                when(errorCode){
                    NsdManager.FAILURE_ALREADY_ACTIVE ->{
                        Log.e(ShareService.SERVICE_TAG, "FAILURE ALREADY ACTIVE")
                    }
                    NsdManager.FAILURE_INTERNAL_ERROR ->{
                        Log.e(ShareService.SERVICE_TAG, "FAILURE_INTERNAL_ERROR")
                    }
                    NsdManager.FAILURE_MAX_LIMIT ->{
                        Log.e(ShareService.SERVICE_TAG, "FAILURE_MAX_LIMIT")
                    }
                    else ->{
                        Log.e(ShareService.SERVICE_TAG, "Resolve failed: $serviceInfo - Error code: $errorCode")

                    }
                }

                // This must run on failure as well as success. Otherwise the busy flag would stay
                // set and every later found service would wait in the queue forever.
                resolveNextInQueue()
            }

            override fun onServiceResolved(service: NsdServiceInfo) {
                Log.d(ShareService.SERVICE_TAG, "Resolve Succeeded: $service")

                // Recorded before the subclass callback, so the list already holds the service
                // when onNsdServiceResolved runs.
                resolvedNsdServices.add(service)

                this@NsdHelper.onNsdServiceResolved(service)

                resolveNextInQueue()
            }
        }

    }

    /**
     * Stopping first unregisters any earlier discovery's listener before a new listener object is
     * built for this run, so repeated calls restart discovery rather than stacking listeners.
     */
    fun discoverServices(){
        //Stop discovery if it has been enabled
        stopDiscovery()

        //Initialize the DiscoveryListener
        initializeDiscoveryListener()

        //Begin discovery
        nsdManager.discoverServices(NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
            discoveryListener!!)
    }

    /**
     * Does nothing if no discovery listener is set. The field is cleared right after the stop
     * request, before onDiscoveryStopped reports, so a second call is a no-op.
     */
    fun stopDiscovery() {
        discoveryListener?.let {
            nsdManager.stopServiceDiscovery(it)
            Log.e(ShareService.SERVICE_TAG, "Service Discovery has Stopped")
            discoveryListener = null
        }
    }

    /**
     * Same pattern for the registration: only a stored listener is unregistered, and clearing it
     * makes repeat calls no-ops.
     */
    fun stopService() {
        registrationListener?.let {
            nsdManager.unregisterService(it)
            Log.e(ShareService.SERVICE_TAG, "Service has been unregistered")
            registrationListener = null
        }
    }

    /**
     * Polls the next waiting service and resolves it with the same listener, keeping the busy flag
     * set; only an empty queue clears the flag so the next found service resolves directly.
     * Example: with A resolving and B, C queued, A's result starts B, B's starts C, and C's clears
     * the flag.
     */
    private fun resolveNextInQueue(){
        val nextNsdService = pendingNsdServices.poll()
        if(nextNsdService != null){
            // There is still work going ...
            nsdManager.resolveService(nextNsdService, resolveListener)
        } else {
            resolveListenerBusy.set(false)
        }
    }
}
