package de.zaldevex.telco.voip.api.audio;

public interface AMRConstants {
	/**
	 * size table for the different modes
	 */
	public static final int[] amr_bytes_count = { 12, 13, 15, 17, 19, 20, 26, 31,
			5, -1, -1, -1, -1, -1, -1, 0};
	
	/**
	 * Padding bits per mode. For example, index 0 has 12 bytes holding 95 bits, which leaves 1
	 * bit.
	 */
	public static final int[] amr_unused_bits = {1,1,2,2,4,1,4,4,1,0,0,0,0,0,0,0};

	/**
	 * number of bits for the different modes
	 */
	public static final int[] amr_bits_count = { 95, 103, 118, 134, 148, 159,
			204, 244, 35, 0, 0, 0, 0, 0, 0, 0};
	
	
	public static final String AMR_HEADER = "#!AMR\n";
	
	/**
	 * This is the largest entry of amr_bytes_count and sizes the frame buffers.
	 */
	public static final int MAX_AMR_FRAME_BYTE_COUNT = 31;
}
