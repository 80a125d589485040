/*
 * Implements one FlowCollector whose kind picks its job: reporting location results to a plugin
 * call, driving a ripple node from interactions, or acting as a generic flow stage. The generic
 * stages forward, deduplicate, filter, transform, find or tap values. target and next hold
 * whatever each kind needs and are cast on every emit, so the constructor arguments must match the
 * kind. Stages chain by wrapping a downstream collector. Kinds 4 and 6 stop the upstream by
 * throwing FlowAbortedException carrying this instance.
 */
package geolocation.coroutines

import animation.AnimatedValue
import animation.Converters
import animation.Easings
import animation.TimedSpec

import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.getcapacitor.PluginCall

import drawing.AlphaSource

import flowinternal.FlowAbortedException
import flowinternal.FlowSymbols
import flowinternal.LambdaGroup

import input.FocusGained
import input.FocusLost
import input.HoverEnter
import input.HoverExit
import input.Interaction
import input.PressInteraction

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import nodes.NodeInvalidation

import position.LocationResult

import ripple.AnimateStateLayer
import ripple.InteractionStateLayer
import ripple.RippleIndicationNode
import ripple.StateLayerSpecs

class SuspendWrapper(
    val kind: Int,
    val target: Any?,
    val next: Any?
) : FlowCollector<Any?> {
    override suspend fun emit(obj: Any?) {
        when (kind) {
            // Reports a location result (list of locations or an error) to the plugin call
            0 -> {
                val result = obj as Result<*>
                val plugin = target as GeolocationPlugin
                val call = next as PluginCall
                // Each location in the list is sent separately, so one result can produce several
                // responses on the same call.
                result.onSuccess { locations ->
                    for (location in locations as List<*>) {
                        plugin.sendSuccess(call, plugin.getJSObjectForLocation(location as LocationResult), true)
                    }
                }
                result.onFailure { plugin.onLocationError(it, call) }
            }
            // Tracks interactions and animates the state layer towards the latest one
            1 -> {
                val interaction = obj as Interaction
                val node = target as RippleIndicationNode
                if (interaction is PressInteraction) {
                    // Presses that arrive before the node is sized are queued in pendingPresses
                    // rather than handled.
                    if (node.isSized) {
                        node.handlePress(interaction)
                    } else {
                        node.pendingPresses.add(interaction)
                    }
                } else {
                    val scope = next as CoroutineScope
                    var stateLayer = node.stateLayer
                    // The state layer is created lazily on the first non-press interaction,
                    // starting at alpha 0, and the node is invalidated.
                    if (stateLayer == null) {
                        stateLayer = InteractionStateLayer()
                        stateLayer.bounded = node.bounded
                        stateLayer.alphaSource = node.alphaSource
                        stateLayer.alphaAnimation = AnimatedValue(0.0f, Converters.FLOAT, 0.01f, 8)
                        stateLayer.interactions = ArrayList<Any?>()
                        NodeInvalidation.invalidate(node)
                        node.stateLayer = stateLayer
                    }
                    val interactions = stateLayer.interactions as ArrayList<Any?>
                    val isHoverEnter = interaction is HoverEnter
                    if (isHoverEnter) {
                        interactions.add(interaction)
                    } else if (interaction is HoverExit) {
                        // Exits remove their matching enter or focus object, so the list holds
                        // only interactions that are still active.
                        interactions.remove(interaction.enter)
                    } else if (interaction is FocusGained) {
                        interactions.add(interaction)
                    } else {
                        if (interaction !is FocusLost) {
                            // Any other kind of interaction is ignored entirely.
                            return
                        }
                        interactions.remove(interaction.focus)
                    }
                    // Only the newest active interaction drives the layer. For example, after
                    // hover then focus, a hover exit leaves focus as latest, so nothing restarts.
                    val latest = interactions.lastOrNull() as Interaction?
                    if (stateLayer.currentInteraction as Interaction? != latest) {
                        if (latest != null) {
                            (stateLayer.alphaSource as AlphaSource).current()
                            // The alpha follows the latest active interaction: 0.08 for a hover
                            // enter and 0.1 for a focus gain, also when an exit reveals it.
                            val targetAlpha = if (latest is HoverEnter) 0.08f else if (latest is FocusGained) 0.1f else 0.0f
                            var spec = StateLayerSpecs.DEFAULT
                            // Uses TimedSpec(45, LINEAR) when focus is latest, and the default
                            // spec for everything else.
                            if (latest !is HoverEnter && latest is FocusGained) {
                                spec = TimedSpec(45, Easings.LINEAR)
                            }
                            scope.launch(block = AnimateStateLayer(stateLayer, targetAlpha, spec, null))
                        } else {
                            // With no active interaction left, a LambdaGroup job using the default
                            // spec is launched on the layer.
                            scope.launch(block = LambdaGroup(stateLayer, StateLayerSpecs.DEFAULT, null, 15))
                        }
                        // Stored only on change, so repeated events that leave the same latest
                        // interaction launch nothing.
                        stateLayer.currentInteraction = latest
                    }
                }
            }
            // Remembers the first value, then sends every value to the producer
            2 -> {
                val first = target as Ref.ObjectRef<Any?>
                // element is set only while it is still null, so it ends up holding the first
                // non-null value sent.
                if (first.element == null) {
                    first.element = obj
                }
                (next as ProducerScope<Any?>).send(obj)
            }
            // Emits only values that differ from the previous one
            3 -> {
                val previous = target as Ref.ObjectRef<Any?>
                // NO_VALUE marks that nothing has been emitted yet, so the first value always
                // passes. After that, values equal by equals are dropped; for example, 1,1,2,1
                // emits 1,2,1.
                if (previous.element === FlowSymbols.NO_VALUE || previous.element != obj) {
                    previous.element = obj
                    (next as FlowCollector<Any?>).emit(obj)
                }
            }
            // Emits while the predicate holds, aborts the flow otherwise
            4 -> {
                // The first value that fails the predicate is not emitted, and the throw ends
                // collection.
                if ((target as suspend (Any?) -> Boolean)(obj)) {
                    (next as FlowCollector<Any?>).emit(obj)
                } else {
                    throw FlowAbortedException(this)
                }
            }
            // Emits the transformed value
            5 -> {
                (target as FlowCollector<Any?>).emit((next as suspend (Any?) -> Any?)(obj))
            }
            // Stores the first matching value and aborts the flow
            6 -> {
                // Values that don't match are dropped silently. On a match, the value is stored in
                // next's ref and the throw stops the flow.
                if ((target as suspend (Any?) -> Boolean)(obj)) {
                    (next as Ref.ObjectRef<Any?>).element = obj
                    throw FlowAbortedException(this)
                }
            }
            // Runs the action, then passes the value on
            else -> {
                (next as suspend (Any?) -> Any?)(obj)
                (target as FlowCollector<Any?>).emit(obj)
            }
        }
    }

    /**
     * Builds a kind 3 stage: previous is the shared last-value holder, and downstream receives the
     * distinct values.
     */
    constructor(flow: Flow<*>, previous: Ref.ObjectRef<Any?>, downstream: FlowCollector<*>) : this(
        3,
        previous,
        downstream
    )
}
