/*
 * Gives each location method code an accuracy number and orders methods by comparing those
 * numbers. getAccuracy is the only lookup. compareMethods calls it for both codes and returns the
 * sign of the difference, and the four isBetter/isWorse predicates only test that sign, so
 * changing a number in getAccuracy changes every comparison. The class holds no state.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTLocationMethods implements NoObfuscate
{
    public static final int LOCATION_METHOD_OFF = 0;
    public static final int LOCATION_METHOD_GPS = 1;
    public static final int LOCATION_METHOD_GALILEO = 2;
    public static final int LOCATION_METHOD_CELL_SINGLE = 3;
    public static final int LOCATION_METHOD_CELL_TRIANGULATION_DAMPENING = 4;
    public static final int LOCATION_METHOD_CELL_TRACKING = 5;
    public static final int LOCATION_METHOD_WLAN = 6;
    public static final int LOCATION_METHOD_GEOIP = 7;
    public static final int LOCATION_METHOD_CELL_TRIANGULATION_TIMINGADVANCE = 8;
    public static final int LOCATION_METHOD_HOMEZONE = 9;
    public static final int LOCATION_METHOD_MAP_POSITION = 10;
    public static final int LOCATION_METHOD_RFID = 11;
    
    
    
    /**
     * Unknown codes, such as negatives or values above 11, get Integer.MAX_VALUE, while
     * LOCATION_METHOD_OFF gets 0, the smallest number; for example LOCATION_METHOD_GEOIP (7)
     * yields 25000.
     */
    public static final int getAccuracy(int codedMethod)
    {
        // Every branch, default included, overwrites this starting value.
        int accuracy = Integer.MAX_VALUE;
        switch (codedMethod)
        {
            case LOCATION_METHOD_CELL_SINGLE:
                accuracy = 1500;
                break;
            case LOCATION_METHOD_CELL_TRIANGULATION_DAMPENING:
                accuracy = 750;
                break;
            case LOCATION_METHOD_CELL_TRACKING:
                accuracy = 1000;
                break;
            case LOCATION_METHOD_GPS:
                accuracy = 50;
                break;
            case LOCATION_METHOD_GALILEO:
                accuracy = 10;
                break;
            case LOCATION_METHOD_WLAN:
                accuracy = 150;
                break;
            case LOCATION_METHOD_GEOIP:
                accuracy = 25000;
                break;
            case LOCATION_METHOD_CELL_TRIANGULATION_TIMINGADVANCE:
                accuracy = 500;
                break;
            case LOCATION_METHOD_HOMEZONE:
                accuracy = 50000;
                break;
            case LOCATION_METHOD_MAP_POSITION:
                accuracy = 10000;
                break;
            case LOCATION_METHOD_OFF:
                accuracy = 0;
                break;
            case LOCATION_METHOD_RFID:
                accuracy = 5;
                break;           
            default:
                accuracy = Integer.MAX_VALUE;
                break;
        }
        return accuracy;
    }
    
    /**
     * Compares the raw numbers, so compareMethods(GPS, CELL_SINGLE) sees 50 against 1500 and
     * returns -1, and equal numbers return 0; comparing rather than subtracting keeps
     * Integer.MAX_VALUE from overflowing the result.
     */
    public static int compareMethods(int codedMethod1, int codedMethod2)
    {        
        int acc1 = getAccuracy(codedMethod1);
        int acc2 = getAccuracy(codedMethod2);
        
        if (acc1 > acc2)
            return (1);
        if (acc1 < acc2)
            return (-1);
        
        return 0;
    }
    
    /**
     * True only when the first code's number is larger, so isBetterMethod(CELL_SINGLE, GPS) is
     * true and isBetterMethod(GPS, CELL_SINGLE) is false.
     */
    public static boolean isBetterMethod(int codedMethod1, int codedMethod2)
    {
        return (compareMethods(codedMethod1, codedMethod2) > 0);
    }

    public static boolean isBetterOrEqualMethod(int codedMethod1, int codedMethod2)
    {
        return (compareMethods(codedMethod1, codedMethod2) >= 0);
    }


    /**
     * True when the first code's number is smaller, for example isWorseMethod(LOCATION_METHOD_OFF,
     * LOCATION_METHOD_RFID), since 0 < 5.
     */
    public static boolean isWorseMethod(int codedMethod1, int codedMethod2)
    {
        return (compareMethods(codedMethod1, codedMethod2) < 0);
    }

    public static boolean isWorseOrEqualMethod(int codedMethod1, int codedMethod2)
    {
        return (compareMethods(codedMethod1, codedMethod2) <= 0);
    }
    
}
