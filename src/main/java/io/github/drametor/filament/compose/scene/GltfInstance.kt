package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.FrameInfo
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.compose.OnFrame
import io.github.drametor.filament.compose.internal.logWarn
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.utils.Quaternion

/**
 * Spawns [asset] as a drawable in the surrounding [FilamentSceneScope]. Each call tries to create its own
 * [io.github.drametor.filament.gltfio.FilamentInstance] through the asset loader; if that fails, the asset's
 * primary instance is used once, and any further call renders nothing.
 *
 * Composes nothing while [asset] is null or not yet ready.
 */
@Composable
public fun FilamentSceneScope.GltfInstance(
    asset: GltfAsset?,
    position: Position? = Position(0f),
    rotation: Quaternion? = Quaternion(),
    scale: Scale? = Scale(1f),
    pivot: Position? = Position(0f),
    animationIndex: Int? = null,
    animationTime: Float = 0f,
    animationState: AnimationState? = null,
    morphWeights: FloatArray? = null,
    castShadows: Boolean? = null,
    receiveShadows: Boolean? = null,
    visible: Boolean = true,
    onCreate: GltfInstanceScope.() -> Unit = {},
    onUpdate: GltfInstanceScope.() -> Unit = {},
) {
    asset ?: return

    val engine = LocalFilamentEngine.current
    val scene = LocalFilamentScene.current
    val parent = LocalParentEntity.current
    val effectiveVisible = visible && LocalGroupVisible.current

    // Falls back to the asset's primary instance once when no additional instance can be created.
    val instance = remember(asset) {
        var created = asset.assetLoader.createInstance(asset.filamentAsset)
        if (created == null) {
            // The flag lives on the asset, so across all GltfInstance calls sharing it only one
            // at a time holds the primary instance.
            if (!asset.primaryInstanceClaimed) {
                asset.primaryInstanceClaimed = true
                created = asset.filamentAsset.instance
            } else {
                logWarn("GltfInstance could not create an additional instance for this asset (createInstance failed and the primary instance is already in use) \u2014 this GltfInstance renders nothing.")
                created = null
            }
        }
        created
    } ?: return

    // Frees the primary instance for a later call once this one leaves the composition.
    DisposableEffect(instance) {
        onDispose { if (instance === asset.filamentAsset.instance) asset.primaryInstanceClaimed = false }
    }

    if (!asset.isReady) return

    // onCreate fires only the first time this instance becomes visible.
    val createdFired = remember(instance) { booleanArrayOf(false) }

    // Visibility adds or removes the instance's whole entity set.
    DisposableEffect(instance, effectiveVisible) {
        if (effectiveVisible) {
            scene.addEntities(instance.entities)
            // Hiding and re-showing reruns this effect, and the flag stops onCreate from firing a
            // second time.
            if (!createdFired[0]) {
                createdFired[0] = true
                onCreate(GltfInstanceScopeImpl(instance, asset.filamentAsset, engine))
            }
        }
        onDispose {
            // This is the visibility captured when the effect started, so only entities this
            // effect added are removed, even after visibility flips.
            if (effectiveVisible) {
                scene.removeEntities(instance.entities)
            }
        }
    }

    // Applies the hoisted transform to the instance's root.
    DisposableEffect(instance, position, rotation, scale, pivot) {
        val tm = engine.transformManager
        val root = instance.root
        // A root without a transform component keeps its existing transform.
        if (tm.hasComponent(root)) {
            tm.setTransform(tm.getInstance(root), transformMatrix(position, rotation, scale, pivot))
        }
        onDispose { }
    }

    DisposableEffect(instance, parent) {
        if (parent != null) {
            val tm = engine.transformManager
            val root = instance.root
            if (tm.hasComponent(root)) {
                tm.setParent(tm.getInstance(root), tm.getInstance(parent))
            }
        }
        onDispose { }
    }

    // Single-shot animation: applied once whenever the keys change, unless an animationState drives it.
    DisposableEffect(instance, animationIndex, animationTime, animationState) {
        if (animationState == null && animationIndex != null) {
            val animator = instance.animator
            // An out-of-range index is skipped silently. With no animations, every index is out of
            // range.
            if (animationIndex in 0 until animator.animationCount) {
                animator.applyAnimation(animationIndex, animationTime)
                // Bone matrices are refreshed after the pose is applied so skinned meshes follow
                // the new frame.
                animator.updateBoneMatrices()
            }
        }
        onDispose { }
    }

    // Advances animationState on every frame.
    val onFrame = remember(animationState, instance) {
        { frame: FrameInfo ->
            if (animationState != null) {
                animationState.apply(instance.animator, frame.deltaSeconds)
            }
        }
    }

    OnFrame(onFrame)

    // FloatArray equality is by identity, so the list copy is the effect key. Changing values
    // inside the same array reruns the effect, while a new array with equal values does not.
    val morphWeightsSnapshot = morphWeights?.toList()

    DisposableEffect(instance, morphWeightsSnapshot) {
        if (morphWeights != null) {
            val rm = engine.renderableManager
            instance.entities.forEach { entity ->
                if (rm.hasComponent(entity)) {
                    val ri = rm.getInstance(entity)
                    // Renderables without morph targets are skipped, so one weight array can serve
                    // a mixed asset.
                    if (rm.getMorphTargetCount(ri) > 0) {
                        rm.setMorphWeights(ri, morphWeights, 0)
                    }
                }
            }
        }
        onDispose { }
    }

    // Only the shadow flags the caller sets are applied.
    DisposableEffect(instance, castShadows, receiveShadows) {
        // When both flags are null, existing shadow settings are left untouched.
        if (castShadows != null || receiveShadows != null) {
            val rm = engine.renderableManager
            instance.entities.forEach { entity ->
                if (rm.hasComponent(entity)) {
                    val ri = rm.getInstance(entity)
                    castShadows?.let { rm.setCastShadows(ri, it) }
                    receiveShadows?.let { rm.setReceiveShadows(ri, it) }
                }
            }
        }
        onDispose { }
    }

    // Runs after every successful recomposition.
    SideEffect { onUpdate(GltfInstanceScopeImpl(instance, asset.filamentAsset, engine)) }
}
