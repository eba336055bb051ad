/*
 * There is a single constant, so every switch on it sees only STREAM.
 */
package com.lanrimex.banghajimp3offline;

/** How the player gets its audio. */
public enum PlayerType {
	STREAM
}
