/*
 * Passes bytes through from one stream and copies every byte it reads into an output stream as it
 * goes. Single-byte reads refill a 512-byte buffer through the array read, so those bytes are teed
 * once, at refill time. Later array reads drain that buffer first without writing it to the output
 * again.
 */
package com.ralmelia.android.client.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {
	private InputStream			fIn;
	private OutputStream	fOut;
	private byte[]			fBuffer;
	private int				fPos;
	private int				fLen;
	private boolean			fEOF;

    public TeeInputStream(InputStream is,OutputStream os) throws FileNotFoundException {
    	fIn		=	is;
    	fOut	=	os;
    	fBuffer	=	new byte[512];
    	fPos	=	0;
    	fLen	=	0;
    	fEOF	=	false;
    }

	@Override
	public int read() throws IOException {
		int result;
		
		if ( fEOF ) {
			result	=	-1;
		} else {
			if ( fPos>=fLen ) {
				// Both are reset before the refill so the array read below finds no buffered bytes
				// and goes to fIn instead.
				fPos	=	fLen	=	0;
				fLen	=	read(fBuffer);
				
				if ( fLen < 0 ) {
					fEOF	=	true;
					return -1;
				}
			}

			result	=	fBuffer[fPos++] & 0xff;
		}

		return result;
	}

	@Override
	public int read(byte[] buffer,int byteOffset,int byteCount) throws IOException {
		// Bytes that read() has buffered, and already teed, come first.
		if ( fPos<fLen ) {
			int count	=	Math.min(fLen-fPos, byteCount);
			System.arraycopy(fBuffer, fPos, buffer, byteOffset, count);
			fPos	+=	count;
			return count;
		}
		int result	=	fIn.read(buffer, byteOffset, byteCount);
		// A result of -1 or 0 writes nothing to fOut.
		if ( result>0 ) {
			fOut.write(buffer, byteOffset, result);
		}
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read( buffer,0,buffer.length);
	}

    @Override
    public void	close() throws IOException {
    	fIn.close();
    	fOut.flush();
    	fOut.close();
    }

}
