/*
 * A single constant, STREAM.
 */
package com.mivorio.dev540217.app705188;

/**
 * How the screens' tracks are played.
 */
public enum PlayerType {
	STREAM
}
