package de.zaldevex.telco.voip.api.audio;

import com.elvirix.obfuscated.BitReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns each received AMR payload into AMR file format: the header once, then each frame as a
 * header byte plus its data.
 */
public class AMRReceiver implements AMRConstants, Decoder {
	private static final Log log = LogFactory.getLog(AMRReceiver.class);

	private OutputStream output;

	public AMRReceiver(OutputStream output){
		if (output == null){
			throw new IllegalArgumentException("output is null");
		}
		this.output = output;
	}


	@Override
	public void start() {
		// write the AMR file header before any frames
		try{
			output.write(AMR_HEADER.getBytes());
		} catch (IOException ex) {
			log.error("amr", ex);
			// A null output makes every later processData call return at once; failed writes are
			// not retried.
			output = null;
		}
	}

	@Override
	public void stop() {
		output = null;
	}

	@Override
	public void processData(byte[] data,int size) {
		if(output==null){
			return;
		}

		BitReader bitReader = new BitReader(data,size);
		int framesCount = 0;
		// array for saving frame types temporary
		int[] frameType = new int[5];
		// At most five table entries per packet, matching AMRSender; a sixth throws.
		int[] frameQuality = new int[5];

		// iterate over all frames
		try{
			// skip the codec mode request
			bitReader.readBits(4);
			// Each table entry has 1 more-frames bit, a 4-bit frame type and 1 quality bit.
			int moreFramesBytes = 1;
			
			while (moreFramesBytes == 1) {
				if (framesCount >= frameType.length) {
					throw new IllegalArgumentException("wrong AMR data");
				}
				moreFramesBytes = bitReader.readBits(1);
				frameType[framesCount] = bitReader.readBits(4);
				frameQuality[framesCount] = bitReader.readBits(1);
				framesCount++;
			}
		} catch(EOFException ioex){
			throw new IllegalArgumentException("wrong AMR data");
		}

		// write each frame with its own header byte, as in the AMR file format

		byte[] amrFrame = new byte[MAX_AMR_FRAME_BYTE_COUNT];

		for (int i = 0; i < framesCount; i++) {
			try{
				// For example, type 7 with quality 1 gives (7<<3)|(1<<2) = 0x3C.
				output.write((frameType[i] << 3) | (frameQuality[i] << 2));

				int dataSize = amr_bits_count[frameType[i]];
				int length;
				try{
					bitReader.readBytes(amrFrame, dataSize);
					//incomplete byte, need to change if odd bits
					int additionalSize = (((dataSize) & 0x07) > 0 ? 1 : 0);
					// For example, 95 bits give 11 whole bytes plus 1 partial byte, 12 in total,
					// which equals amr_bytes_count[0].
					length = (dataSize >> 3)+additionalSize;
         		} catch(EOFException ioex){
					throw new IllegalArgumentException("wrong AMR data");
				}
				output.write(amrFrame,0,length);
				output.flush();
			} catch (IOException e){
				log.error("amr", e);
				output = null;
				break;
			}
		}

	}
}
