/*
 * One small file written whole or not at all: write puts the bytes with a length and a CRC-32
 * into a temporary file, syncs it and moves it over the record, so a crash leaves the old or the
 * new record. read reports a record whose length or checksum does not match as Damaged.
 */
package com.talvivel.sdk

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.zip.CRC32

internal class DurableRecord(private val file: File) {
    class Damaged : IOException("Stored record is damaged")

    fun present(): Boolean = file.exists()

    fun forget() {
        Files.deleteIfExists(file.toPath())
    }

    fun write(bytes: ByteArray) {
        val temporary = File(file.parentFile, "${file.name}.tmp")
        Files.deleteIfExists(temporary.toPath())
        Files.createFile(temporary.toPath(), ownerOnly)
        FileOutputStream(temporary).use { stream ->
            DataOutputStream(stream).apply {
                writeInt(bytes.size)
                write(bytes)
                writeLong(CRC32().apply { update(bytes) }.value)
                flush()
            }
            stream.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Null when nothing is stored; otherwise the block's result for the stored bytes. */
    fun <T> read(block: (ByteArray) -> T): T? {
        if (!file.exists()) return null
        val raw = file.readBytes()
        val bytes = try {
            DataInputStream(raw.inputStream()).run {
                val size = readInt()
                if (size < 0 || size != raw.size - 12) throw Damaged()
                ByteArray(size).also { readFully(it); if (readLong() != CRC32().apply { update(it) }.value) throw Damaged() }
            }
        } catch (_: IOException) {
            throw Damaged()
        } finally {
            raw.fill(0)
        }
        try { return block(bytes) } finally { bytes.fill(0) }
    }

    companion object {
        val ownerOnly = PosixFilePermissions.asFileAttribute(
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
        )
    }
}
