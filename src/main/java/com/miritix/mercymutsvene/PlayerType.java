/*
 * Has one constant only, so STREAM is the sole valid ordinal.
 */
package com.miritix.mercymutsvene;

/**
 * How AudioService plays a track. The PLAYER_TYPE extra carries the ordinal, so 0 is STREAM.
 */
public enum PlayerType {
	STREAM
}
