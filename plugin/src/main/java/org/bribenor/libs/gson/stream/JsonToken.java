package org.bribenor.libs.gson.stream;

/**
 * Represents a single token type encountered while reading a JSON stream.
 */
public enum JsonToken {
    /** Begin-array token. */
    BEGIN_ARRAY,
    /** End-array token. */
    END_ARRAY,
    /** Begin-object token. */
    BEGIN_OBJECT,
    /** End-object token. */
    END_OBJECT,
    /** Name token inside an object. */
    NAME,
    /** String value token. */
    STRING,
    /** Numeric value token. */
    NUMBER,
    /** Boolean value token. */
    BOOLEAN,
    /** Null value token. */
    NULL,
    /** End of document marker. */
    END_DOCUMENT
}
