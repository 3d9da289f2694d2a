/*
 * Checks, by recursive descent over one shared cursor, that the whole input string is a single
 * well-formed JSON value, failing through require with IllegalArgumentException at the first
 * violation. validate parses one value from position zero and then demands that only whitespace
 * remains. Containers recurse through value with a depth counter, and strings, literals and
 * numbers are consumed by their own helpers, each advancing pos. Because pos is never reset, a
 * second validate call on the same instance starts at the end and throws.
 */
package com.talvivel.sdk

class AttachmentJson(private val input: String) {
    private var pos = 0
    
    private fun peek(): Char? = input.getOrNull(pos)
    
    private fun space() {
        while (pos < input.length && input[pos] in " \t\r\n") pos += 1
    }
    
    private fun take(c: Char): Boolean {
        if (peek() != c) return false
        pos += 1
        return true
    }
    
    fun validate() { 
        value(depth = 0)
        space()
        require(pos == input.length) 
    }
    
    private fun value(depth: Int) {
        space()
        when (peek()) {
            '{', '[' -> {
                // The top-level container has depth 0, so twelve nested containers pass and a
                // thirteenth opening bracket, at depth 12, fails.
                require(depth < 12)
                val open = input[pos]
                pos += 1
                val end = if (open == '{') '}' else ']'
                space()
                // An empty container returns here; a trailing comma such as [1,] fails because
                // value then sees the closing bracket and hands it to number.
                if (take(end)) return
                do {
                    if (open == '{') {
                        space()
                        string()
                        space()
                        require(take(':'))
                    }
                    value(depth + 1)
                    space()
                } while (take(','))
                require(take(end))
            }
            '"' -> string()
            't' -> literal("true")
            'f' -> literal("false")
            'n' -> literal("null")
            else -> number()
        }
    }
    
    private fun literal(token: String) {
        require(input.startsWith(token, pos))
        pos += token.length
    }
    
    private fun string() {
        require(take('"'))
        while (true) {
            if (take('"')) return
            require(pos < input.length)
            val c = input[pos++]
            // Raw control characters below 0x20 are rejected, while the backslash itself passes
            // this check.
            require(c.code >= 0x20)
            if (c == '\\') {
                require(pos < input.length)
                when (input[pos++]) {
                    '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit
                    'u' -> repeat(4) { 
                        require(pos < input.length && input[pos++] in "0123456789abcdefABCDEF") 
                    }
                    else -> throw IllegalArgumentException("Invalid JSON escape")
                }
            }
        }
    }
    
    private fun digits() {
        val start = pos
        while (peek() in '0'..'9') pos += 1
        require(pos > start)
    }
    
    private fun number() {
        val start = pos
        take('-')
        // A leading zero consumes only that digit, so "01" stops after 0 and then fails at the
        // trailing-input or separator check.
        if (!take('0')) digits()
        if (take('.')) digits()
        if (take('e') || take('E')) {
            if (!take('+')) take('-')
            digits()
        }
        val value = input.substring(start, pos)
        val n = value.toDoubleOrNull()
        // This catches overflow, for example 1e400 parses to Infinity and is rejected.
        require(n != null && !n.isInfinite() && !n.isNaN())
    }
}
