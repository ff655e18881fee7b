package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzwCodec {
	private LzwCodec() {}

	/**
	 * Decompresses a GIF LZW data stream: the code size byte followed by the data sub-blocks.
	 */
	public static void decompress(InputStream is, OutputStream os) throws IOException {
		int codeBits = is.read();
		// The clear code is 2^codeBits, and codes are at most 12 bits, so sizes above 11 are
		// rejected.
		if (codeBits < 0 || codeBits > 11) {
			throw new GifFormatException("Invalid LZW code size: " + codeBits);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int blockSize;
		// Sub-blocks are read until the zero-length terminator or end of stream and concatenated
		// before decoding.
		while ((blockSize = is.read()) != 0 && blockSize != -1) {
			byte[] segment = new byte[blockSize];
			is.read(segment);
			baos.write(segment);
		}

		baos.close();
		LzwBitReader reader = new LzwBitReader(new ByteArrayInputStream(baos.toByteArray()));
		decodeLzw(reader, os, codeBits);
	}

	/**
	 * Special decompression handling for GIF images
	 */
	private static void decodeLzw(LzwBitReader reader, OutputStream output, int codeBits) throws IOException {
		// Codes below CC are literals, CC clears, CC+1 ends the data, and new strings start at
		// CC+2.
		int dictionaryTopIndex = 1 << codeBits;
		int CC = dictionaryTopIndex;		// Position of the CLEAR code
		
		int codeLength = codeBits + 1;		// LZW compression code length
		
		// Verify first decoded code is a CC
		if (reader.readBits(codeLength) != CC) {
			throw new GifFormatException("First decoded code is not CC (possible header parsing error)");
		}
		
		while (true) {
			codeLength = codeBits + 1;
			byte[][] dictionary = new byte[LzwCodeTable.MAX_CODES][];
			int nextCode = CC + 2;				// Next available code for new strings
			for (int i = 0; i < CC; i++)
				dictionary[i] = new byte[] {(byte)i};
			
			// CC was read above
			int code = reader.readBits(codeLength);
			// The first code after a clear is emitted alone and adds no dictionary entry.
			output.write(code);
			byte[] lastBlock = dictionary[code];
			
			while (true) {
				byte[] block;
				
				// Code width grows as the table fills, never past 12 bits.
				if (nextCode == LzwCodeTable.CODE_LIMITS[codeLength] - 1 && codeLength != 12)
					codeLength++;
				
				try {
					code = reader.readBits(codeLength);
				} catch (EOFException e) {
					throw new GifFormatException("End of LZW datastream at " + reader.position);
				}
				
				// A clear restarts the outer loop with a fresh dictionary and code width.
				if (code == CC)
					break;
				if (code == CC + 1)
					return;		// End-of-information code means that no more data will ever be read
				
				if (code < nextCode) {  		// Defined code
					block = dictionary[code];
					
				} else if (code == nextCode) {		// Code for last used block with its first value as suffix
										// This handles recursive definitions
					block = new byte[lastBlock.length + 1];
					System.arraycopy(lastBlock, 0, block, 0, lastBlock.length);
					block[block.length - 1] = lastBlock[0];
					
				} else {  				// Invalid dictionary entry
					throw new GifFormatException("Invalid LZW code: "+ code);
				}
				
				output.write(block);
				
				// Add a new string to the dictionary unless the table is full
				if (nextCode != dictionary.length) {
					byte[] newEntry = new byte[lastBlock.length + 1];
					System.arraycopy(lastBlock, 0, newEntry, 0, lastBlock.length);
					newEntry[newEntry.length - 1] = block[0];
					dictionary[nextCode] = newEntry;
					
					nextCode++;
				}
				lastBlock = block;
			}
		}
	}

	/**
	 * Compresses data with LZW encoding and writes it as GIF data sub-blocks
	 */
	public static void compress(OutputStream os, InputStream is, int codeBits) throws IOException {
		os.write(codeBits);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		encodeLzw(is, baos, codeBits);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		
		// Segment 'baos' into blocks
		while (bais.available() > 0) {
			try {
				// Sub-blocks hold at most 255 bytes, each preceded by its length. 600 bytes become
				// blocks of 255, 255 and 90, then the 0 terminator.
				byte[] segment = new byte[Math.min(255, bais.available())];
				bais.read(segment);
				os.write(segment.length);
				os.write(segment);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		os.write(0);
	}


	/**
	 * Convert indices into a GIF stream and write the data to output stream
	 */
	private static void encodeLzw(InputStream input, OutputStream output, int codeBits)
			throws IOException {

		LzwBitWriter writer = new LzwBitWriter(output);
		int CC = 1 << codeBits;				// Position of CLEAR code
		int EOI  = CC + 1;					// Position of END OF INFORMATION code
		LzwEntry x = null;
		// -2 means no byte carried over. After a table reset, the byte that ended the previous
		// table starts the new one.
		int b = -2;
		int codeLength = codeBits + 1;  	// LZW compression code length
		
		do {
			LzwCodeTable table = new LzwCodeTable(codeBits);
			writer.writeBits(CC, codeLength);	// Clear dictionary
			
			if (b != -2)
				x = table.createEntry(b);
			
			b = input.read();
			while (b != -1) {
				LzwEntry y = table.extend(b, x);
				
				if (y != null)
					x = y;
				else {
					// Write each code and pad to minimum required length
					writer.writeBits(x.code, table.codeBits());
					// Restarts with a new table and a clear code once the table holds 0xFFE (4094)
					// entries, keeping codes within 12 bits.
					if (table.size() == 0xFFE) {
						codeLength = table.codeBits();
						break;  // Jump to the outer layer of the loop
					}
					
					x = table.createEntry(b);
				}
				b = input.read();
			}
			
			if (b == -1) {  // End of input
				// Flushes the pending string, then writes end-of-information.
				writer.writeBits(x.code, table.codeBits());
				writer.writeBits(EOI, table.codeBits());
				writer.close();
				break;
			}
		} while (true);
	}
}
