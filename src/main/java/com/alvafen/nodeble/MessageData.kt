/*
 * Holds one message's target and group byte arrays, verb, noun, ID and values bytes, plus
 * networkKey, sequence, source, ttl, type and streamSequence. Equality and hashing look only at
 * target, verb, noun, group, ID and values, never at the other six fields.
 */
package com.alvafen.nodeble

data class MessageData( var target: ByteArray,
                        var verb: Byte,
                        var noun: Byte,
                        var group: ByteArray,
                        var ID: Byte,
                        var values: ByteArray,
                        var networkKey: String,
                        var sequence: Long,
                        var source: Long,
                        var ttl: Int,
                        var type: Type = Type.COMMAND,
                        var streamSequence: Long = 0
) {

    /**
     * Builds a message without command content: verb, noun and ID are Byte.MIN_VALUE (-128), group
     * and values are empty, and streamSequence is 0.
     */
    constructor(target: ByteArray, networkKey: String, sequence: Long, source: Long, ttl: Int, type : MessageData.Type) : this(
        target,
        Byte.MIN_VALUE,
        Byte.MIN_VALUE,
        ByteArray(0),
        Byte.MIN_VALUE,
        ByteArray(0),
        networkKey, sequence, source, ttl, type)

    /**
     * Uses the same defaults, but with the given streamSequence.
     */
    constructor(target: ByteArray, networkKey: String, sequence: Long, source: Long, ttl: Int, type : MessageData.Type, streamSequence : Long) : this(
        target,
        Byte.MIN_VALUE,
        Byte.MIN_VALUE,
        ByteArray(0),
        Byte.MIN_VALUE,
        ByteArray(0),
        networkKey, sequence, source, ttl, type, streamSequence)

    /**
     * Arrays compare by content, so two messages with equal bytes but sequence 1 and 2 are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessageData

        if (!target.contentEquals(other.target)) return false
        if (verb != other.verb) return false
        if (noun != other.noun) return false
        if (!group.contentEquals(other.group)) return false
        if (ID != other.ID) return false
        if (!values.contentEquals(other.values)) return false

        return true
    }

    /**
     * Mirrors the six fields used by equals, so equal messages hash alike, and mutating one of the
     * arrays changes the hash.
     */
    override fun hashCode(): Int {
        var result = target.contentHashCode()
        result = 31 * result + verb
        result = 31 * result + noun
        result = 31 * result + group.contentHashCode()
        result = 31 * result + ID
        result = 31 * result + values.contentHashCode()
        return result
    }

    enum class Type {
        COMMAND,
        UNCLAIM,
        STREAM,
        FLUSH,
        STREAM_RECEIVED
    }
}
