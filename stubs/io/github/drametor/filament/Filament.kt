// Stand-in for the Filament renderer: draws nothing, keeps in memory what it is told so a caller can read it back.
// A component instance is its entity.
package io.github.drametor.filament

import io.github.drametor.filament.utils.Float3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

class Engine {
    val entityManager = EntityManager()
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()
    /**
     * Only sets a flag that can be read back, whereas Filament's destroy calls free the buffer.
     */
    fun destroyVertexBuffer(buffer: VertexBuffer) { buffer.destroyed = true }
    fun destroyIndexBuffer(buffer: IndexBuffer) { buffer.destroyed = true }
}

class EntityManager {
    val alive = mutableSetOf<Int>()
    private var next = 1
    fun create(): Int = next++.also { alive += it }
    fun destroy(entity: Int) { alive -= entity }
}

class Scene {
    val entities = linkedSetOf<Int>()
    fun addEntity(entity: Int) { entities += entity }
    fun removeEntity(entity: Int) { entities -= entity }
    fun addEntities(list: IntArray) { entities += list.toList() }
    fun removeEntities(list: IntArray) { entities -= list.toSet() }
}

class TransformManager {
    val transforms = mutableMapOf<Int, FloatArray>()
    val parents = mutableMapOf<Int, Int>()
    fun hasComponent(entity: Int): Boolean = entity in transforms
    fun getInstance(entity: Int): Int = if (hasComponent(entity)) entity else 0
    fun create(entity: Int) { transforms[entity] = FloatArray(16) { if (it % 5 == 0) 1f else 0f } }
    fun setTransform(instance: Int, matrix: FloatArray) { transforms[instance] = matrix.copyOf() }
    fun setParent(instance: Int, parent: Int) { parents[instance] = parent }
}

class MaterialInstance

data class Box(val center: Float3, val halfExtent: Float3)

class RenderableManager {
    enum class PrimitiveType { TRIANGLES }

    class Renderable(val morphTargetCount: Int) {
        var vertexBuffer: VertexBuffer? = null
        var indexBuffer: IndexBuffer? = null
        var material: MaterialInstance? = null
        var box: Box? = null
        var castShadows = false
        var receiveShadows = false
        val morphWeights = FloatArray(morphTargetCount)
    }

    val renderables = mutableMapOf<Int, Renderable>()
    fun hasComponent(entity: Int): Boolean = entity in renderables
    /**
     * Always returns the entity, even one without a renderable, where Filament gives 0.
     */
    fun getInstance(entity: Int): Int = entity
    fun getMorphTargetCount(instance: Int): Int = renderables.getValue(instance).morphTargetCount
    fun setMorphWeights(instance: Int, weights: FloatArray, offset: Int) {
        weights.copyInto(renderables.getValue(instance).morphWeights, offset)
    }
    fun setCastShadows(instance: Int, enabled: Boolean) { renderables.getValue(instance).castShadows = enabled }
    fun setReceiveShadows(instance: Int, enabled: Boolean) { renderables.getValue(instance).receiveShadows = enabled }

    /** Keeps one primitive, whatever the count. */
    class Builder(count: Int) {
        private val r = Renderable(0)
        fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) =
            apply { r.vertexBuffer = vertices; r.indexBuffer = indices }
        fun material(index: Int, material: MaterialInstance) = apply { r.material = material }
        fun boundingBox(box: Box) = apply { r.box = box }
        fun castShadows(enabled: Boolean) = apply { r.castShadows = enabled }
        fun receiveShadows(enabled: Boolean) = apply { r.receiveShadows = enabled }
        fun build(engine: Engine, entity: Int) { engine.renderableManager.renderables[entity] = r }
    }
}

class VertexBuffer(bufferCount: Int) {
    enum class VertexAttribute { POSITION, TANGENTS, UV0 }
    enum class AttributeType { FLOAT2, FLOAT3, FLOAT4 }

    val buffers = arrayOfNulls<ByteBuffer>(bufferCount)
    var destroyed = false
    /**
     * Keeps the ByteBuffer itself for reading back, where Filament uploads its contents to the
     * GPU.
     */
    fun setBufferAt(engine: Engine, index: Int, data: ByteBuffer) { buffers[index] = data }

    /** Keeps the buffer count only. */
    class Builder {
        private var bufferCount = 0
        fun vertexCount(count: Int) = this
        fun bufferCount(count: Int) = apply { bufferCount = count }
        fun attribute(attribute: VertexAttribute, bufferIndex: Int, type: AttributeType) = this
        fun build(engine: Engine) = VertexBuffer(bufferCount)
    }
}

class IndexBuffer {
    var buffer: ByteBuffer? = null
    var destroyed = false
    fun setBuffer(engine: Engine, data: ByteBuffer) { buffer = data }

    class Builder {
        enum class IndexType { UINT }
        fun indexCount(count: Int) = this
        fun bufferType(type: IndexType) = this
        fun build(engine: Engine) = IndexBuffer()
    }
}

/** Tangent frames from normals alone: each vertex gets the unit quaternion that turns +Z onto its normal. */
class SurfaceOrientation(private val normals: FloatArray) {
    fun getQuatsAsFloat(out: FloatArray, count: Int) {
        for (i in 0 until count) {
            val (x, y, z) = Float3(normals[3 * i], normals[3 * i + 1], normals[3 * i + 2])
            // Half-way quaternion (-y, x, 0, 1 + z); a normal along -Z turns half a circle about X.
            val q = if (1f + z > 1e-6f) floatArrayOf(-y, x, 0f, 1f + z) else floatArrayOf(1f, 0f, 0f, 0f)
            val length = sqrt(q.fold(0f) { sum, v -> sum + v * v })
            for (k in 0..3) out[4 * i + k] = q[k] / length
        }
    }
    fun destroy() {}

    class Builder {
        private var normals = FloatArray(0)
        fun vertexCount(count: Int) = this
        fun positions(positions: FloatArray) = this
        fun normals(normals: FloatArray) = apply { this.normals = normals }
        fun uvs(uvs: FloatArray) = this
        fun triangleCount(count: Int) = this
        fun triangles32(triangles: IntArray) = this
        fun build() = SurfaceOrientation(normals)
    }
}

fun FloatArray.toBytes(): ByteBuffer =
    ByteBuffer.allocate(size * 4).order(ByteOrder.nativeOrder()).also { it.asFloatBuffer().put(this) }

fun IntArray.toBytes(): ByteBuffer =
    ByteBuffer.allocate(size * 4).order(ByteOrder.nativeOrder()).also { it.asIntBuffer().put(this) }
