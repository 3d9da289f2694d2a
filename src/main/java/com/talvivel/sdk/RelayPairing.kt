/*
 * Pairs this device with a bridge and turns a stored pairing into a live session. An invitation
 * tries the bridge's LAN endpoint and falls back to the relay. A typed code is resolved on the LAN
 * first, then redeemed through the relay, with a longer LAN scan if the relay reports the bridge
 * offline or the invitation invalid. The chosen channel requests a grant, whose token and
 * announced routes are stored by publishGrant before session builds an AdaptiveRelayTransport. The
 * grant reference holds the current pairing that the route factories and reply handler read with
 * !!, so it must be set before session runs.
 */
package com.talvivel.sdk

import android.content.Context
import android.net.Network
import android.os.Build
import com.talvivel.proto.TalvivelProto
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import org.json.JSONObject

internal class RelayPairing(
    context: Context,
    appId: String,
    private val vault: PairingStore,
    private val relayCredentials: RelayAppCredentials? = null,
) {
    /**
     * Lowercased once, so the app id sent on every channel and compared for screenId ignores case.
     */
    private val appId = appId.lowercase()
    private val discovery = RelayDiscovery(context)
    private val bundle = context.packageName
    private val deviceKind = DeviceKind.current(context)
    /**
     * Lazy, so the vault is read only when the first channel is built.
     */
    private val identity by lazy { vault.deviceIdentity() }
    /**
     * The current pairing; onReply replaces it under synchronized(grant), and the route lambdas
     * read the latest value on each dial.
     */
    private val grant = AtomicReference<SavedPairing?>()
    private val active = AtomicReference<AdaptiveRelayTransport?>()
    /**
     * The pairing the store last accepted; onReply compares against it so unchanged routes are not
     * rewritten.
     */
    private var persisted: SavedPairing? = null

    /**
     * network is null for relay channels; credential is the invitation secret or the ticket
     * returned by code resolution.
     */
    private class Pending(
        val binding: BridgeBinding,
        val channel: RelayV2Transport,
        val network: Network?,
        val credential: String,
    )

    /**
     * Builds a transport for the binding. With a network, it dials the LAN endpoint,
     * trying the known pin first and falling back to a provisional one; without one,
     * it goes through the relay.
     */
    private fun channel(binding: BridgeBinding, net: Network?, pin: ByteArray? = null): RelayV2Transport = RelayV2Transport(
        binding, appId, bundle, identity, grant.get()?.bearer,
        {
            /**
             * The finally makes sure the active transport is revoked even when forgetting the
             * stored grant throws.
             */
            try {
                grant.get()?.let(vault::forget)
            } finally {
                active.get()?.revoke()
            }
        },
        net?.let { current ->
            val endpoint = requireNotNull(binding.lastLanEndpoint)
            // Each attempt is capped at 500 ms, and the same cap is reused for every step, so a 2_000
            // ms request still dials with 500. A handshake failure with the known pin triggers
            // one retry with a freshly fetched provisional pin.
            val dial: (Int) -> SSLSocket = { timeout ->
                val remaining = minOf(timeout, 500)
                if (pin != null) {
                    try {
                        discovery.dial(current, endpoint, RelayDiscovery.pinnedTls(pin), remaining)
                    } catch (_: SSLHandshakeException) {
                        val provisionalPin = discovery.provisionalPin(current, endpoint, remaining)
                        discovery.dial(current, endpoint, RelayDiscovery.pinnedTls(provisionalPin), remaining)
                    }
                } else {
                    val provisionalPin = discovery.provisionalPin(current, endpoint, remaining)
                    discovery.dial(current, endpoint, RelayDiscovery.pinnedTls(provisionalPin), remaining)
                }
            }
            dial
        },
        if (net == null) relayCredentials else null,
    )

    private fun qrChannel(invite: PairingInvitation, previous: SavedPairing?): Pending {
        val binding = preservePin(invite.binding, previous)
        // Only an endpoint that maps to a local network gets a LAN attempt; otherwise, or if
        // connect throws IOException, the relay channel is used.
        binding.lastLanEndpoint?.let(discovery::localNetwork)?.let { current ->
            val lan = channel(binding, current)
            try {
                lan.connect(500)
                return Pending(binding, lan, current, invite.secret)
            } catch (_: IOException) {
                lan.close()
            }
        }
        return Pending(binding, channel(binding, null), null, invite.secret)
    }

    /**
     * Returns the first candidate whose code resolves. The attempted set is shared between calls,
     * so the second pass skips endpoints the first pass already tried.
     */
    private fun localCode(
        hash: String,
        wait: Int,
        attempted: MutableSet<String>,
        previous: SavedPairing?,
    ): Pending? = discovery.candidates(wait).firstNotNullOfOrNull {
        // add returns false for an endpoint already seen, which skips duplicates.
        if (!attempted.add(it.endpoint)) return@firstNotNullOfOrNull null
        val current = discovery.localNetwork(it.endpoint) ?: return@firstNotNullOfOrNull null
        try {
            // No pin is stored for a bridge found by code, so a provisional one is fetched and
            // handed to channel to be tried first.
            val pin = discovery.provisionalPin(current, it.endpoint, 500)
            val binding = preservePin(discovery.descriptor(current, it.endpoint,
                pin, expectedId = it.bridgeId), previous)
            val lan = channel(binding, current, pin)
            // Any failure closes the LAN channel before rethrowing; the outer catch then turns
            // IOException and IllegalArgumentException into null so the scan moves on, while other
            // exceptions stop it.
            try {
                val response = lan.requestJson(
                    "/v1/pair-code/resolve",
                    JSONObject().put("codeHash", hash), 1_500, 4_096
                )
                val ticket = RelayDiscovery.ticket(response)
                return Pending(binding, lan, current, ticket)
            } catch (error: Throwable) {
                lan.close()
                throw error
            }
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun codeChannel(hash: String, relayUrl: String, previous: SavedPairing?): Pending {
        val attempted = mutableSetOf<String>()
        // Order: a quick 400 ms LAN scan, then the relay, then a 3 000 ms LAN scan only for the
        // two errors below.
        localCode(hash, 400, attempted, previous)?.let { return it }
        val (discovered, ticket) = try {
            RelayDiscovery.redeem(relayUrl, appId, bundle, hash, relayCredentials)
        } catch (error: TalvivelException) {
            if (error is BridgeOfflineException || error is InvalidInvitationException) {
                localCode(hash, 3_000, attempted, previous)?.let { return it }
            }
            throw error
        }
        val binding = preservePin(discovered, previous)
        return Pending(binding, channel(binding, null), null, ticket)
    }

    fun pair(
        invite: PairingInvitation?,
        code: String?,
        project: ProjectIdentity,
        access: AccessLevel = AccessLevel.CHAT,
        onSas: (String) -> Unit,
        relayUrl: String = "wss://relay.pairing-service.example/v2/client",
    ): TalvivelSession {
        // A code such as "123-456-789" becomes "123456789" before hashing; a non-null hash later
        // selects the code form of the pair request, so a code given with an invitation is unused.
        val hash = code?.takeIf { invite == null }?.let { TalvivelProto.pairCodeHash(digits(it)) }
        val previous = vault.read()
        // An invitation wins when both are given; with neither, requireNotNull on the null hash
        // throws.
        val pending = invite?.let { qrChannel(it, previous) }
            ?: codeChannel(requireNotNull(hash), relayUrl, previous)
        val pq = pending.channel
        try {
            // Device model without control or format characters, at most 64 characters.
            val label = (Build.MODEL ?: "")
                .filterNot { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() ||
                    it == '\u2028' || it == '\u2029' }
                .take(64)
                .trim()
                .ifEmpty { "Android" }
            val paired = requestGrant(pq, pending.credential, hash, project, access, label,
                onSas, deviceKind)
            val token = paired.opt("token") as? String
            // A missing or non-string token, or one failing isV2Key, is treated as an invalid
            // invitation.
            if (token == null || !isV2Key(token)) throw InvalidInvitationException()
            // The pin proven during the handshake replaces the binding's pin, and any routes the
            // bridge announced in the reply are merged in.
            val saved = authenticatedRoutes(
                SavedPairing(
                    pending.binding.copy(identityPin = pq.verifiedPin()),
                    token,
                    null,
                ),
                paired,
            )
            val granted = grantedAccessBy(paired)
            // Only a JSON true counts as a replacement; a string "true" does not.
            publishGrant(vault, previous, saved, pq, paired.opt("replacement") == true)
            // Set after storing succeeds, so the session's route lambdas see the committed grant.
            grant.set(saved)
            val capabilities = paired.optJSONObject("capabilities")
            return session(
                saved = saved,
                initial = pq,
                network = pending.network,
                open = capabilities?.opt("openOnComputer") == true,
                access = granted,
                initialRelayUrl = pending.binding.relayUrl,
                gameStream = capabilities?.opt("gameStream") == true,
            )
        } catch (error: Exception) {
            // Any failure, including a storage failure in publishGrant, closes the channel before
            // the error propagates.
            pq.close()
            throw error
        }
    }

    fun restore(saved: SavedPairing): TalvivelSession {
        // Must precede session, whose route lambdas dereference grant with !!.
        grant.set(saved)
        return session(saved)
    }

    private fun session(
        saved: SavedPairing,
        initial: PqChannel? = null,
        network: Network? = null,
        open: Boolean = false,
        access: AccessLevel? = null,
        initialRelayUrl: String? = null,
        gameStream: Boolean = false,
    ): TalvivelSession {
        persisted = saved
        val transport = AdaptiveRelayTransport(
            local = {
                val current = grant.get()!!
                current.binding.lastLanEndpoint?.let { endpoint ->
                    discovery.localNetwork(endpoint)?.let { net ->
                        LocalPqRoute(net.networkHandle) {
                            // The stored hex pin is converted to bytes so the LAN dialer tries it
                            // before falling back to a provisional pin.
                            channel(current.binding, net, current.pin?.let(::pinBytes))
                        }
                    }
                }
            },
            remote = {
                val binding = grant.get()!!.binding
                binding.relayUrl?.let { RemotePqRoute(it) { channel(binding, null) } }
            },
            initial = initial,
            initialNetwork = network?.networkHandle,
            initialRelayUrl = initialRelayUrl,
            onSession = { reply ->
                synchronized(grant) {
                    // Held under the lock so concurrent replies cannot overwrite each other's
                    // merged routes.
                    val next = authenticatedRoutes(grant.get()!!, reply)
                    grant.set(next)
                    val durable = checkNotNull(persisted)
                    // Store the routes only when they differ from the stored ones.
                    if (durable.binding != next.binding || durable.pin != next.pin) {
                        try {
                            // persisted advances only when update returns true; after a false
                            // result it stays behind, so the next differing reply retries the
                            // write.
                            if (vault.update(durable, next)) persisted = next
                        } catch (_: TalvivelException) {
                            // The stored pairing could not be updated; keep the routes in memory only.
                        }
                    }
                }
            },
            observeNetwork = discovery::observeNetwork,
            deviceKind = deviceKind,
            rediscover = {
                val binding = grant.get()!!.binding
                discovery.candidates(800, binding.bridgeId).mapNotNull {
                    // The current endpoint is skipped; from the 800 ms scan for this bridge, at
                    // most two alternatives are kept.
                    if (it.endpoint == binding.lastLanEndpoint) return@mapNotNull null
                    val net = discovery.localNetwork(it.endpoint) ?: return@mapNotNull null
                    val moved = binding.copy(lastLanEndpoint = it.endpoint)
                    LocalPqRoute(net.networkHandle) { channel(moved, net) }
                }.take(2)
            },
        )
        active.set(transport)
        // For this one app id, the screen id is the first 8 bytes of the bearer's SHA-256, written
        // as 16 hex characters.
        val screenId = if (appId == "com.talvivel.tv.signage") {
            val digest = MessageDigest.getInstance("SHA-256").digest(saved.bearer.toByteArray())
            digest.take(8).joinToString("") { "%02x".format(it) }
        } else null
        return PairedSession(TransportSessionClient(
            transport,
            canOpenOnComputer = open,
            access = access,
            forget = { vault.forget(saved) },
            canStreamGames = gameStream,
            deviceKind = deviceKind,
        ), screenId)
    }

    companion object {
        /** Keeps the stored identity pin for the same bridge and rejects a changed one. */
        fun preservePin(binding: BridgeBinding, previous: SavedPairing?): BridgeBinding {
            // With no previous pairing, or one for a different bridge, the new binding is kept as
            // is.
            if (previous == null || previous.binding.bridgeId != binding.bridgeId) {
                return binding
            }
            // A stored pairing for the same bridge must have a pin; a null one throws
            // IllegalArgumentException.
            val pin = requireNotNull(previous.binding.identityPin)
            if (binding.identityPin != null && binding.identityPin != pin) {
                throw TalvivelException(
                    "Изменился ключ компьютера.",
                    "handshake_failed",
                )
            }
            // An incoming binding without a pin adopts the stored one.
            return binding.copy(identityPin = pin)
        }

        /**
         * Stores the new grant in place of the previous one and makes the channel use its bearer.
         * If storing fails for a first grant that is not a replacement, the bridge is asked to
         * drop the uncommitted grant. A replacement is confirmed with a session request.
         */
        fun publishGrant(
            vault: PairingStore,
            previous: SavedPairing?,
            saved: SavedPairing,
            pq: PqChannel,
            replacement: Boolean,
        ) {
            val stored = try {
                vault.replace(previous, saved)
            } catch (primary: Exception) {
                // Cleanup runs only when nothing was stored before and this is not a replacement.
                // The vault is read again to confirm it is still empty, and the new bearer is set
                // so the disconnect request is authorised by the uncommitted grant.
                if (previous == null && !replacement) {
                    try {
                        if (vault.read() == null) {
                            pq.setBearer(saved.bearer)
                            pq.requestJson(
                                "/v1/disconnect",
                                JSONObject().put("uncommitted", true),
                                2_000,
                                1_024,
                            )
                        }
                    } catch (_: Exception) {
                        // Keep the original storage failure.
                    }
                }
                // Any cleanup error is swallowed so the caller sees the storage failure.
                throw primary
            }
            // False from replace means the stored pairing no longer matched previous.
            if (!stored) {
                throw TalvivelException(
                    "Привязка уже изменилась.",
                    "pairing_changed",
                )
            }
            pq.setBearer(saved.bearer)
            if (replacement) {
                try {
                    pq.requestJson("/v1/session", JSONObject(), 5_000, 4_096)
                } catch (error: PairingRevokedException) {
                    // A revoked replacement is removed from the store before the error propagates.
                    vault.forget(saved)
                    throw error
                } catch (_: IOException) {
                    // The grant is already stored; a failed confirmation is not fatal.
                }
            }
        }

        fun digits(value: String): String {
            // Only digits are kept, but the raw value is validated too: "123 456 789" passes,
            // "123.456.789" fails on the dot, and "12345678" fails with eight digits.
            val code = value.filter { it in '0'..'9' }
            if (value.length > 32 || code.length != 9 ||
                !value.all { it in '0'..'9' || it == '-' || it == ' ' }
            ) {
                throw InvalidInvitationException("Введите девять цифр с компьютера.")
            }
            return code
        }

        /**
         * Reads the first 64 hex characters as 32 bytes; a shorter string throws.
         */
        private fun pinBytes(hex: String): ByteArray = ByteArray(32) {
            hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }

        @JvmOverloads
        fun requestGrant(
            pq: PqChannel,
            credential: String,
            hash: String?,
            project: ProjectIdentity,
            access: AccessLevel = AccessLevel.CHAT,
            label: String,
            onSas: (String) -> Unit,
            deviceKind: DeviceKind? = null,
        ): JSONObject {
            // connect returns the sas value shown to the user below.
            val sas = pq.connect()
            val payload = JSONObject()
                .put("deviceLabel", label)
                .put("access", access.wireName)
            deviceKind?.let { payload.put("deviceKind", it.wireName) }
            // An invitation sends its secret; a code sends the hash together with the ticket from
            // resolution.
            if (hash == null) payload.put("secret", credential)
            else payload.put("mode", "code").put("codeHash", hash).put("pairTicket", credential)
            project.addTo(payload)
            // onSas runs for code pairing or access above chat; a chat-level invitation skips it.
            if (hash != null || access != AccessLevel.CHAT) onSas(sas)
            // The longest wait used in this file.
            return pq.requestJson("/v1/pair", payload, 70_000, 4_096)
        }

        /**
         * Applies the relay URL, LAN endpoint and pin announced in an authenticated reply;
         * the pin and the LAN endpoint must come together.
         */
        private fun authenticatedRoutes(old: SavedPairing, response: JSONObject): SavedPairing = try {
            val pin = response.opt("pin") as? String
            val lan = response.opt("lanEndpoint") as? String
            // A pin without a LAN endpoint, or the reverse, fails here and becomes a
            // TalvivelException; absent fields keep the old values, and the bearer never changes.
            require((pin == null) == (lan == null))
            SavedPairing(
                old.binding.copy(
                    relayUrl = response.opt("relayUrl") as? String ?: old.binding.relayUrl,
                    lastLanEndpoint = lan ?: old.binding.lastLanEndpoint,
                ),
                old.bearer,
                pin ?: old.pin,
            )
        } catch (_: IllegalArgumentException) {
            throw TalvivelException(
                "Компьютер прислал недействительный маршрут.",
            )
        }
    }
}
