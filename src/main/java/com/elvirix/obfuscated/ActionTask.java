package com.elvirix.obfuscated;

import java.util.TimerTask;

class ActionTask extends TimerTask {
	final Action action;

	ActionTask(Action action){
		this.action = action;
	}
	//Initiierung des Tasks, führt die Aktion aus, es ist keine Unterscheidung zwischen verschiedenen Klassen nötig
	public void run() {
		// Runs on the Timer thread, and an exception escaping here cancels that Timer.
		action.execute();
	}
}
