// Stand-in for Compose material ripple (merged suspend lambda); Kotlin because `launch` needs a suspend function type, which Java cannot declare.
package flowinternal

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class LambdaGroup(target: Any?, spec: Any?, continuation: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
