/*
 * Runs the geolocation plugin's work for one plugin call, either a single position fetch or a
 * stream of position updates, depending on which constructor built it. Both paths read options
 * from the call and take the plugin's controller and activity. The single path answers once with
 * success or an error. The streaming path wraps a LocationUpdatesProducer in a flow and maps each
 * update through LocationUpdateMapper. A kind 0 SuspendWrapper then sends every resulting
 * location, or the error, to the call.
 */
package geolocation.coroutines

import app.HostContext

import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.getcapacitor.PluginCall

import flows.BlockFlow
import flows.CollectorAdapter

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

import tracking.LocationUpdateMapper
import tracking.LocationUpdatesProducer

class GetLocationCoroutine private constructor(
    val variant: Int,
    val plugin: GeolocationPlugin,
    val call: PluginCall
) : suspend (CoroutineScope) -> Unit {

    // Single position request
    constructor(plugin: GeolocationPlugin, call: PluginCall, continuation: Continuation<*>?) : this(0, plugin, call)

    // Continuous position updates
    constructor(call: PluginCall, plugin: GeolocationPlugin, continuation: Continuation<*>?) : this(1, plugin, call)

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        when (variant) {
            0 -> {
                val options = plugin.createOptions(call)
                val controller = plugin.getController()
                val activity: HostContext =
                    plugin.getActivity()
                // The result is a Kotlin Result, so exactly one of the two handlers below runs.
                val result = controller.getCurrentLocation(activity, options)
                result.onSuccess { plugin.sendSuccess(call, plugin.getJSObjectForLocation(it)) }
                result.onFailure { plugin.onLocationError(it, call) }
            }
            else -> {
                val callId = call.callbackId
                val options = plugin.createOptions(call)
                val controller = plugin.getController()
                val activity: HostContext =
                    plugin.getActivity()
                val producer = LocationUpdatesProducer(controller, activity, options, null, 0)
                val updates = BlockFlow(producer)
                // The !! on callId throws before any collection starts when callId is null.
                val mapper = LocationUpdateMapper(
                    controller,
                    options,
                    callId!!,
                    null
                )
                // Map each update, then report every location (or the error) back to the call
                updates.collect(
                    SuspendWrapper(5, CollectorAdapter(SuspendWrapper(0, plugin, call), 1), mapper)
                )
            }
        }
    }
}
