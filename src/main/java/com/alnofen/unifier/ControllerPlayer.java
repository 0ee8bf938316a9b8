/*
 * Keeps a player's number and the stick directions AlnoFenService has reported as held, which it
 * changes to detect press and release edges.
 */
package com.alnofen.unifier;

import com.alnofen.gcs.api.ControllerEvent.CommonCodes;

import java.util.EnumSet;

/**
 * One player's controller, kept by AlnoFenService while bound.
 */
public class ControllerPlayer {

	private final int playerNumber;

	/** The analog-as-D-pad directions now held. */
	final EnumSet<CommonCodes> heldDirections = EnumSet.noneOf(CommonCodes.class);

	ControllerPlayer(int playerNumber) {
		this.playerNumber = playerNumber;
	}

	public int getPlayerNumber() {
		return playerNumber;
	}
}
