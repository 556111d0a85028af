/*
 * Runs the scene composables without a window or renderer. Host drives a Compose Recomposer on its
 * own frame clock, and its applier holds nothing, so composing only runs effects against the
 * in-memory engine and scene. main composes one glTF instance and one quad mesh, ticks three
 * frames and prints what the engine recorded. It then disposes and checks that the mesh's buffers
 * were marked destroyed. The order matters: the Host constructor composes, frame() makes each
 * change take effect, and dispose() comes last.
 */
package example

import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.Snapshot
import io.github.drametor.filament.*
import io.github.drametor.filament.compose.FilamentScene
import io.github.drametor.filament.compose.scene.*
import io.github.drametor.filament.compose.scene.primitives.*
import io.github.drametor.filament.gltfio.*
import io.github.drametor.filament.utils.Quaternion
import kotlinx.coroutines.*

/** The host's part: a recomposer, a composition that holds no nodes, and a frame clock that [frame] ticks. */
class Host(content: @Composable () -> Unit) {
    private val clock = BroadcastFrameClock()
    // Dispatchers.Unconfined runs recomposition on the thread that calls frame(), so the changes
    // are applied by the time frame() returns.
    private val recomposer = Recomposer(Dispatchers.Unconfined + clock)
    private val composition = Composition(object : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }, recomposer)
    private var nanos = 0L

    init {
        // Unconfined starts the recompose loop at once on this thread and runs it up to its first
        // suspension, so it is already waiting for frames when setContent composes.
        CoroutineScope(Dispatchers.Unconfined + clock).launch { recomposer.runRecomposeAndApplyChanges() }
        composition.setContent(content)
    }

    /** Sends state changes made since the last frame, then one frame 1/60 s later. */
    fun frame() {
        // State written outside composition, such as isReady, reaches the recomposer only after
        // these notifications. Sending them before the frame lets that same frame recompose.
        Snapshot.sendApplyNotifications()
        // Each frame adds 16,666,666 ns, so the third frame is sent at 49,999,998 ns.
        nanos += 1_000_000_000L / 60
        clock.sendFrame(nanos)
    }

    fun dispose() {
        // Disposing the composition first runs the onDispose effects that release what the scene
        // content made; the recomposer is cancelled after that.
        composition.dispose()
        recomposer.cancel()
    }
}

fun main() {
    val engine = Engine()
    val scene = Scene()
    val asset = GltfAsset(AssetLoader(), FilamentAsset(engine, 2, 2, 1, 1))
    asset.isReady = true
    // Four corners of a 2 by 2 square in the z = 0 plane, and two triangles, 0-1-2 and 0-2-3.
    // Every normal is (0, 0, 1), since only index % 3 == 2 gets 1.
    val quad = MeshData(
        positions = floatArrayOf(-1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f, -1f, 1f, 0f),
        normals = FloatArray(12) { if (it % 3 == 2) 1f else 0f },
        uvs = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f),
        indices = intArrayOf(0, 1, 2, 0, 2, 3),
    )
    val walk = AnimationState(0)
    var meshEntity = 0
    val host = Host {
        FilamentScene(engine, scene) {
            GltfInstance(asset, position = Position(1f, 0f, 0f), animationState = walk, morphWeights = floatArrayOf(0.25f, 0.75f))
            Mesh(quad, MaterialInstance(), Position(0f, 2f, 0f), Quaternion(), Scale(2f), Position(0f), true, true, false) {
                meshEntity = it.entity
            }
        }
    }
    repeat(3) { host.frame() }
    val root = asset.filamentAsset.instance
    val renderables = engine.renderableManager.renderables
    // getValue throws if onCreate never set meshEntity.
    val mesh = renderables.getValue(meshEntity)
    println("scene entities: ${scene.entities}")
    println("glTF root transform: ${engine.transformManager.transforms[root.root]?.toList()}")
    println("mesh transform: ${engine.transformManager.transforms[meshEntity]?.toList()}")
    println("animation ${root.animator.appliedIndex} at ${root.animator.appliedTime} s")
    println("morph weights: ${root.entities.toList().mapNotNull { renderables[it]?.morphWeights?.toList() }}")
    println("mesh bounding box: ${mesh.box}")
    host.dispose()
    println("after dispose: scene entities ${scene.entities}, mesh buffers released ${mesh.vertexBuffer!!.destroyed && mesh.indexBuffer!!.destroyed}")
}
