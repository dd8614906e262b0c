/*
 * Holds realtime and catch-up messages until installSnapshot runs, then returns the snapshot
 * followed by the held messages, dropping duplicates and other-session messages. After that, each
 * call passes through only messages that are new and in the session. A message counts as seen by
 * its positive server id, or else by a key built from sender, text and time.
 */
package com.syrania.youxiaojiang.shop.data.ws

/**
 * Merges realtime frames captured before authoritative HTTP catch-up with the snapshot itself,
 * while keeping duplicate replays idempotent after the reconciler becomes live.
 */
internal class ChatTimelineReconciler {
    private var activeSessionId = 0L
    private var live = false
    private val bufferedRealtime = mutableListOf<ChatWs.Message>()
    /**
     * Neither seen set is ever cleared, even when installSnapshot switches to another session.
     */
    private val seenServerIds = mutableSetOf<Long>()
    private val seenFallbackKeys = mutableSetOf<String>()

    @Synchronized
    fun onRealtime(message: ChatWs.Message): List<ChatWs.Message> {
        if (!live) {
            bufferedRealtime.add(message)
            return emptyList()
        }
        return if (acceptsSession(message) && markIfNew(message)) listOf(message) else emptyList()
    }

    @Synchronized
    fun installSnapshot(snapshot: List<ChatWs.Message>, sessionId: Long): List<ChatWs.Message> {
        // A zero or negative id is stored as 0, which turns off session filtering in
        // acceptsSession.
        activeSessionId = sessionId.takeIf { it > 0L } ?: 0L
        val merged = mutableListOf<ChatWs.Message>()
        snapshot.forEach { message ->
            if (acceptsSession(message) && markIfNew(message)) merged.add(message)
        }
        // The snapshot is merged first, so when a held message duplicates a snapshot message, the
        // snapshot's copy is kept and the held one is dropped.
        bufferedRealtime.forEach { message ->
            if (acceptsSession(message) && markIfNew(message)) merged.add(message)
        }
        bufferedRealtime.clear()
        live = true
        return merged
    }

    @Synchronized
    fun mergeCatchUp(snapshot: List<ChatWs.Message>): List<ChatWs.Message> {
        // Keep these frames until the snapshot is installed.
        if (!live) {
            bufferedRealtime.addAll(snapshot)
            return emptyList()
        }
        return snapshot.mapNotNull { message ->
            if (acceptsSession(message) && markIfNew(message)) message else null
        }
    }

    /**
     * A message passes when either id is not positive; with active session 5, a message from
     * session 0 passes and one from session 7 is rejected.
     */
    private fun acceptsSession(message: ChatWs.Message): Boolean =
        activeSessionId <= 0L || message.sessionId <= 0L || message.sessionId == activeSessionId

    /**
     * Set.add returns false for an element already present, so the check and the marking happen in
     * one step.
     */
    private fun markIfNew(message: ChatWs.Message): Boolean =
        if (message.serverId > 0L) {
            seenServerIds.add(message.serverId)
        } else {
            val fallback = "${message.from}\u0000${message.text}\u0000${message.time}"
            seenFallbackKeys.add(fallback)
        }
}
