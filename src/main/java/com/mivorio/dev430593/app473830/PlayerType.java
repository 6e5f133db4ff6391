package com.mivorio.dev430593.app473830;

/**
 * How a remote episode is played by default: streamed, or downloaded into the cache first and
 * played from there. Stored by name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType
{
    STREAM, DOWNLOAD
}
