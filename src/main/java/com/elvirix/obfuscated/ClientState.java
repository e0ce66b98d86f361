/*
 * Named state of the client state machine, holding the tasks that may run while a client is in it.
 * Two states are equal when their names have the same hash code, computed once in the constructor.
 * A null or empty name is rejected.
 */
package com.elvirix.obfuscated;

import java.util.Vector;

public class ClientState {
    public String name;
    public Vector<ClientStateTask> tasks;

    protected int hash;

    public ClientState(final String name) throws IllegalArgumentException {
        if (name == null)
            throw new IllegalArgumentException("State name is null, name of State must be a valid String with one or more chars");
        if (name.length() == 0)
            throw new IllegalArgumentException("State name is empty, name of State must be a valid String with one or more chars");

        this.name = name;
        this.hash = name.hashCode();
        this.tasks = new Vector<ClientStateTask>();
    }

    /**
     * Takes the list lock once per task, so additions from other threads can interleave.
     */
    public void addTasks(ClientStateTask...tasks) {

        for(ClientStateTask t : tasks) {
            synchronized(this.tasks) {
                this.tasks.add(t);
            }
        }
    }
    
    @Override
    public String toString() {

        return this.name;
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }

        if (anObject == this)
            return true;

        if (!(anObject instanceof ClientState))
            return false;

        ClientState other = (ClientState) anObject;

        // Quick String compare
        return this.hash == other.hash;
    }
}
