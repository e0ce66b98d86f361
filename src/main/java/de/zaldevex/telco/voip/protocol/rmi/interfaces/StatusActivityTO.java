/*
 * Serializable record with public fields tying a user id to a status id at a timestamp.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.Serializable;

public class StatusActivityTO implements NoObfuscate, Serializable
{
    private static final long serialVersionUID = 1L;
    public int statusId;
    public long timestamp;
    public int userId;
}
