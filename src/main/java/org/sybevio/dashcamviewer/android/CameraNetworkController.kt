/*
 * Manages one camera Wi-Fi connection at a time and publishes its progress through state, while
 * separately mirroring the device's default network in defaultState. A camera network comes either
 * from borrowing an already-connected Wi-Fi or from a specifier request that suspends until the
 * system supplies the network, refuses it, or 30 seconds pass. Each borrow or request first calls
 * releaseCamera, which cancels any pending request, unregisters the previous camera callback and
 * raises the generation counter, so observers can tell one connection from the next. The mark
 * methods let callers move the stage after identification, permission prompts or session end.
 */
package org.sybevio.dashcamviewer.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the single camera-network lifecycle. The user must explicitly borrow a
 * compatible existing Wi-Fi or supply credentials for a fresh specifier; no
 * background attempt or setPrivileged request exists.
 */
class CameraNetworkController(context: Context) {
    private val app = context.applicationContext
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val wm = app.getSystemService(WifiManager::class.java)
    private val _state = MutableStateFlow(CameraConnectionState())
    val state: StateFlow<CameraConnectionState> = _state.asStateFlow()
    /**
     * Initialised from the current default network, so cm must be declared above this line; the
     * callback registered in init keeps it current afterwards.
     */
    private val _defaultState = MutableStateFlow(readDefault())
    val defaultState: StateFlow<DefaultNetworkState> = _defaultState.asStateFlow()
    private var defaultCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The deferred of the pending requestCamera call; releaseCamera cancels it, and the
     * cancellation handler compares against it to learn whether a newer call replaced it.
     */
    private var activeRequest: CompletableDeferred<Network>? = null
    /**
     * Set only for requested networks; a borrowed network has no camera callback, so its stage
     * changes only through the mark methods and disconnect.
     */
    private var cameraCallback: ConnectivityManager.NetworkCallback? = null

    init {
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Every default-network event rebuilds the whole snapshot from scratch instead of
            // using the event's arguments.
            override fun onAvailable(network: Network) = refreshDefault()
            override fun onLost(network: Network) = refreshDefault()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refreshDefault()
        }
        cm.registerDefaultNetworkCallback(cb)
        defaultCallback = cb
    }

    /**
     * Keeps only Wi-Fi transports whose capabilities are still readable; a network that disappears
     * between listing and lookup yields null and is skipped.
     */
    fun existingWifiNetworks(): List<ExistingWifi> = cm.allNetworks.mapNotNull { n ->
        cm.getNetworkCapabilities(n)?.let { caps ->
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                ExistingWifi(n, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) else null
        }
    }

    /**
     * True when some Wi-Fi is connected and the hardware cannot hold a local-only connection
     * beside it, so a new request could replace that Wi-Fi.
     */
    fun needsWifiLossConsent(): Boolean =
        existingWifiNetworks().isNotEmpty() && !wm.isStaConcurrencyForLocalOnlyConnectionsSupported

    suspend fun borrow(network: Network) {
        require(existingWifiNetworks().any { it.network == network }) { "Select an existing Wi-Fi network." }
        releaseCamera()
        // If the network vanished after the check, error throws and state stays at the
        // Disconnected value set by releaseCamera. Otherwise generation rises twice, e.g. 4 to 5
        // in releaseCamera, then 6 here.
        cm.getNetworkCapabilities(network)?.let {
            _state.value = CameraConnectionState(
                stage = ConnectionStage.Identifying,
                network = network,
                owned = false,
                message = "Using existing Wi-Fi; checking camera",
                generation = _state.value.generation + 1,
                networkCapabilities = it,
            )
        } ?: error("Selected network is no longer available.")
    }

    suspend fun requestCamera(ssid: String, password: String, consentToPossibleWifiLoss: Boolean) {
        // Length is counted in UTF-8 bytes, not characters: "Café" is 5 bytes because é takes two.
        // Control characters and DEL are rejected.
        require(ssid.toByteArray(Charsets.UTF_8).size in 1..32 && ssid.none { it < ' ' || it == '\u007F' }) {
            "Enter an exact SSID of 1–32 UTF-8 bytes."
        }
        // The allowed characters are all ASCII, so the 8..63 character count equals the byte
        // count.
        require(password.length in 8..63 && password.matches(Regex("[A-Za-z0-9_.~-]+"))) { "Enter a supported WPA2 passphrase." }
        val hadNetworkBeforeRequest = existingWifiNetworks().isNotEmpty()
        val concurrent = wm.isStaConcurrencyForLocalOnlyConnectionsSupported
        // With no Wi-Fi connected, or with concurrency support, the request proceeds without
        // consent.
        check(!hadNetworkBeforeRequest || concurrent || consentToPossibleWifiLoss) {
            "Connecting may disconnect your current Wi-Fi. Mobile data may remain available. Confirmation is required."
        }
        // Releasing before activeRequest is reassigned makes releaseCamera cancel the previous
        // deferred, not this one.
        releaseCamera()
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()
        // Removing INTERNET lets a camera network without internet access satisfy the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier).build()
        val deferred = CompletableDeferred<Network>()
        activeRequest = deferred
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                deferred.complete(network)
                _state.value = CameraConnectionState(
                    stage = ConnectionStage.Identifying, network = network, owned = true,
                    message = if (hadNetworkBeforeRequest && concurrent) "Camera network acquired; checking whether primary Wi-Fi remains available" else "Camera network acquired; checking camera",
                    generation = _state.value.generation + 1, networkCapabilities = cm.getNetworkCapabilities(network),
                )
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Capability updates apply only while this network is the tracked one.
                if (_state.value.network == network) _state.value = _state.value.copy(networkCapabilities = caps)
            }
            // Sets Unavailable before failing the deferred, so the Throwable handler below sees
            // that stage and keeps this message.
            override fun onUnavailable() {
                _state.value = _state.value.copy(stage = ConnectionStage.Unavailable, message = "Camera Wi-Fi request unavailable")
                deferred.completeExceptionally(IllegalStateException("Camera Wi-Fi unavailable"))
            }
            override fun onLost(network: Network) {
                // Clears the network, raises generation and unregisters this callback; an
                // IllegalArgumentException from an already-removed callback is ignored.
                if (_state.value.network == network) {
                    _state.value = _state.value.copy(network = null, stage = ConnectionStage.Lost,
                        message = "Camera network lost", generation = _state.value.generation + 1)
                    cameraCallback?.let { c -> cameraCallback = null; try { cm.unregisterNetworkCallback(c) } catch (_: IllegalArgumentException) {} }
                }
            }
        }
        // Stored before requestNetwork so a releaseCamera arriving mid-request can find and
        // unregister it.
        cameraCallback = callback
        // Generation is left as is because releaseCamera already raised it.
        _state.value = CameraConnectionState(
            stage = ConnectionStage.RequestingNetwork,
            owned = true, message = "Requesting camera Wi-Fi",
            generation = _state.value.generation,
        )
        // Handler order matters: TimeoutCancellationException is a CancellationException, and both
        // are Throwables, so the narrower catches must come first.
        try {
            cm.requestNetwork(request, callback)
            // The deferred completes from onAvailable or fails from onUnavailable.
            withTimeout(30_000) { deferred.await() }
        } catch (cause: SecurityException) {
            cleanCallback(callback)
            _state.value = CameraConnectionState(stage = ConnectionStage.Denied, message = "Wi-Fi permission denied")
            throw cause
        } catch (cause: TimeoutCancellationException) {
            cleanCallback(callback)
            _state.value = CameraConnectionState(stage = ConnectionStage.Unavailable, message = "Camera Wi-Fi request timed out")
            throw cause
        } catch (cause: CancellationException) {
            cleanCallback(callback)
            // A newer request or borrow that cancelled this one has already set its own state.
            if (activeRequest === deferred) {
                _state.value = CameraConnectionState(stage = ConnectionStage.Disconnected, message = "Camera Wi-Fi request cancelled")
            }
            throw cause
        } catch (cause: Throwable) {
            cleanCallback(callback)
            if (_state.value.stage != ConnectionStage.Unavailable) _state.value = CameraConnectionState(
                stage = ConnectionStage.Unavailable,
                message = "Camera Wi-Fi request did not complete",
            )
            throw cause
        } finally { if (activeRequest === deferred) activeRequest = null }
    }

    /**
     * Ignored when no network is tracked, e.g. after onLost cleared it.
     */
    fun markIdentified() {
        if (_state.value.network != null) _state.value = _state.value.copy(
            stage = ConnectionStage.Connected, message = "A13 camera connected",
        )
    }

    /**
     * Keeps the network and generation; only stage and message change.
     */
    fun markIdentityRejected() {
        _state.value = _state.value.copy(
            stage = ConnectionStage.Unavailable,
            message = "Unsupported device; A13 controls disabled",
        )
    }

    fun currentNetwork(): Network? = _state.value.network

    fun markRequestingPermission() {
        _state.value = _state.value.copy(
            stage = ConnectionStage.RequestingPermission,
            message = "Waiting for Android Wi-Fi permission",
        )
    }

    fun markPermissionDenied() {
        _state.value = _state.value.copy(stage = ConnectionStage.Denied, message = "Wi-Fi permission denied")
    }

    /**
     * Returns to Identifying on the same network, leaving re-identification to the caller.
     */
    fun markSessionCleared() {
        if (_state.value.network != null) _state.value = _state.value.copy(
            stage = ConnectionStage.Identifying,
            message = "Camera session ended; identify again manually",
        )
    }

    suspend fun disconnect() {
        // Disconnecting is only briefly visible, since releaseCamera replaces it with
        // Disconnected.
        _state.value = _state.value.copy(stage = ConnectionStage.Disconnecting, message = "Disconnecting")
        releaseCamera()
    }

    suspend fun releaseOwnedWhenIdle(downloadServiceOwnsLease: Boolean, appBackgrounded: Boolean) {
        // Releases only when all three hold: backgrounded, no download lease, and a network this
        // class requested itself.
        if (appBackgrounded && !downloadServiceOwnsLease && _state.value.owned) releaseCamera()
    }

    private suspend fun releaseCamera() {
        // Cancelling makes the suspended await in requestCamera throw; because activeRequest is
        // nulled here, that handler sees a mismatch and leaves the new state alone.
        activeRequest?.cancel(CancellationException("Camera network request cancelled")); activeRequest = null
        val callback = cameraCallback; cameraCallback = null
        callback?.let(::cleanCallback)
        // Every field except generation returns to its default, and generation rises by one.
        _state.value = CameraConnectionState(
            stage = ConnectionStage.Disconnected, message = "Disconnected",
            generation = _state.value.generation + 1,
        )
    }

    private fun cleanCallback(callback: ConnectivityManager.NetworkCallback) {
        // The field is cleared only if it still holds this callback, so cleaning a stale callback
        // cannot drop a newer one.
        if (callback === cameraCallback) cameraCallback = null
        try { cm.unregisterNetworkCallback(callback) } catch (_: IllegalArgumentException) {}
    }

    private fun readDefault(): DefaultNetworkState {
        val active = cm.activeNetwork ?: return DefaultNetworkState("No default network", false, false)
        val caps = cm.getNetworkCapabilities(active) ?: return DefaultNetworkState("Unknown", false, false)
        // Wi-Fi is checked first, so a network with several transports is labelled Wi-Fi.
        val label = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile data"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Other"
        }
        return DefaultNetworkState(label, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    }

    private fun refreshDefault() { _defaultState.value = readDefault() }
}
