package com.elvirix.obfuscated;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Action {

	private String name;
	// Pointer zur ausführenden Klasse
	public VoipClient owner;
	// vorgesehener Status für die Ausführung der Aktion
	public State state;
	public Timer timer;
	// Hash Code für die Prüfung auf Gleichheit
	protected int hash;

	// Der Aktion ist eine String bezogene Bezeichnung zuzuordnen
	// übergeben wird ebenfalls die Klasse der ausführenden Action, sowie der
	// zurgehörige Timer
	public Action(String name, Timer timer, VoipClient owner, State state)
			throws IllegalArgumentException {
		// The name must be non-null and non-empty, because its hashCode is the identity used by
		// equals.
		if (name == null)
			throw new IllegalArgumentException(
					"Actions name is null, name of Action must be a valid String with one or more chars");
		if (name.length() == 0)
			throw new IllegalArgumentException(
					"Actions name is empty, name of Action must be a valid String with one or more chars");
		this.timer = timer;
		this.name = name;
		this.hash = name.hashCode();
		this.owner = owner;
		// Aktion beim zugehörigen Status registrieren
		state.addTransitions(this);
		this.state = state;
	}

	// Einfache Erzeugung eines ActionsTask
	public TimerTask createTimerTask(VoipClient owner) {
		return new ActionTask(this);
	}

	// ToString liefert den Namen der Action
	public String toString() {
		return name;
	}

	// Equals vergleicht die Hashcodes der Namen
	public boolean equals(Object other) {
		if (other == null)
			return false;
		else if (other == this)
			return true;
		else if (!(other instanceof Action))
			return false;
		else
			return hash == ((Action) other).hash;
	}

	/**
	 * buildRequest runs only in the action's own state. The action is rescheduled on its timer in
	 * either case.
	 */
	public void execute() {
		// The owner stays locked until it is in the state that the request leads to, so that an
		// answer that comes meanwhile sets its state after that one.
		synchronized (owner) {
			if (owner.isInState(state))
				// Client führt Action aus
				owner.setState(buildRequest());
			else
				System.out.println(owner.user + " started action " + name
						+ " in wrong state : " + owner.state);
		}
		// Erneute Planung der Ausführung
		owner.scheduleNext(timer);

	}
	// Funktionen die überschrieben werden müssen

	// Rückgabe des State der die ausführende Methode enthält
	public abstract State buildRequest();

	// Rückgabe der Zeitdifferenz zur Planung
	public abstract long getDelay();

}
