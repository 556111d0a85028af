/*
 * Shared state for the glTF composables. GltfAsset pairs a loader and an asset with an observable
 * ready flag. AnimationState keeps a clip index and a running time that apply advances by each
 * frame's delta. The locals carry the parent entity and group visibility down the tree.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.drametor.filament.Engine
import io.github.drametor.filament.gltfio.Animator
import io.github.drametor.filament.gltfio.AssetLoader
import io.github.drametor.filament.gltfio.FilamentAsset
import io.github.drametor.filament.gltfio.FilamentInstance
import io.github.drametor.filament.utils.Float3

public typealias Position = Float3
public typealias Scale = Float3

/** The entity that new scene content is parented to; null for none. */
public val LocalParentEntity: ProvidableCompositionLocal<Int?> = compositionLocalOf { null }

/** False hides all scene content below it. */
public val LocalGroupVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/** A loaded glTF asset; whoever loads its resources sets [isReady]. */
public class GltfAsset(public val assetLoader: AssetLoader, public val filamentAsset: FilamentAsset) {
    /**
     * Snapshot state, so readers recompose when it flips. A write made outside composition takes
     * effect after Snapshot.sendApplyNotifications and a frame, as Host.frame does.
     */
    public var isReady: Boolean by mutableStateOf(false)
    /**
     * Plain field, not state, so changing it recomposes nothing.
     */
    internal var primaryInstanceClaimed: Boolean = false
}

/** Plays animation [index] from [time] onwards, advanced on every frame. */
public class AnimationState(public val index: Int, public var time: Float = 0f) {
    /**
     * Time advances before the animation is applied, so from time 0 with deltas 0, 1/60 and 1/60
     * the animator sees 0, 1/60 and 2/60. Bone matrices are updated after the new pose is applied.
     */
    internal fun apply(animator: Animator, deltaSeconds: Float) {
        time += deltaSeconds
        animator.applyAnimation(index, time)
        animator.updateBoneMatrices()
    }
}

/** The instance that a `GltfInstance` placed, handed to its `onCreate` and `onUpdate`. */
public interface GltfInstanceScope {
    public val instance: FilamentInstance
    public val filamentAsset: FilamentAsset
    public val engine: Engine
}

internal class GltfInstanceScopeImpl(
    override val instance: FilamentInstance,
    override val filamentAsset: FilamentAsset,
    override val engine: Engine,
) : GltfInstanceScope
