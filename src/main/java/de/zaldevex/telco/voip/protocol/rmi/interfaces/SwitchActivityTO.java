/*
 * Serializable record with public fields holding a user id and a timestamp.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.Serializable;

public class SwitchActivityTO implements NoObfuscate, Serializable
{
    private static final long serialVersionUID = 1L;
    public int userId;
    public long timestamp;
}
