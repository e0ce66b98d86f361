/*
 * Converts between map tile coordinates, letter quad keys and packed long tile ids. A tile id
 * keeps the zoom in bits 36 and up, and one two-bit digit per level, with level i at bits (17 - i)
 * * 2. Each digit is 2 * (X bit) + (Y bit), so a is (0,0), b is X only, c is Y only, and d is
 * both. Longitude and latitude map to tiles by equirectangular X and Web Mercator Y scaled by
 * 2^zoom, and the sub-tile helpers give the offset in 1/256 steps.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MathFunc;

public class QuadKeys {
    public static int DIGIT_A = 0;
    public static int DIGIT_B = 2;
    public static int DIGIT_C = 1;
    public static int DIGIT_D = 3;

    public static long fromQuadKey(String quadKey) {
        int length = quadKeyLength(quadKey);

        long tileId = 0;

        // Characters other than a to d are skipped but still use their level, which leaves that
        // digit 0, as for 'a'.
        for (int i = 0;i < length && i <= 18;i++) {
            long digit = 0;

            if      (quadKey.charAt(i) == 'a') digit = DIGIT_A;
            else if (quadKey.charAt(i) == 'b') digit = DIGIT_B;
            else if (quadKey.charAt(i) == 'c') digit = DIGIT_C;
            else if (quadKey.charAt(i) == 'd') digit = DIGIT_D;
            else continue;

            tileId += digit << (length - i) * 2;
        }

        // The two shifts add up to (17 - i) * 2 for each digit; e.g. length 3, i 0 gives 6 + 28 =
        // 34.
        tileId = tileId << (17 - length) * 2;
        tileId = tileId + ((long) length << 36);

        return tileId;
    }

    public static String toQuadKey(long tileId) {
        int zoom = zoomFromId(tileId);

        // Drops the unused low levels so digit i sits at (zoom - 1 - i) * 2. Example "bc": the id
        // is 2<<34 + 1<<32 + 2<<36, and shifting right by 32 gives 41; masking yields 8 (b) at
        // shift 2 and 1 (c) at shift 0.
        long hash = tileId >> (18 - zoom) * 2;

        String quadKey = "";

        for (int i = 0;i < zoom && i <= 18;i++) {
            int shift = (zoom - 1 - i) * 2;
            // The two-bit mask leaves out the zoom bits still present in hash.
            long tmp1 = (3L << shift) & hash;

            if      (tmp1 == (long) DIGIT_A << shift) quadKey += "a";
            else if (tmp1 == (long) DIGIT_B << shift) quadKey += "b";
            else if (tmp1 == (long) DIGIT_C << shift) quadKey += "c";
            else if (tmp1 == (long) DIGIT_D << shift) quadKey += "d";
        }

        return quadKey;
    }

    public static int quadKeyLength(String quadKey) {
        return quadKey.length();
    }

    public static long tileIdFromLatLon(double lon, double lat, int zoom) {
        long tileId = 0;

        for (int i = 0;i < zoom && i <= 18;i++) {
            // The lowest bit of a tile coordinate at zoom i + 1 is the level-i digit for that
            // axis.
            int tileX = lonToTileX(lon, i + 1);
            int tileY = latToTileY(lat, i + 1);

            tileId = tileId + ((tileX % 2) * ((long) 2 << ((17 - i) * 2 + 0)));
            tileId = tileId + ((tileY % 2) * ((long) 1 << ((17 - i) * 2)));
        }

        tileId = tileId + ((long) zoom << 36);

        return tileId;
    }

    public static long tileIdFromTileXY(int tileX, int tileY, int zoom) {
        long tileId = 0;

        for (int i = 0;i < zoom && i <= 18;i++) {
            int digit = 0;

            // Takes tileX bits from most significant to least. Example tileX 2, tileY 1, zoom 2:
            // level 0 gives X 1 and Y 0 (b), level 1 gives X 0 and Y 1 (c).
            digit = (tileX >> (zoom - i - 1)) % 2;
            tileId = tileId + digit * ((long) 2 << ((17 - i) * 2 + 0));

            digit = (tileY >> (zoom - i - 1)) % 2;
            tileId = tileId + digit * ((long) 1 << ((17 - i) * 2));
        }

        tileId = tileId + ((long) zoom << 36);

        return tileId;
    }

    public static String quadKeyFromLatLon(double lon, double lat, int zoom) {
        StringBuffer quadKeyBuffer = new StringBuffer();

        for (int i = 0;i < zoom && i <= 18;i++) {
            int tileX = lonToTileX(lon, i + 1);
            int tileY = latToTileY(lat, i + 1);

            int digit = (tileX % 2) * 2 + (tileY % 2);

            if      (digit == DIGIT_A) quadKeyBuffer.append("a");
            else if (digit == DIGIT_B) quadKeyBuffer.append("b");
            else if (digit == DIGIT_C) quadKeyBuffer.append("c");
            else if (digit == DIGIT_D) quadKeyBuffer.append("d");
        }

        return quadKeyBuffer.toString();
    }

    public static String quadKeyFromTileXY(int tileX, int tileY, int zoom) {
        long tileId = tileIdFromTileXY(tileX, tileY, zoom);
        return toQuadKey(tileId);
    }

    public static double lonToTileXFraction(double lon, int zoom) {
        // X fraction is (lon + 180) / 360 times the tiles per axis; e.g. lon 0 at zoom 1 gives
        // 1.0.
        return (((lon+180) / 360 * tilesPerAxis(zoom)));
    }

    public static int lonToTileX(double lon, int zoom) {
        return (int) Math.floor(lonToTileXFraction(lon, zoom));
    }

    public static double latToTileYFraction(double lat, int zoom) {
        // Web Mercator projection of the latitude
        double mlat = lat * Math.PI / 180;
        // At latitude 0, tan 0 + 1 / cos 0 is 1, whose logarithm is 0, so the result is half the
        // axis: 1.0 at zoom 1.
        return (1 - MathFunc.log(Math.tan(mlat) + 1 / Math.cos(mlat)) / Math.PI) / 2 * tilesPerAxis(zoom);
    }

    public static int latToTileY(double lat, int zoom) {
        return (int) Math.floor(latToTileYFraction(lat, zoom));
    }

    public static double tileYToLat(double tileY, int zoomLevel) {
        double n = Math.PI - ((2.0 * Math.PI * tileY) / (double)(1 << zoomLevel));
        // Inverts latToTileYFraction; the exp difference is twice sinh(n), so halving it gives
        // sinh.
        return (180.0 / Math.PI * MathFunc.atan(0.5 * (MathFunc.exp(n) - MathFunc.exp(-n))));
    }

    public static double tileXToLon(double tileX, int zoomLevel) {
      // Inverts lonToTileXFraction; e.g. tileX 1 at zoom 1 gives 0 degrees.
      return (( tileX / (double)(1 << zoomLevel)) * 360.0 - 180.0);
    }

    public static int lonSubTileByte(double lon, int zoom) {
        // Offset within the tile in 1/256 steps, rounded; e.g. lon 0 at zoom 0 has fraction 0.5
        // and gives 128. A fraction close to 1 can round up to 256.
        return (int) MathFunc.round((lonToTileXFraction(lon, zoom) - lonToTileX(lon, zoom)) * 256);
    }

    public static int latSubTileByte(double lat, int zoom) {
        return (int) MathFunc.round((latToTileYFraction(lat, zoom) - latToTileY(lat, zoom)) * 256);
    }

    public static int tileXFromId(long tileId) {
        int zoom = zoomFromId(tileId);

        long hash = tileId >> (18 - zoom) * 2;
        // The mask keeps zoom * 2 digit bits and clears the zoom field. For "bc", 41 masked with
        // 15 gives 9, binary 1001.
        hash = hash & ((1L << (zoom * 2)) - 1);

        int tileX = 0;

        for (int i = 0;i < zoom && i <= 18;i++) {
            // Reads the high bit of each pair from the last level up, so the last digit becomes
            // bit 0; 1001 gives X bits 0 then 1, so tileX 2.
            tileX += ((hash >> 1) & 1L) << i;
            hash = hash >> 2;
        }

        return tileX;
    }

    public static int tileYFromId(long tileId) {
        int zoom = zoomFromId(tileId);

        long hash = tileId >> (18 - zoom) * 2;
        hash = hash & ((1L << (zoom * 2)) - 1);

        int tileY = 0;
        for (int i = 0;i < zoom && i <= 18;i++) {
            // The low bit of each pair gives Y; 1001 yields bits 1 then 0, so tileY 1.
            tileY += (hash & 1L) << i;
            hash = hash >> 1;
            hash = hash >> 1;
        }

        return tileY;
    }

    public static int zoomFromId(long tileId) {
        return (int) (tileId >> 36);
    }

    public static int fraction256X(double lon) {
        // Uses the raw degree fraction, truncated toward zero, so negative input gives a
        // non-positive result; e.g. -1.5 gives -128.
        return (int) ((lon - (int) lon) * 256.0);
    }

    public static int fraction256Y(double lat) {
        return (int) ((lat - (int) lat) * 256.0);
    }


    public static int tilesPerAxis(int zoom) {
        return 1 << zoom;
    }

}
