/*
 * Composes GltfInstance and Mesh inside a FilamentScene through Host, then reads back what the
 * in-memory engine and scene recorded. The first composition is applied while Host is built, so a
 * test can assert right after compose; every later state change needs host.frame() before its
 * effects show. Each test gets its own engine and scene. The asset helper's two renderables give
 * three entities per instance: the root and two children.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.*
import example.Host
import io.github.drametor.filament.*
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.scene.*
import io.github.drametor.filament.compose.scene.primitives.Mesh
import io.github.drametor.filament.compose.scene.primitives.MeshData
import io.github.drametor.filament.gltfio.*
import io.github.drametor.filament.utils.*
import java.nio.FloatBuffer
import java.nio.IntBuffer
import org.junit.Assert.*
import org.junit.Test
import kotlin.math.sqrt

class FilamentSceneTest {
    private val engine = Engine()
    private val scene = Scene()
    private val renderables = engine.renderableManager.renderables
    private val transforms = engine.transformManager.transforms

    private fun compose(content: @Composable FilamentSceneScope.() -> Unit): Host = Host { FilamentScene(engine, scene, content) }

    private fun asset(morphTargets: Int = 0, animations: Int = 0, instances: Int = 1): GltfAsset =
        GltfAsset(AssetLoader(), FilamentAsset(engine, 2, morphTargets, animations, instances)).apply { isReady = true }

    @Test
    fun gltfInstanceEntersSceneWithItsTransform() {
        val asset = asset()
        compose { GltfInstance(asset, position = Position(1f, 2f, 3f), scale = Scale(2f), pivot = Position(1f, 0f, 0f)) }
        val instance = asset.filamentAsset.instance
        assertEquals(instance.entities.toSet(), scene.entities)
        // Scale 2 sits on the diagonal. Because of the pivot, the translation is (1, 2, 3) − 2·(1,
        // 0, 0) = (−1, 2, 3).
        assertArrayEquals(floatArrayOf(2f, 0f, 0f, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 2f, 0f, -1f, 2f, 3f, 1f), transforms[instance.root], 0f)
    }

    @Test
    fun gltfInstanceWaitsUntilReady() {
        val asset = asset().apply { isReady = false }
        val host = compose { GltfInstance(asset) }
        // Nothing enters while isReady is false. Once it flips, one frame recomposes and adds the
        // root and both children.
        assertTrue(scene.entities.isEmpty())
        asset.isReady = true
        host.frame()
        assertEquals(3, scene.entities.size)
    }

    @Test
    fun hiddenGltfInstanceStaysOutAndShowingAgainCreatesOnce() {
        val asset = asset()
        var visible by mutableStateOf(false)
        var groupVisible by mutableStateOf(true)
        var created = 0
        val host = compose {
            CompositionLocalProvider(LocalGroupVisible provides groupVisible) { GltfInstance(asset, visible = visible, onCreate = { created++ }) }
        }
        assertTrue(scene.entities.isEmpty())
        visible = true
        host.frame()
        assertEquals(3, scene.entities.size)
        groupVisible = false
        host.frame()
        assertTrue(scene.entities.isEmpty())
        groupVisible = true
        host.frame()
        // Hiding through the group removed all three entities, yet showing them again still leaves
        // onCreate at one call.
        assertEquals(3 to 1, scene.entities.size to created)
    }

    @Test
    fun parentEntityParentsTheGltfRoot() {
        val asset = asset()
        val parent = engine.entityManager.create().also { engine.transformManager.create(it) }
        compose { CompositionLocalProvider(LocalParentEntity provides parent) { GltfInstance(asset) } }
        assertEquals(parent, engine.transformManager.parents[asset.filamentAsset.instance.root])
    }

    @Test
    fun morphWeightsReachOnlyMorphingRenderablesAndOnlySetShadowFlagsApply() {
        val asset = asset(morphTargets = 2)
        val (_, morphing, plain) = asset.filamentAsset.instance.entities
        // The entities are the root, the morphing child and this plain child. The plain child is
        // given a renderable with no morph targets and receiveShadows already on, so the test
        // shows that weights skip it and that a shadow flag that was not set is left alone.
        renderables[plain] = RenderableManager.Renderable(0).apply { receiveShadows = true }
        compose { GltfInstance(asset, morphWeights = floatArrayOf(0.5f, 1f), castShadows = true) }
        assertArrayEquals(floatArrayOf(0.5f, 1f), renderables.getValue(morphing).morphWeights, 0f)
        assertTrue(renderables.getValue(plain).castShadows && renderables.getValue(plain).receiveShadows)
    }

    @Test
    fun outOfRangeAnimationIsSkippedAndAnimationStateAdvances() {
        // With one animation, index 1 is out of range; three instances leave room for both calls.
        val asset = asset(animations = 1, instances = 3)
        val animators = mutableListOf<Animator>()
        val host = compose {
            GltfInstance(asset, animationIndex = 1, onCreate = { animators += instance.animator })
            GltfInstance(asset, animationState = AnimationState(0), onCreate = { animators += instance.animator })
        }
        repeat(3) { host.frame() }
        assertEquals(listOf(null, 0), animators.map { it.appliedIndex })
        // FilamentScene's first delta is 0, so after three frames the time is 0 + 1/60 + 1/60.
        assertEquals(2f / 60, animators[1].appliedTime, 1e-4f)
    }

    @Test
    fun singleInstanceAssetServesOnlyTheFirstCallUntilItLeaves() {
        // With maxInstances 1, the constructor's instance uses up the count, so newInstance
        // returns null from the start and only that instance can be placed.
        val asset = asset()
        var shown by mutableStateOf(true)
        val host = compose {
            if (shown) GltfInstance(asset)
            GltfInstance(asset, position = Position(5f))
        }
        assertEquals(3, scene.entities.size)
        // Index 12 is the x translation; 0 rather than 5 shows that the first call holds the
        // instance.
        assertEquals(0f, transforms.getValue(asset.filamentAsset.instance.root)[12], 0f)
        shown = false
        host.frame()
        shown = true
        host.frame()
        // After the first call leaves and comes back, the scene still holds only one instance's
        // three entities.
        assertEquals(3, scene.entities.size)
    }

    private val material = MaterialInstance()
    /**
     * The vertices are (0, 0, 0), (2, 0, 0) and (0, 4, 2). Their min (0, 0, 0) and max (2, 4, 2)
     * give the box centre (1, 2, 1) and half extent (1, 2, 1) that are checked below.
     */
    private val triangle = MeshData(
        floatArrayOf(0f, 0f, 0f, 2f, 0f, 0f, 0f, 4f, 2f), FloatArray(9) { if (it % 3 == 2) 1f else 0f },
        floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f), intArrayOf(0, 1, 2),
    )

    private fun composeMesh(mesh: () -> MeshData, material: MaterialInstance?): Host = compose {
        // Position (1, 2, 3), identity rotation, unit scale and zero pivot. With these flags the
        // test expects shadows to be cast but not received.
        Mesh(mesh(), material, Position(1f, 2f, 3f), Quaternion(), Scale(1f), Position(0f), true, true, false) {}
    }

    private fun meshRenderable() = renderables.getValue(scene.entities.single())

    @Test
    fun meshEntersSceneWithItsUploadedRenderable() {
        composeMesh({ triangle }, material)
        val r = meshRenderable()
        assertSame(material, r.material)
        assertEquals(Box(Float3(1f, 2f, 1f), Float3(1f, 2f, 1f)), r.box)
        assertTrue(r.castShadows && !r.receiveShadows)
        assertEquals(listOf(1f, 2f, 3f), transforms.getValue(scene.entities.single()).slice(12..14))
        // Buffers 0 and 2 hold the positions and uvs. toBytes writes native order, so the float
        // views compare value by value.
        assertEquals(FloatBuffer.wrap(triangle.positions), r.vertexBuffer!!.buffers[0]!!.asFloatBuffer())
        assertEquals(FloatBuffer.wrap(triangle.uvs), r.vertexBuffer!!.buffers[2]!!.asFloatBuffer())
        assertEquals(IntBuffer.wrap(triangle.indices), r.indexBuffer!!.buffer!!.asIntBuffer())
    }

    @Test
    fun meshWithoutMaterialComposesNothing() {
        composeMesh({ triangle }, null)
        assertTrue(scene.entities.isEmpty() && engine.entityManager.alive.isEmpty())
    }

    @Test
    fun newMeshDataReleasesTheOldAndLeavingReleasesAll() {
        var mesh by mutableStateOf(triangle)
        val host = composeMesh({ mesh }, material)
        val oldEntity = scene.entities.single()
        val old = meshRenderable()
        // A new MeshData object over the same arrays; the test expects it to replace the old mesh.
        mesh = MeshData(triangle.positions, triangle.normals, triangle.uvs, triangle.indices)
        host.frame()
        assertFalse(oldEntity in engine.entityManager.alive || oldEntity in scene.entities)
        val current = meshRenderable()
        host.dispose()
        assertTrue(scene.entities.isEmpty())
        // Both the replaced buffers and the current ones end up destroyed.
        for (r in listOf(old, current)) assertTrue(r.vertexBuffer!!.destroyed && r.indexBuffer!!.destroyed)
    }

    @Test
    fun transformRotatesScalesAndMovesAboutThePivot() {
        val quarterTurnZ = Quaternion(0f, 0f, sqrt(0.5f), sqrt(0.5f))
        // A quarter turn about Z is (0, 0, sin 45°, cos 45°). The x column (1, 0, 0) turns to (0,
        // 1, 0) and is scaled by 2, y turns to (−1, 0, 0), and the translation is (0, 0, 1) − (0,
        // 2, 0) = (0, −2, 1).
        val m = transformMatrix(Position(0f, 0f, 1f), quarterTurnZ, Scale(2f, 1f, 1f), Position(1f, 0f, 0f))
        assertArrayEquals(floatArrayOf(0f, 2f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, -2f, 1f, 1f), m, 1e-6f)
    }
}
