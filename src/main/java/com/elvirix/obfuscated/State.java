package com.elvirix.obfuscated;

import java.util.Vector;

/**
 * A named node of the client state machine; transitions holds the actions that may be scheduled
 * while a client is in this state.
 */
public class State {

	public String name;
	public Vector<Action> transitions;
	protected int hash;

	public State(String name) throws IllegalArgumentException {

		if (name == null)
			throw new IllegalArgumentException(
					"State name is null, name of State must be a valid String with one or more chars");
		if (name.length() == 0)
			throw new IllegalArgumentException(
					"State name is empty, name of State must be a valid String with one or more chars");
		this.name = name;
		this.hash = name.hashCode();
		transitions = new Vector<Action>();
	}

	public void addTransitions(Action... acts) {

		for (final Action action : acts) {
			synchronized (transitions) {
				transitions.add(action);
			}

		}
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof State))
			return false;
		// Equality rests only on the hash of the name, so two states with equal names compare
		// equal.
		return hash == ((State) obj).hash ? true : false;
	}
}
