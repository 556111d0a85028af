/*
 * Connects scene composables to Compose's frame clock. FilamentScene provides the engine and scene
 * as composition locals and loops on withFrameNanos, handing each frame's FrameInfo to every
 * callback in its scope's list. OnFrame adds its callback to that list when it enters composition
 * and removes it when it leaves, so only composed callbacks run.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Scene

/** Receiver of the content of a [FilamentScene]. */
public class FilamentSceneScope internal constructor() {
    internal val frameCallbacks: MutableList<(FrameInfo) -> Unit> = mutableListOf()
}

/** One frame: [deltaSeconds] since the previous frame, 0 on the first. */
public class FrameInfo(public val deltaSeconds: Float)

/**
 * Reading one of these static locals outside FilamentScene throws. Providing a new value
 * recomposes the whole content rather than only the readers.
 */
public val LocalFilamentEngine: ProvidableCompositionLocal<Engine> = staticCompositionLocalOf { error("No FilamentScene") }
public val LocalFilamentScene: ProvidableCompositionLocal<Scene> = staticCompositionLocalOf { error("No FilamentScene") }

/** The entity that a composable created, handed to its `onCreate`. */
public interface EntityScope {
    public val entity: Int
    public val engine: Engine
}

internal class EntityScopeImpl(override val entity: Int, override val engine: Engine) : EntityScope

/** Runs [onFrame] on every frame while composed. */
@Composable
public fun FilamentSceneScope.OnFrame(onFrame: (FrameInfo) -> Unit) {
    // The effect is keyed on the lambda too, so a new lambda after recomposition first removes the
    // old one and then appends itself at the end of the list.
    DisposableEffect(this, onFrame) {
        frameCallbacks += onFrame
        onDispose { frameCallbacks -= onFrame }
    }
}

/** Composes [content] into [scene] of [engine] and drives its [OnFrame] callbacks with Compose's frame clock. */
@Composable
public fun FilamentScene(engine: Engine, scene: Scene, content: @Composable FilamentSceneScope.() -> Unit) {
    // remember keeps one scope across recompositions, so the callback list survives and the
    // LaunchedEffect keyed on it starts only once.
    val sceneScope: FilamentSceneScope = remember { FilamentSceneScope() }
    LaunchedEffect(sceneScope) {
        // last is null until the first frame, so the first delta is 0; frames at 16,666,666 and
        // 33,333,332 ns then give about 0.0167 s.
        var last: Long? = null
        while (true) {
            withFrameNanos { now ->
                val frame = FrameInfo(last?.let { (now - it) / 1e9f } ?: 0f)
                last = now
                // Iterating over a copy means a callback that changes the list does not break the
                // loop.
                sceneScope.frameCallbacks.toList().forEach { it(frame) }
            }
        }
    }
    CompositionLocalProvider(LocalFilamentEngine provides engine, LocalFilamentScene provides scene) {
        sceneScope.content()
    }
}
