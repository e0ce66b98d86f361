package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;
import java.util.Date;

/**
 * One tracked position of a user: where and when.
 */
public class WaypointTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int userId;
    private double latitude;
    private double longitude;
    private Date timestamp;

    public int getUserId()
    {
        return this.userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public double getLatitude()
    {
        return this.latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return this.longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public Date getTimestamp()
    {
        return this.timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }
}
