package io.github.drametor.filament.compose.scene.primitives

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import io.github.drametor.filament.Box
import io.github.drametor.filament.Engine
import io.github.drametor.filament.IndexBuffer
import io.github.drametor.filament.MaterialInstance
import io.github.drametor.filament.RenderableManager
import io.github.drametor.filament.Scene
import io.github.drametor.filament.SurfaceOrientation
import io.github.drametor.filament.TransformManager
import io.github.drametor.filament.VertexBuffer
import io.github.drametor.filament.compose.EntityScope
import io.github.drametor.filament.compose.EntityScopeImpl
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.scene.LocalGroupVisible
import io.github.drametor.filament.compose.scene.LocalParentEntity
import io.github.drametor.filament.compose.scene.Position
import io.github.drametor.filament.compose.scene.Scale
import io.github.drametor.filament.toBytes
import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion

private fun MeshData.upload(engine: Engine): MeshHandles {
    // Positions are packed xyz, so 12 floats give 4 vertices; a trailing partial vertex is
    // ignored.
    val vertexCount: Int = positions.size / 3
    val indexCount: Int = indices.size

    // Tangent frames are derived from positions, normals and uvs.
    val tangents: FloatArray = FloatArray(vertexCount * 4)
    // Every three indices form one triangle, so 36 indices give 12 triangles.
    val so: SurfaceOrientation = SurfaceOrientation.Builder()
        .vertexCount(vertexCount)
        .positions(positions)
        .normals(normals)
        .uvs(uvs)
        .triangleCount(indexCount / 3)
        .triangles32(indices)
        .build()
    // Writes one quaternion (4 floats) per vertex, which is why tangents holds vertexCount * 4
    // floats.
    so.getQuatsAsFloat(tangents, vertexCount)
    // The quaternions have already been read into tangents, so the builder is no longer needed.
    so.destroy()

    // One buffer per attribute: positions, tangents, uvs.
    val vb: VertexBuffer = VertexBuffer.Builder()
        .vertexCount(vertexCount)
        .bufferCount(3)
        .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3)
        .attribute(VertexBuffer.VertexAttribute.TANGENTS, 1, VertexBuffer.AttributeType.FLOAT4)
        .attribute(VertexBuffer.VertexAttribute.UV0, 2, VertexBuffer.AttributeType.FLOAT2)
        .build(engine)

    // Buffer slots 0, 1 and 2 must match the slots given to POSITION, TANGENTS and UV0 above.
    vb.setBufferAt(engine, 0, positions.toBytes())
    vb.setBufferAt(engine, 1, tangents.toBytes())
    vb.setBufferAt(engine, 2, uvs.toBytes())

    // UINT matches the 32-bit indices that were also given to triangles32.
    val ib: IndexBuffer = IndexBuffer.Builder()
        .indexCount(indexCount)
        .bufferType(IndexBuffer.Builder.IndexType.UINT)
        .build(engine)
    ib.setBuffer(engine, indices.toBytes())

    return MeshHandles(vb, ib)
}

/**
 * Renders a [MeshData] triangle mesh with the given [material] instance.
 *
 * The vertex/index buffers are uploaded once per [mesh] and released when it changes or leaves
 * the composition. [position]/[rotation]/[scale]/[pivot] are combined into a single transform.
 *
 * @param mesh the triangle payload to upload and render.
 * @param material material instance to apply to the renderable. When null the composable composes
 * no renderable and [onCreate] never fires.
 */
@Composable
public fun Mesh(
    mesh: MeshData,
    material: MaterialInstance?,
    position: Position,
    rotation: Quaternion,
    scale: Scale,
    pivot: Position,
    visible: Boolean,
    castShadows: Boolean,
    receiveShadows: Boolean,
    onCreate: (EntityScope) -> Unit,
) {
    // Without a material nothing is composed.
    val material: MaterialInstance = material ?: return

    val engine: Engine = LocalFilamentEngine.current
    val scene: Scene = LocalFilamentScene.current
    val parent: Int? = LocalParentEntity.current
    // Visibility is ANDed with the enclosing group's visibility.
    val visible: Boolean = visible && LocalGroupVisible.current

    // Upload once per MeshData instance; a new instance recreates the buffers.
    val handles: MeshHandles = remember(mesh) { mesh.upload(engine) }
    // Keyed on handles, so a new mesh releases the previous buffers.
    DisposableEffect(handles) {
        onDispose {
            releaseMesh(engine, handles)
        }
    }

    // The renderable is rebuilt when geometry, material or shadow flags change.
    val entity: Int = remember(handles, material, castShadows, receiveShadows) {
        // A fresh entity is created on every rebuild; the effect keyed on entity destroys the old
        // one.
        val newEntity: Int = engine.entityManager.create()
        RenderableManager.Builder(1)
            .geometry(
                0,
                RenderableManager.PrimitiveType.TRIANGLES,
                handles.vertexBuffer,
                handles.indexBuffer,
            )
            .material(0, material)
            .boundingBox(mesh.boundingBox)
            .castShadows(castShadows)
            .receiveShadows(receiveShadows)
            .build(engine, newEntity)
        newEntity
    }

    DisposableEffect(entity) {
        // Runs again for each rebuilt entity, not only once per composition.
        onCreate(EntityScopeImpl(entity, engine))
        onDispose {
            engine.entityManager.destroy(entity)
        }
    }

    // Scene membership — only while shown.
    DisposableEffect(entity, visible) {
        if (visible) scene.addEntity(entity)
        onDispose {
            // Uses the same captured visible as the add, so only an entity that was added gets
            // removed.
            if (visible) scene.removeEntity(entity)
        }
    }

    // The full TRS transform; creates the TransformManager component if it is missing.
    DisposableEffect(entity, position, rotation, scale, pivot) {
        val tm: TransformManager = engine.transformManager
        // Both this effect and the parent effect may run first, so each creates the component only
        // if it is missing.
        if (!tm.hasComponent(entity)) tm.create(entity)
        tm.setTransform(
            tm.getInstance(entity),
            transformMatrix(position, rotation, scale, pivot),
        )
        onDispose { }
    }

    // Parent transform linking.
    DisposableEffect(entity, parent) {
        if (parent != null) {
            val tm: TransformManager = engine.transformManager
            if (!tm.hasComponent(entity)) {
                tm.create(entity)
            }
            // The parent entity must already have a TransformManager component.
            tm.setParent(tm.getInstance(entity), tm.getInstance(parent))
        }
        onDispose { }
    }
}

/** A triangle mesh: xyz [positions] and [normals], uv [uvs], three [indices] a triangle. */
public class MeshData(
    public val positions: FloatArray,
    public val normals: FloatArray,
    public val uvs: FloatArray,
    public val indices: IntArray,
) {
    /** The box around [positions]. */
    public val boundingBox: Box = run {
        val min = FloatArray(3) { Float.MAX_VALUE }
        val max = FloatArray(3) { -Float.MAX_VALUE }
        for (i in 0 until positions.size / 3 * 3) {
            min[i % 3] = minOf(min[i % 3], positions[i])
            max[i % 3] = maxOf(max[i % 3], positions[i])
        }
        Box(Float3((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2),
            Float3((max[0] - min[0]) / 2, (max[1] - min[1]) / 2, (max[2] - min[2]) / 2))
    }
}

internal class MeshHandles(val vertexBuffer: VertexBuffer, val indexBuffer: IndexBuffer)

internal fun releaseMesh(engine: Engine, handles: MeshHandles) {
    engine.destroyVertexBuffer(handles.vertexBuffer)
    engine.destroyIndexBuffer(handles.indexBuffer)
}
