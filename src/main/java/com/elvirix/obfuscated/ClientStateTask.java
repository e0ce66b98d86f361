package com.elvirix.obfuscated;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An action bound to one ClientState; on construction it adds itself as a transition of that
 * state.
 */
public abstract class ClientStateTask {

	protected int hash;
	private String name;
	public AwesomeVoipClient context;
	public ClientState state;
	public Timer timer;

	public ClientStateTask(String name, Timer timer, AwesomeVoipClient context, ClientState state) throws IllegalArgumentException {

		if (name == null)
			throw new IllegalArgumentException("Actions name is null, name of Action must be a valid String with one or more chars");
		if (name.length() == 0)
			throw new IllegalArgumentException("Actions name is empty, name of Action must be a valid String with one or more chars");

		this.timer = timer;
		this.name = name;
		this.hash = name.hashCode();
		this.context = context;
		// Registration happens before this.state is assigned; state must be non-null or
		// construction fails.
		state.addTasks(this);
		this.state = state;

	}

	public TimerTask toTask(AwesomeVoipClient context) {
		return new ClientStateTimerTask(this);
	};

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
		if (!(obj instanceof ClientStateTask))
			return false;
		// Equality uses only the name's hash, as in State.
		return hash == ((ClientStateTask) obj).hash ? true : false;
	}

	/**
	 * Moves the client on only if it is still in the state this action belongs to. Either way the
	 * next task is scheduled, so a late firing doesn't stall the client.
	 */
	public void fire() {

		// The client stays locked until it is in the state that the action leads to, so that an
		// answer that comes meanwhile sets its state after that one.
		synchronized (context) {
			if(context.isCurrentState(state)){
				System.out.println(context.user + " started action " + name);
				context.setState(nextState());
			}else{
				System.out.println(context.user + " started action " + name + " in wrong state : "+ context.state);
			}
		}
		
		//schedule the next task after the action was fired
		context.scheduleNextTask(timer);

	}

	public abstract long nextTime();

	public abstract ClientState nextState();
}
