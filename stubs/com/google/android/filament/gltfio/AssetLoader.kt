// Stand-in for Filament's glTF loader (com.google.android.filament.gltfio), part of the Filament
// stand-in: it checks the GLB header and gives the asset one root entity, with no meshes drawn.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FilamentAsset internal constructor(val root: Int) {
    val entities: IntArray get() = intArrayOf(root)
}

class AssetLoader(private val engine: Engine) {
    /** Null unless the buffer holds a binary glTF: magic "glTF", then version 2. */
    fun createAsset(buffer: Buffer): FilamentAsset? {
        val bytes = (buffer as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.remaining() < 12 || bytes.getInt(0) != 0x46546C67 || bytes.getInt(4) != 2) return null
        return FilamentAsset(EntityManager.get().create())
    }
}
