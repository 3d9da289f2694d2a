/*
 * Finds bridges on the local network by DNS-SD, ties each advertised endpoint to a Wi-Fi or
 * Ethernet network whose subnet contains it, and reads the bridge identity over TLS pinned to a
 * certificate fingerprint. The usual order is localNetwork, then provisionalPin to capture the
 * fingerprint, then descriptor to fetch the identity under that pin. provisionalPin and the
 * dial-based path share dial for socket setup, while descriptor, inspectIdentity and redeem share
 * pinnedTls or readDescriptor for HTTP handling. redeem instead asks the relay to exchange a
 * pair-code hash for a binding and a pair ticket. observeNetwork lets callers redo this work when
 * the default network changes.
 */
package com.talvivel.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/** Discovers LAN bridge candidates and reads their pinned identity. */
internal class RelayDiscovery(context: Context) {
    /**
     * endpoint is "host:port" with IPv6 hosts in brackets, and bridgeId is the advertised "bid"
     * value. Only this module can construct one.
     */
    class Candidate internal constructor(val endpoint: String, val bridgeId: String)

    private val networks = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Treated as possibly absent; candidates returns an empty list when it is null.
     */
    private val nsd = context.getSystemService(NsdManager::class.java)

    /** Invokes change when the default network is lost or its link addresses change. */
    fun observeNetwork(change: () -> Unit): AutoCloseable {
        /**
         * The current default network and its addresses are recorded before registering, so the
         * first callback for an unchanged network does not fire change.
         */
        val active = networks.activeNetwork
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = active
            private var links = active?.let {
                networks.getLinkProperties(it)?.linkAddresses?.toSet()
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties
            ) {
                val nextLinks = properties.linkAddresses.toSet()
                // Fires only on a real change. Either a different network, or the same network
                // with a different address set, counts. A different network with identical
                // addresses still fires.
                if (current == network && links == nextLinks) return
                current = network
                links = nextLinks
                change()
            }

            override fun onLost(network: Network) {
                // Losses of networks other than the tracked default are ignored.
                if (current != network) return
                current = null
                links = null
                change()
            }
        }
        /**
         * If registration throws, a no-op handle is returned and change is never called.
         */
        try {
            networks.registerDefaultNetworkCallback(callback)
        } catch (_: RuntimeException) {
            return AutoCloseable {}
        }
        /**
         * The caller must close the handle to stop callbacks.
         */
        return AutoCloseable { networks.unregisterNetworkCallback(callback) }
    }

    /**
     * A network the process is bound to is the only one considered; otherwise all networks are.
     * Kept networks must carry Wi-Fi or Ethernet transport and no VPN. A SecurityException yields
     * an empty list.
     */
    private fun localNetworks(): List<Network> = try {
        val candidates = networks.boundNetworkForProcess
            ?.let { arrayOf(it) } ?: networks.allNetworks
        candidates.filter { network ->
            val capabilities = networks.getNetworkCapabilities(network)
            capabilities != null &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )
        }
    } catch (_: SecurityException) {
        emptyList()
    }

    /** Returns a physical-link network for one advertised LAN endpoint, or null. */
    fun localNetwork(endpoint: String): Network? {
        if (!BridgeBinding.validLan(endpoint)) return null
        // The brackets of an IPv6 literal are removed so InetAddress receives a bare address.
        val host = URL("https://$endpoint").host.removeSurrounding("[", "]")
        val address = InetAddress.getByName(host)
        if (address.isLoopbackAddress) return null
        // Returns the first physical network with a link address whose prefix contains the
        // endpoint.
        return localNetworks().firstOrNull { network ->
            networks.getLinkProperties(network)?.linkAddresses?.any { link ->
                val a = address.address
                val b = link.address.address
                a.size == b.size && link.prefixLength in 1..a.size * 8 &&
                    (0 until link.prefixLength).all { bit ->
                        val mask = 0x80 ushr (bit % 8)
                        a[bit / 8].toInt() and mask == b[bit / 8].toInt() and mask
                    }
            } ?: false
        }
    }

    /** Captures the SHA-256 fingerprint of a self-signed LAN certificate without trusting it. */
    fun provisionalPin(net: Network, endpoint: String, timeout: Int): ByteArray {
        // Set from inside the trust manager during the handshake on this thread.
        var pin: ByteArray? = null
        val capture = object : X509TrustManager {
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?
            ) = throw CertificateException()

            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?
            ) {
                // Only a single self-signed certificate is accepted. Its dates and self-signature
                // are checked before it is hashed.
                val certificate = chain?.singleOrNull() ?: throw CertificateException()
                certificate.checkValidity()
                certificate.verify(certificate.publicKey)
                // A 32-byte SHA-256 of the DER encoding, the same form pinnedTls compares.
                pin = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                // Abort the handshake once the fingerprint is captured.
                throw CertificateException()
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                emptyArray()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf<TrustManager>(capture), null)
        // The deliberate CertificateException surfaces as an IOException from dial and is
        // swallowed, so the result depends only on whether a pin was captured. Because the
        // handshake aborts, dial's SAN check never runs here.
        try {
            dial(net, endpoint, context, timeout).close()
        } catch (_: IOException) {
        }
        // If no fingerprint was captured, for example because the connection failed or the chain
        // was rejected, the bridge is reported offline.
        return pin ?: throw BridgeOfflineException()
    }

    /** Connects over the given network and requires an IP SAN matching the endpoint address. */
    fun dial(net: Network, endpoint: String, context: SSLContext, timeout: Int): SSLSocket {
        val target = URI("https://$endpoint")
        val host = target.host.removeSurrounding("[", "]")
        // The plain socket comes from the network's own factory, so traffic is routed over that
        // network. TLS is layered on top with autoClose true.
        val socket = net.socketFactory.createSocket()
        try {
            socket.connect(InetSocketAddress(host, target.port), timeout)
            return (context.socketFactory.createSocket(socket, host, target.port, true)
                as SSLSocket).apply {
                // The connect timeout is reused as the read timeout.
                soTimeout = timeout
                // HTTPS endpoint identification checks the certificate against the host, which
                // here is an IP literal.
                sslParameters = sslParameters.apply {
                    endpointIdentificationAlgorithm = "HTTPS"
                }
                startHandshake()
                val certificates = session.peerCertificates
                val certificate = certificates.firstOrNull() as? X509Certificate
                val address = InetAddress.getByName(host)
                // A SAN of type 7 (iPAddress) must equal the endpoint address. The regex admits
                // only hex digits, colons and dots, so getByName parses a literal instead of doing
                // a lookup.
                val sameIp = certificate?.subjectAlternativeNames?.any { names ->
                    val type = names.getOrNull(0) as? Int
                    val value = names.getOrNull(1) as? String
                    type == 7 && value?.matches(Regex("[0-9A-Fa-f:.]+")) == true &&
                        InetAddress.getByName(value) == address
                } ?: false
                if (!sameIp) throw IOException("LAN certificate has no matching IP SAN")
            }
        } catch (error: Exception) {
            // On any failure the raw socket is closed and the same error propagates.
            socket.close()
            throw error
        }
    }

    /** Finds at most four bounded, schema-valid _talvivel._tcp candidates. */
    fun candidates(timeoutMs: Int, expectedId: String? = null): List<Candidate> {
        // When a specific bridge is sought and no Wi-Fi or Ethernet network exists, discovery is
        // skipped.
        if (expectedId != null && localNetworks().isEmpty()) return emptyList()
        val manager = nsd ?: return emptyList()
        // Holds up to 8 found services; offer drops any more while the queue is full.
        val found = LinkedBlockingQueue<NsdServiceInfo>(8)
        val answers = ArrayList<Candidate>()
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(service: NsdServiceInfo) {
                found.offer(service)
            }
            override fun onServiceLost(service: NsdServiceInfo) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, error: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, error: Int) = Unit
        }
        return try {
            manager.discoverServices("_talvivel._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
            // One deadline covers discovery and every resolve.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            while (answers.size < 4 && System.nanoTime() < deadline) {
                // The loop blocks for the full remaining time only until the first answer. After
                // that, poll does not wait, so only services already queued are drained. With a
                // 3000 ms timeout and a first answer at 500 ms, services found later are not
                // waited for.
                val wait = if (answers.isEmpty()) deadline - System.nanoTime() else 0L
                val info = found.poll(wait, TimeUnit.NANOSECONDS) ?: break
                // Capacity 1 is enough because each resolve reports a single outcome.
                val resolved = LinkedBlockingQueue<Pair<Boolean, NsdServiceInfo>>(1)
                manager.resolveService(
                    info,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(service: NsdServiceInfo, error: Int) {
                            resolved.offer(false to service)
                        }
                        override fun onServiceResolved(service: NsdServiceInfo) {
                            resolved.offer(true to service)
                        }
                    }
                )
                // A resolve that misses the deadline ends the whole search, returning the answers
                // gathered so far.
                val (ok, service) = resolved.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                    ?: break
                // TXT attribute "v" must be "3" and "bid" must be present. When expectedId is
                // given, "bid" must also equal it.
                if (!ok ||
                    service.attributes["v"]?.toString(Charsets.US_ASCII) != "3"
                ) continue
                val id = service.attributes["bid"]?.toString(Charsets.US_ASCII) ?: continue
                if (expectedId != null && expectedId != id) continue
                val resolvedHost = service.host ?: continue
                val address = resolvedHost.hostAddress ?: continue
                // IPv6 addresses are bracketed so the endpoint parses as host:port.
                val host = if (address.contains(':')) "[$address]" else address
                val endpoint = "$host:${service.port}"
                // The id must pass isV2Key and the endpoint must pass validLan. An endpoint
                // already listed is skipped.
                if (!isV2Key(id) || !BridgeBinding.validLan(endpoint) ||
                    answers.any { it.endpoint == endpoint }
                ) continue
                answers.add(Candidate(endpoint, id))
            }
            answers
        } catch (error: InterruptedException) {
            // The interrupt flag is restored and the interruption is reported as a cancelled turn.
            Thread.currentThread().interrupt()
            throw TurnCancelledException()
        } catch (_: IllegalArgumentException) {
            // IllegalArgumentException or SecurityException from discovery ends the search with
            // the partial list.
            answers
        } catch (_: SecurityException) {
            answers
        } finally {
            try {
                // Always attempted; failures such as stopping a discovery that never started are
                // ignored.
                manager.stopServiceDiscovery(discovery)
            } catch (_: RuntimeException) {
            }
        }
    }

    /** Reads the v2 identity over the given network, trusting only the pinned certificate. */
    fun descriptor(
        net: Network,
        endpoint: String,
        pin: ByteArray,
        expectedId: String? = null
    ): BridgeBinding {
        val url = URL("https://$endpoint/v2/identity")
        // Opening through the network binds the request to that link, with no proxy.
        val http = net.openConnection(url, java.net.Proxy.NO_PROXY)
            as HttpsURLConnection
        return inspectIdentity(http, endpoint, pin, expectedId)
    }

    companion object {
        const val DEFAULT_RELAY = "wss://relay.example/v2/client"

        /** Builds a TLS context that trusts only a leaf certificate with the given SHA-256 pin. */
        fun pinnedTls(pin: ByteArray): SSLContext {
            // The pin must be exactly the length of a SHA-256 digest.
            require(pin.size == 32)
            val verifier = object : X509TrustManager {
                override fun checkClientTrusted(
                    chain: Array<out X509Certificate>?,
                    authType: String?
                ) = throw CertificateException()

                override fun checkServerTrusted(
                    chain: Array<out X509Certificate>?,
                    authType: String?
                ) {
                    // Only the leaf is compared; the rest of the chain and any CA trust are not
                    // consulted, but the validity dates are enforced.
                    val certificate = chain?.firstOrNull() ?: throw CertificateException()
                    certificate.checkValidity()
                    val observed = MessageDigest.getInstance("SHA-256")
                        .digest(certificate.encoded)
                    // isEqual compares without exiting on the first differing byte.
                    if (!MessageDigest.isEqual(pin, observed)) {
                        throw CertificateException()
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    emptyArray()
            }
            return SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(verifier), null)
            }
        }

        /** Reads the bridge identity from an already URL-bound HttpsURLConnection. */
        fun inspectIdentity(
            http: HttpsURLConnection,
            endpoint: String,
            pin: ByteArray,
            expectedId: String?
        ): BridgeBinding {
            // Violations throw IllegalArgumentException before any connection is made.
            require(BridgeBinding.validLan(endpoint) && pin.size == 32)
            // The pinned factory must be installed before the request so the handshake uses it. A
            // pin mismatch then surfaces as BridgeOfflineException via readDescriptor.
            http.sslSocketFactory = pinnedTls(pin).socketFactory
            // A GET with a 500 ms timeout.
            val reply = readDescriptor(http, null, null, 500)
            // Missing or non-string fields are treated as an invalid invitation.
            val key = (reply.opt("bridgePublicKey") as? String)
                ?: throw InvalidInvitationException()
            val id = (reply.opt("bridgeId") as? String)
                ?: throw InvalidInvitationException()
            if (expectedId != null && id != expectedId) {
                throw InvalidInvitationException()
            }
            return try {
                // relayUrl is optional here. BridgeBinding's IllegalArgumentException is mapped to
                // InvalidInvitationException.
                BridgeBinding(
                    id,
                    key,
                    reply.opt("relayUrl") as? String,
                    endpoint
                )
            } catch (_: IllegalArgumentException) {
                throw InvalidInvitationException()
            }
        }

        /** Redeems a pairing code hash at the relay and returns the binding and its pair ticket. */
        fun redeem(
            relay: String,
            appId: String,
            bundle: String,
            codeHash: String,
            relayCredentials: RelayAppCredentials? = null
        ): Pair<BridgeBinding, String> {
            require(BridgeBinding.validRelay(relay))
            val source = URI(relay)
            val target = URL("https://${source.rawAuthority}/v2/pair-codes/redeem")
            val http = target.openConnection(java.net.Proxy.NO_PROXY)
                as HttpsURLConnection
            http.setRequestProperty("X-Talvivel-Bundle", bundle)
            // An Authorization header is sent only when the credentials yield one for this relay.
            relayCredentials?.authorizationFor(source)?.let {
                http.setRequestProperty("Authorization", it)
            }
            // POSTs {"codeHash": ...} with a 4-second timeout.
            val reply = readDescriptor(
                http,
                JSONObject().put("codeHash", codeHash),
                appId,
                4_000
            )
            // relayUrl is required here through getString, while lanEndpoint is optional. Any
            // parse or validation error becomes InvalidInvitationException.
            val binding = try {
                BridgeBinding(
                    reply.getString("bridgeId"),
                    reply.getString("bridgePublicKey"),
                    reply.getString("relayUrl"),
                    reply.opt("lanEndpoint") as? String
                )
            } catch (_: Exception) {
                throw InvalidInvitationException()
            }
            // The binding must name a relay with the same origin, as judged by sameRelayOrigin, as
            // the one queried. This guarantees relayUrl is non-null.
            if (!sameRelayOrigin(source, URI(binding.relayUrl!!))) {
                throw InvalidInvitationException()
            }
            // The ticket is checked only after the binding is accepted.
            return binding to ticket(reply)
        }

        /** Extracts the pair ticket, accepting only a v2 key. */
        fun ticket(reply: JSONObject): String =
            (reply.opt("pairTicket") as? String)?.takeIf(::isV2Key)
                ?: throw InvalidInvitationException()

        /**
         * Redirects and caching are disabled, and one timeout governs both connect and read. When
         * a body is given, the request is a fixed-length JSON POST that carries appId; otherwise
         * it is a GET.
         */
        private fun readDescriptor(
            http: HttpsURLConnection,
            body: JSONObject?,
            appId: String?,
            timeout: Int
        ): JSONObject = try {
            http.instanceFollowRedirects = false
            http.useCaches = false
            http.connectTimeout = timeout
            http.readTimeout = timeout
            if (body != null) {
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json")
                http.setRequestProperty("X-Talvivel-App", appId)
                val payload = body.toString().toByteArray()
                http.setFixedLengthStreamingMode(payload.size)
                http.outputStream.use { it.write(payload) }
            }
            // Reading the status sends the request and completes the handshake.
            when (http.responseCode) {
                HttpURLConnection.HTTP_OK -> http.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val block = ByteArray(1024)
                    while (true) {
                        val read = input.read(block)
                        if (read < 0) break
                        // Bodies over 4096 bytes are rejected before buffering. After 4000 bytes,
                        // a further 200-byte read gives 4200 and is rejected, while exactly 4096
                        // is allowed.
                        if (output.size() + read > 4096) {
                            throw InvalidInvitationException()
                        }
                        output.write(block, 0, read)
                    }
                    try {
                        // The body must decode as UTF-8 and parse as a JSON object.
                        JSONObject(output.toString("UTF-8"))
                    } catch (_: Exception) {
                        throw InvalidInvitationException()
                    }
                }
                // 404 and 410 map to a user-facing "code not found or expired" invitation error.
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_GONE ->
                    throw InvalidInvitationException(
                        "Код не найден или истёк. Обновите его на компьютере."
                    )
                // 401 and 403 map to the relay rejecting the app's credentials.
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN -> throw RelayAppUnauthorizedException()
                // 429 becomes a TalvivelException with code "rate_limited"; any other status means
                // the bridge is offline.
                429 ->
                    throw TalvivelException(
                        "Слишком много попыток. Повторите через минуту.",
                        "rate_limited"
                    )
                else -> throw BridgeOfflineException()
            }
        } catch (error: TalvivelException) {
            // Exceptions already mapped above pass through unchanged.
            throw error
        } catch (_: IOException) {
            // Other I/O failures, including timeouts and pin mismatches, are reported as the
            // bridge being offline.
            throw BridgeOfflineException()
        } finally {
            // The connection is released on every path.
            http.disconnect()
        }
    }
}
