package com.ixlerel.dev14133.app171910;

/**
 * How the audio is played; its ordinal is the PLAYER_TYPE extra of the AudioService intents.
 */
public enum PlayerType {
    STREAM
}
