/*
 * Keeps a catalog of named functions that callers register and that one channel at a time then
 * uses. Registration validates names, descriptions and parameters into JSON definitions, and it is
 * only allowed before a channel binds. Once bound, invoke, steer, cancel and diagnostics pass
 * through to that channel, and resolve screens each incoming call. Call statuses fan out to
 * subscribers on an executor, and every listener or onError exception is swallowed.
 */
package com.talvivel.sdk

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matches 1 to 48 characters that start with a lowercase letter, e.g. "get_weather" but not "Get"
 * or "9a".
 */
private val functionName = Regex("[a-z][a-z0-9_]{0,47}")

/**
 * "constructor" fits the pattern but is refused.
 */
internal fun validLiveField(s: String): Boolean = s.matches(functionName) && s != "constructor"

/**
 * Returns its input unchanged so it can be used inline inside put calls.
 */
internal fun checkedLiveText(s: String, limit: Int): String {
    require(s.isNotBlank())
    checkText(s, limit)
    return s
}

internal fun immutableArguments(arguments: Map<String, String>): Map<String, String> {
    require(arguments.size <= 16)
    // The copy keeps the caller's order and is unaffected by later changes to the caller's map.
    val copy = LinkedHashMap(arguments)
    copy.forEach {
        require(validLiveField(it.key))
        checkText(it.value, 4096)
    }
    // Caps the whole encoded object at 24576 UTF-8 bytes, separately from the per-value check.
    require(JSONObject(copy).toString().toByteArray(Charsets.UTF_8).size <= 24 * 1024)
    return Collections.unmodifiableMap(copy)
}

public class LiveFunctions @JvmOverloads public constructor(
    public val maxConcurrentCalls: Int = 1,
    private val onError: (Exception) -> Unit = {},
) {
    init { require(maxConcurrentCalls in 1..8) }

    // fields holds exactly the parameter names that call arguments must match; enabled changes
    // under this object's lock.
    internal class Entry(
        val definition: JSONObject,
        val fields: Set<String>,
        var enabled: Boolean,
        val oncePerTurn: Boolean,
        val handler: LiveFunctionHandler,
    )
    // Insertion order keeps the catalog in registration order.
    private val entries = LinkedHashMap<String, Entry>()
    // Volatile because channel(), activeCalls and cancel read it without the lock.
    @Volatile private var bound: LiveFunctionChannel? = null
    private val listeners = CopyOnWriteArrayList<Subscription>()

    private inner class Subscription(val listener: LiveCallListener) : AutoCloseable {
        @Volatile var open = true
        // Clearing open makes a publish that is already iterating skip this listener.
        override fun close() { open = false; listeners.remove(this) }
    }

    @Synchronized
    @JvmOverloads
    public fun register(
        name: String,
        description: String,
        parameters: Map<String, String> = emptyMap(),
        enabled: Boolean = true,
        oncePerTurn: Boolean = false,
        handler: LiveFunctionHandler,
    ) {
        // Once a channel is bound, the set of functions is frozen.
        check(bound == null) { "Register functions before starting Live" }
        // Allows at most 32 functions, each with a unique name.
        require(entries.size < 32 && validLiveField(name) && !entries.containsKey(name))
        require(parameters.size <= 16)
        val fields = JSONObject()
        parameters.forEach { (field, doc) -> require(validLiveField(field)); fields.put(field, checkedLiveText(doc, 512)) }
        val definition = JSONObject()
            .put("name", name)
            .put("description", checkedLiveText(description, 1024))
            .put("parameters", fields)
        // The keys are copied so that matching ignores later changes to the caller's map.
        entries[name] = Entry(definition, parameters.keys.toSet(), enabled, oncePerTurn, handler)
    }

    @Synchronized
    public fun disable(name: String) { entries.getValue(name).enabled = false }

    @Synchronized
    public fun enable(name: String) { entries.getValue(name).enabled = true }

    @Synchronized
    public fun isEnabled(name: String): Boolean = entries.getValue(name).enabled

    public fun observeCalls(listener: LiveCallListener): AutoCloseable = Subscription(listener).also { listeners.add(it) }
    public val activeCalls: List<LiveCallStatus> get() = bound?.activeCalls ?: emptyList()
    public fun cancel(id: String): Boolean = bound?.cancel(id) ?: false

    @Throws(TalvivelException::class)
    public fun steer(id: String, text: String) { channel().steer(id, text) }

    @JvmOverloads
    @Throws(TalvivelException::class)
    public fun invoke(name: String, arguments: Map<String, String> = emptyMap(), onResult: LiveResultListener? = null): String {
        // An inactive session fails before any argument validation.
        val channel = channel()
        val inputs = immutableArguments(arguments)
        // The arguments must name exactly the registered parameters of the function.
        val matches = synchronized(this) { entries[name]?.fields == inputs.keys }
        require(matches) { "Unknown Live function or invalid arguments" }
        return channel.invoke(name, inputs, onResult)
    }

    @Throws(TalvivelException::class)
    private fun channel(): LiveFunctionChannel =
        bound ?: throw TalvivelException("Нет активного голосового разговора.", "live_inactive")

    @Throws(TalvivelException::class)
    public fun diagnostics(): LiveFunctionDiagnostics = channel().diagnostics()

    @Synchronized
    internal fun catalog(): JSONArray {
        require(entries.isNotEmpty())
        val data = JSONArray(entries.values.map { it.definition }).toString()
        require(data.toByteArray(Charsets.UTF_8).size <= 32 * 1024)
        return JSONArray(data)
    }

    @Synchronized
    internal fun bind(channel: LiveFunctionChannel) {
        // Only one channel may hold the catalog at a time.
        check(bound == null) { "This function catalog is already in use" }
        bound = channel
    }

    @Synchronized
    internal fun release(channel: LiveFunctionChannel) { if (bound === channel) bound = null }
    internal fun fail(error: Exception) {
        // Any exception thrown by onError is dropped, so error reporting never throws into the
        // caller.
        try {
            onError(error)
        } catch (_: Exception) {
        }
    }

    internal fun publish(executor: Executor, status: LiveCallStatus) {
        if (listeners.isEmpty()) return
        // The CopyOnWriteArrayList iterator fixes the listener set now, so listeners added later
        // miss this status.
        val snapshot = listeners.iterator()
        executor.execute { snapshot.forEach { if (it.open) try { it.listener.onCall(status) } catch (error: Exception) { fail(error) } } }
    }

    @Synchronized
    internal fun resolve(owner: LiveFunctionChannel, call: LiveFunctionCall): Entry? =
        entries[call.name]?.takeIf { bound === owner && it.enabled && it.fields == call.arguments.keys }
}
