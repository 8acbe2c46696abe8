package uz.family.parentapp.network

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide signal that the session ended (refresh failed); NavGraph collects it and returns to
 * Login. Nothing is replayed, so only a collector that is active at the time sees the event.
 */
object SessionEvents {
    /**
     * One extra slot with DROP_OLDEST means tryEmit never fails, and several expiries in quick
     * succession collapse into one pending event.
     */
    private val _expired = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()

    /**
     * Safe from any thread, including OkHttp's authenticator thread; never suspends. Emits on the
     * main thread, where the collector navigates.
     */
    fun notifyExpired() {
        // The post moves the emit off OkHttp's thread. With no active collector at that moment,
        // the event is lost.
        Handler(Looper.getMainLooper()).post { _expired.tryEmit(Unit) }
    }
}
