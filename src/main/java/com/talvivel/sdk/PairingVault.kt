/*
 * Keeps a per-app device identity and a saved bridge grant in two AES-GCM sealed files, with each
 * read and change done under a process monitor and a file lock. Public methods enter locked, which
 * serializes access and turns any failure into a TalvivelException. The grant paths go through
 * readGrant and writeGrant, and both records use readSealed and writeSealed. A sealing key is made
 * only when neither record exists, so the device record is written before any grant.
 */
package com.talvivel.sdk

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.talvivel.proto.TalvivelProto
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Saved-pairing store that keeps the device identity and the bearer grant in
 * two records in [directory], each sealed with AES-GCM under the key supplied
 * by [key]. [forApp] uses an Android Keystore key and the no-backup files
 * directory.
 *
 * The app id is part of the record names and their associated data, so apps
 * cannot read or replace one another's records. Decryption failures throw
 * instead of clearing the stored pairing; [takeForExplicitUnpair] removes the
 * saved grant.
 */
class PairingVault @JvmOverloads constructor(
    private val directory: File,
    appId: String,
    private val key: (create: Boolean) -> SecretKey?,
    private val deleteKey: () -> Unit = {}
) : PairingStore {
    init {
        // The appId must be at most 128 characters, lowercase and dotted with at least two
        // segments: "com.example.app" passes, while "app" or "Com.App" fails.
        require(appId.length <= 128 && Regex("[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+").matches(appId))
    }

    // Serves as the grant file name, the lock file name and the grant AAD; forApp uses the same
    // string as the Keystore alias.
    private val name = keyAlias(appId)
    private val file = DurableRecord(File(directory, "$name.bin"))
    private val aad = name.toByteArray(Charsets.UTF_8)
    private val deviceName = "talvivel-device-hybrid-v1.$appId"
    private val deviceFile = DurableRecord(File(directory, "$deviceName.bin"))
    private val deviceAad = deviceName.toByteArray(Charsets.UTF_8)

    // The device payload must be exactly 64 bytes: readFully fails on fewer bytes and readSealed
    // rejects any extra ones.
    private fun readDeviceSecret(): ByteArray? = readSealed(deviceFile, deviceAad) { input ->
        ByteArray(TalvivelProto.IDENTITY_SECRET_BYTES).also(input::readFully)
    }

    override fun deviceIdentity(): TalvivelProto.Identity = locked {
        readDeviceSecret()?.let { secret ->
            try {
                // The secret is zeroed only when deriving the public key fails; on success it
                // passes to the caller inside the Identity.
                TalvivelProto.Identity(secret, TalvivelProto.publicKeyFromSecret(secret))
            } catch (exception: Exception) {
                secret.fill(0); throw exception
            }
        } ?: run {
            // A grant without a device identity cannot be trusted.
            check(!file.present())
            val created = TalvivelProto.newIdentity()
            try {
                // With both files absent, writeSealed asks for key(true), so this first write may
                // create the key.
                writeSealed(deviceFile, deviceAad) { out ->
                    out.write(created.secretKey)
                }
                created
            } catch (exception: Exception) {
                created.secretKey.fill(0)
                throw exception
            }
        }
    }

    override fun read(): SavedPairing? = locked { readGrant() }

    // Fields are read in the exact order writeGrant writes them; empty relay, LAN and legacy pin
    // strings become null.
    private fun readGrant(): SavedPairing? = readSealed(file, aad) { input ->
        require(input.readUTF() == HYBRID_RECORD)
        val bridgeId = input.readUTF(); val identity = input.readUTF()
        val relay = input.readUTF().ifEmpty { null }; val lan = input.readUTF().ifEmpty { null }
        val grant = BridgeBinding(bridgeId, identity, relay, lan)
        val bearer = input.readUTF(); val legacyPin = input.readUTF().ifEmpty { null }
        val pin = input.readUTF(); require(isV2Key(pin))
        // The identity pin comes last in the record, so it is attached with copy after it is read
        // and checked.
        val binding = grant.copy(identityPin = pin)
        SavedPairing(binding, bearer, legacyPin)
    }

    override fun replace(expected: SavedPairing?, pairing: SavedPairing): Boolean = locked {
        val current = readGrant()
        // Idempotent path: when the stored grant already has the new bearer and pin, this returns
        // true without writing.
        if (current?.bearer == pairing.bearer &&
            current.binding.identityPin == pairing.binding.identityPin
        ) return@locked true
        // Compare-and-set on bearer and identity pin only; expected null matches only an absent
        // grant. For example, stored bearer "a" with expected bearer "b" returns false.
        if (current?.bearer != expected?.bearer ||
            current?.binding?.identityPin != expected?.binding?.identityPin
        ) return@locked false
        writeGrant(pairing); true
    }

    override fun update(expected: SavedPairing, pairing: SavedPairing): Boolean = locked {
        val current = readGrant() ?: return@locked false
        // Here the whole binding and the pin must match, which is stricter than replace.
        if (current.bearer != expected.bearer || current.binding != expected.binding ||
            current.pin != expected.pin
        ) return@locked false
        // An update may change only the public key, relay, LAN endpoint and pin; the bearer,
        // bridge id and identity pin must stay the same.
        if (pairing.bearer != current.bearer ||
            pairing.binding.bridgeId != current.binding.bridgeId ||
            pairing.binding.identityPin != current.binding.identityPin
        ) return@locked false
        writeGrant(pairing); true
    }

    private fun writeGrant(pairing: SavedPairing) {
        writeSealed(file, aad) { out ->
            out.writeUTF(HYBRID_RECORD); out.writeUTF(pairing.binding.bridgeId)
            out.writeUTF(pairing.binding.bridgePublicKey)
            out.writeUTF(pairing.binding.relayUrl ?: "")
            out.writeUTF(pairing.binding.lastLanEndpoint ?: "")
            out.writeUTF(pairing.bearer); out.writeUTF(pairing.pin ?: "")
            // requireNotNull fails here if the identity pin is null, because readGrant requires a
            // pin.
            out.writeUTF(requireNotNull(pairing.binding.identityPin))
        }
    }

    override fun forget(expected: SavedPairing) = locked {
        val current = readGrant()
        if (current?.bearer == expected.bearer) {
            // The grant is deleted only when both the bearer and the bridge id match; otherwise
            // this does nothing.
            if (current.binding.bridgeId == expected.binding.bridgeId) file.forget()
        }
    }

    /**
     * Reads and removes the saved grant. The grant is returned only while the
     * device secret is still readable; a damaged device record is discarded
     * together with its key.
     */
    fun takeForExplicitUnpair(): SavedPairing? = locked {
        // The grant file is removed even when it cannot be read.
        val pairing = try { readGrant() } catch (exception: Exception) { null }
        file.forget()
        // The grant is returned only when the device secret can still be decrypted; the secret is
        // zeroed at once.
        try { val secret = readDeviceSecret() ?: return@locked null; secret.fill(0); pairing } catch (exception: Exception) {
            // Only a damaged record or a failed tag discards the identity and key; other errors
            // such as a missing key keep them.
            if (exception is DurableRecord.Damaged || exception is AEADBadTagException) { deviceFile.forget(); deleteKey() }
            null
        }
    }

    private fun writeSealed(
        target: DurableRecord,
        domain: ByteArray,
        write: (DataOutputStream) -> Unit
    ) {
        // True only when neither record exists, so an existing key is never replaced while data
        // still depends on it.
        val creating = !deviceFile.present() && !file.present()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, requireNotNull(key(creating)))
            // The cipher picks a random IV on init, and the stored layout needs it to be exactly
            // 12 bytes.
            require(iv.size == IV_BYTES)
            updateAAD(domain)
        }
        // The subclass exposes its internal buffer, so plaintext is encrypted without copying and
        // then wiped.
        val buffer = object : ByteArrayOutputStream() {
            fun seal(): ByteArray = cipher.doFinal(buf, 0, count)
            fun clear() = buf.fill(0)
        }
        val sealed = try {
            DataOutputStream(buffer).use(write); buffer.seal()
        } finally { buffer.clear() }
        // Stored layout: IV followed by ciphertext and tag.
        target.write(cipher.iv + sealed)
    }

    private fun <T> readSealed(
        target: DurableRecord,
        domain: ByteArray,
        read: (DataInputStream) -> T
    ): T? = target.read { bytes ->
        // At least the IV and the 16-byte GCM tag.
        if (bytes.size < IV_BYTES + 16) throw DurableRecord.Damaged()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                requireNotNull(key(false)),
                GCMParameterSpec(128, bytes, 0, IV_BYTES)
            )
            updateAAD(domain)
        }
        // doFinal throws AEADBadTagException when the key, the AAD or the bytes differ from those
        // that sealed the record.
        val payload = cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES)
        try {
            DataInputStream(ByteArrayInputStream(payload)).use {
                // Trailing bytes after the expected fields make the record invalid.
                read(it).also { _ -> require(it.read() == -1) }
            }
        } finally {
            payload.fill(0)
        }
    }

    // The static monitor is shared by all instances, because a second overlapping FileChannel lock
    // inside one JVM throws instead of waiting.
    private fun <T> locked(action: () -> T): T = synchronized(processLock) {
        try {
            FileChannel.open(
                File(directory, "$name.lock").toPath(),
                setOf<OpenOption>(
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS
                ),
                DurableRecord.ownerOnly
            ).use { guard -> guard.lock().use { action() } }
        } catch (exception: Exception) {
            // Every failure, including check and require failures, becomes this one exception with
            // a fixed message.
            throw TalvivelException(
                "Не удалось прочитать или сохранить защищённое сопряжение."
            )
        }
    }

    companion object {
        private const val HYBRID_RECORD = "talvivel-hybrid-v2"
        private const val IV_BYTES = 12
        @JvmStatic private val processLock = Any()

        private fun keyAlias(appId: String) = "talvivel-pairing-v2.$appId"

        fun forApp(context: Context, id: String): PairingVault {
            // Lowercasing lets mixed-case ids pass the constructor pattern and map to one alias.
            val appId = id.lowercase(Locale.ROOT)
            val alias = keyAlias(appId)
            // The key lambda returns the stored key, or null when it is absent and create is
            // false.
            return PairingVault(context.noBackupFilesDir, appId, { create ->
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                (ks.getKey(alias, null) as? SecretKey) ?: if (!create) null else KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    .apply {
                        init(KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        )
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build())
                    }.generateKey()
            }, {
                // Called only when the device record is damaged or fails its tag check.
                KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
            })
        }
    }
}
