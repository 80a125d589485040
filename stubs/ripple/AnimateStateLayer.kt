// Stand-in for Compose material ripple (state layer animation job); Kotlin because `launch` needs a suspend function type, which Java cannot declare.
package ripple

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class AnimateStateLayer(layer: InteractionStateLayer?, targetAlpha: Float, spec: Any?, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
