/*
 * A single-value enum; STREAM is the only player type.
 */
package com.miritix.rebeccamalope;

/**
 * How the screens ask AudioService to play.
 */
public enum PlayerType {
    STREAM
}
