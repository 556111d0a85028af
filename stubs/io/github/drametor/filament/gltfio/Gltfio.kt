// Stand-in for Filament's glTF loader: parses no file; an asset is made from counts and keeps what it is told.
package io.github.drametor.filament.gltfio

import io.github.drametor.filament.Engine
import io.github.drametor.filament.RenderableManager

class Animator(val animationCount: Int) {
    var appliedIndex: Int? = null
    var appliedTime = 0f
    fun applyAnimation(index: Int, time: Float) { appliedIndex = index; appliedTime = time }
    /**
     * Does nothing here; in gltfio it recomputes the bone matrices from the current node
     * transforms.
     */
    fun updateBoneMatrices() {}
}

class FilamentInstance(val root: Int, val entities: IntArray, val animator: Animator)

/** [renderables] renderables with [morphTargets] morph targets each under one root; holds up to [maxInstances]. */
class FilamentAsset(
    private val engine: Engine,
    private val renderables: Int,
    private val morphTargets: Int,
    private val animations: Int,
    private val maxInstances: Int,
) {
    private var instanceCount = 0
    val instance: FilamentInstance = newInstance()!!

    internal fun newInstance(): FilamentInstance? {
        if (instanceCount == maxInstances) return null
        instanceCount++
        val root = engine.entityManager.create()
        val children = IntArray(renderables) { engine.entityManager.create() }
        engine.transformManager.create(root)
        for (child in children) {
            engine.transformManager.create(child)
            engine.transformManager.setParent(child, root)
            engine.renderableManager.renderables[child] = RenderableManager.Renderable(morphTargets)
        }
        return FilamentInstance(root, intArrayOf(root) + children, Animator(animations))
    }
}

class AssetLoader {
    fun createInstance(asset: FilamentAsset): FilamentInstance? = asset.newInstance()
}
