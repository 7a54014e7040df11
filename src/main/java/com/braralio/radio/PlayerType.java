/*
 * Names the ways audio is played; STREAM is the only one.
 */
package com.braralio.radio;

/**
 * How the audio is played.
 */
public enum PlayerType {
    STREAM
}
