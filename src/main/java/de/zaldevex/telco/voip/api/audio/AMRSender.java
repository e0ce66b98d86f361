/*
 * Reads an AMR file-format stream, a text header followed by frames that each carry a one-byte
 * header, and repacks the frames into packets. Each packet holds a 4-bit CMR, one table entry per
 * frame (follow bit, FT, Q) and then the frame bits joined together. The constructor consumes the
 * header, so the stream must start there. Each getNextPacket call returns up to five frames of the
 * configured mode, or null at the end of the stream or on error; frameCount, frameModes and
 * bitWriter carry the state between calls.
 */
package de.zaldevex.telco.voip.api.audio;

import com.elvirix.obfuscated.BitWriter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AMRSender implements AMRConstants, Encoder{
	private Log log;
	private byte[] buffer;
	private int frameCount = 0;
	private BitWriter bitWriter = new BitWriter();
	private int [] frameModes;
	private String header;
	private InputStream input;
	private int amrMode;
	
	public AMRSender(InputStream input, int amrMode) throws IOException {
		log = LogFactory.getLog(AMRSender.class);
		this.buffer = new byte[MAX_AMR_FRAME_BYTE_COUNT];
		this.frameModes = new int[5];
		if (input == null){
			throw new IllegalArgumentException("AMR sender");
		}

		this.input = input;
		this.amrMode = amrMode;
		readHeader();
	}
	
	@Override
	public void setInputStream(InputStream is){
		input = is;
	}

	private void readHeader() throws IOException{
		if(readBytes(buffer, AMR_HEADER.length()) == -1){
			throw new IOException("Can't read amr header");
		}

		header = new String(buffer, 0, AMR_HEADER.length());
		if (!AMR_HEADER.equals(header)){
			throw new IOException("not AMR header: " + header);
		}
	}

	private byte[] packFrames(int f_count, int[] f_types, BitWriter bw) throws IOException{
		//merge the frames in one chunk
		BitWriter bwrapper = new BitWriter();
		bwrapper.addBits(15, 4); // CMR

		for (int f = 0; f < f_count; ++f)
		{
			// The follow bit is 1 for every entry except the last; three frames give 1, 1, 0.
			int b = (f < f_count-1) ? 1 : 0; // last frame = 0
			bwrapper.addBits(b, 1);
			bwrapper.addBits(f_types[f], 4); // FT
			bwrapper.addBits(1, 1); // Q
		}

		bwrapper.append(bw);
		byte[] chunk = bwrapper.toByteArray();
		return chunk;
	}
	

	public int readBytes(byte[] a_buf, int nbytes) throws IOException{
		int bytes = nbytes;

		for (int read_bytes = 0; bytes > 0; bytes -= read_bytes){
			read_bytes = input.read(a_buf, nbytes-bytes, bytes);

			if (read_bytes< 0)
			{
			 return -1;
			}
		}
		return nbytes;
	}

	@Override
	public byte[] getNextPacket(){
		try{
			int b = 0;

			while(true){
				b = input.read();

				if (b < 0){
					if(frameCount>0){
						byte[] chunk = packFrames(frameCount, frameModes, bitWriter);
						frameCount = 0;
						bitWriter.reset();
						return chunk;
					}
					return null;
				}

				// Masking with ~0x78 keeps every bit except the four FT bits, and the result must
				// be exactly 0x04, meaning Q is set and the other bits are zero. For example, 0x3C
				// passes and gives ft = 7.
				if ((b & ~0x78) != 0x04){ //0x04 == 00000100
					 throw new Exception("Wrong frame: "+b);
				}

				int ft = b >> 3;

				if(ft != amrMode){
					throw new Exception("Unexpected AMR mode: "+ft);
				}

				if (amr_bytes_count[ft] < 0){
					throw new Exception("Wrong frame: "+b+" FT="+ft);
				}

				if(readBytes(buffer, amr_bytes_count[ft]) == -1){
					//end of stream: the next read gives -1 and sends the frames read so far
					continue;
				}

				//set the bits count
				int bcount = amr_bits_count[ft];
				frameModes[frameCount] = ft;
				// Only the payload bits are added, not the full bytes; mode 7 reads 31 bytes but
				// adds 244 bits, which drops the 4 padding bits.
				bitWriter.addBytes(buffer, bcount);

				frameCount++;
				//send at most five frames per packet
				if (frameCount == 5){
					byte[] chunk = packFrames(frameCount, frameModes, bitWriter);
					frameCount = 0;
					bitWriter.reset();
				return chunk;
				}
			}

		} catch(Exception ex){
			log.error("AMRSender", ex);
		}
	return null;
	}
}
