package org.brivarel.speex.fixed;

public class VQFixedR extends FixedPoint
{
    //Returns the index of the first threshold not below the input (the last index if none)
    public static int scal_quant( int in, int[] e )
    {
        int i;
        for ( i = 0; i < e.length - 1; i++ )
        {
            if ( in > e[i] )
            {
                continue;
            }
            else
            {
                break;
            }
        }
        return i;
    }

    //Returns the index of the first threshold not below the input (the last index if none)
    public static int scal_quant32( int in, int[] e )
    {
        int i;
        for ( i = 0; i < e.length - 1; i++ )
        {
            if ( in > e[i] )
            {
                continue;
            }
            else
            {
                break;
            }
        }
        return i;
    }


    /**
     * Keeps the N entries with the smallest E[m] / 2 minus correlation, sorted ascending. Codeword
     * m starts at m * len. N must be at least 1, and the products must fit in int.
     */
    public static void vq_nbest( int[] in, int in_off, int[] codebook, int len, int entries, int[] E, int N, int[] nbest, int[] best_dist )
    {
        int j2 = 0;
        int used = 0;

        for ( int m = 0; m < entries; m++ )
        {
            int dist = 0;
            for ( int k = 0; k < len; k++, j2++ )
                dist += in[k + in_off] * codebook[j2];
            dist = ( E[m] >> 1 ) - dist;
            /* Insert while the list is not full or if this entry beats the worst one kept */
            if ( m < N || dist < best_dist[N - 1] )
            {
                int k;
                for ( k = N - 1; k >= 1 && ( k > used || dist < best_dist[k - 1] ); k-- )
                {
                    best_dist[k] = best_dist[k - 1];
                    nbest[k] = nbest[k - 1];
                }

                best_dist[k] = dist;
                nbest[k] = m;
                used++;
            }
        }
    }


    public static void vq_nbest_sign( int[] in, int in_off, int[] codebook, int len, int entries, int[] E, int N, int[] nbest, int[] best_dist )
    {
        int j2 = 0;
        int used = 0;

        for ( int m = 0; m < entries; m++ )
        {
            int dist = 0;
            for ( int k = 0; k < len; k++, j2++ )
                dist += in[k + in_off] * codebook[j2];
            int sign;
            // Choosing between the codeword and its negation leaves the correlation term as minus
            // its absolute value.
            if ( dist > 0 )
            {
                dist = -dist;
                sign = 0;
            }
            else
                sign = 1;
            dist = dist + ( E[m] >> 1 );
            /* Insert while the list is not full or if this entry beats the worst one kept */
            if ( m < N || dist < best_dist[N - 1] )
            {
                int k;
                for ( k = N - 1; k >= 1 && ( k > used || dist < best_dist[k - 1] ); k-- )
                {
                    best_dist[k] = best_dist[k - 1];
                    nbest[k] = nbest[k - 1];
                }

                best_dist[k] = dist;
                nbest[k] = m;
                used++;
                /* Negated entries are marked by an index past the codebook size */
                if ( sign != 0 )
                    nbest[k] += entries;
            }
        }
    }

}
