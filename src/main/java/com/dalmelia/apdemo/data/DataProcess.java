package com.dalmelia.apdemo.data;

import com.dalmelia.apdemo.util.GlobalConfig;

/**
 * Builds, checks and takes apart the robot frame, and converts between bytes, ints and versions.
 * <p>
 * Frame: [0]=0xAA [1]=0x55 [2..3]=length of the whole frame (big-endian) [4]=robot type
 * [5]=cmd1 [6]=cmd2 [7..9]=0 [10]=packet index [11..len-2]=payload [len-1]=check byte, the low
 * 8 bits of the sum of all bytes before it.
 */
public class DataProcess {

	public static final byte HEAD_0 = (byte) 0xAA;
	public static final byte HEAD_1 = (byte) 0x55;
	/** Bytes before the payload. */
	public static final int HEADER_LENGTH = 11;

	/**
	 * Builds one frame. The packet index is GlobalConfig.DATA_PACKAGE_INDEX, which is then
	 * incremented, wrapping at 256. A null payload is sent as an empty one.
	 */
	public static byte[] buildProtocol(byte type, byte cmd1, byte cmd2, byte[] payload) {
		int payloadLength = payload == null ? 0 : payload.length;
		int length = HEADER_LENGTH + payloadLength + 1;
		byte[] frame = new byte[length];
		frame[0] = HEAD_0;
		frame[1] = HEAD_1;
		frame[2] = (byte) ((length >> 8) & 0xFF);
		frame[3] = (byte) (length & 0xFF);
		frame[4] = type;
		frame[5] = cmd1;
		frame[6] = cmd2;
		frame[7] = 0;
		frame[8] = 0;
		frame[9] = 0;
		synchronized (DataProcess.class) {
			frame[10] = (byte) (GlobalConfig.DATA_PACKAGE_INDEX & 0xFF);
			GlobalConfig.DATA_PACKAGE_INDEX = (GlobalConfig.DATA_PACKAGE_INDEX + 1) % 256;
		}
		if (payloadLength > 0) {
			System.arraycopy(payload, 0, frame, HEADER_LENGTH, payloadLength);
		}
		frame[length - 1] = checkSum(frame, length - 1);
		return frame;
	}

	/**
	 * Returns the frame trimmed to its declared length when the first len bytes of buf hold a
	 * whole, valid frame (header AA 55, declared length 12..len, matching check byte); else null.
	 */
	public static byte[] dataVerify(byte[] buf, int len) {
		if (buf == null) {
			return null;
		}
		if (len > buf.length) {
			len = buf.length;
		}
		if (len < GlobalConfig.PROTOCOL_MIN_LENGTH || buf[0] != HEAD_0 || buf[1] != HEAD_1) {
			return null;
		}
		int declared = declaredLength(buf);
		if (declared < GlobalConfig.PROTOCOL_MIN_LENGTH || declared > len) {
			return null;
		}
		if (checkSum(buf, declared - 1) != buf[declared - 1]) {
			return null;
		}
		byte[] frame = new byte[declared];
		System.arraycopy(buf, 0, frame, 0, declared);
		return frame;
	}

	/**
	 * The payload of a frame (bytes 11 up to the check byte). The length is the declared one when
	 * it fits in the array, else the array's. Null for null or a frame shorter than 12 bytes.
	 */
	public static byte[] getData(byte[] frame) {
		if (frame == null || frame.length < GlobalConfig.PROTOCOL_MIN_LENGTH) {
			return null;
		}
		int length = frameLength(frame);
		byte[] payload = new byte[length - HEADER_LENGTH - 1];
		System.arraycopy(frame, HEADER_LENGTH, payload, 0, payload.length);
		return payload;
	}

	/**
	 * A receive buffer cut to the frame's declared length. A buffer whose header or length is
	 * not usable is returned whole (as a copy), so the result is null only for null.
	 */
	public static byte[] getFullData(byte[] buf) {
		if (buf == null) {
			return null;
		}
		int length = buf.length;
		if (buf.length >= GlobalConfig.PROTOCOL_MIN_LENGTH && buf[0] == HEAD_0 && buf[1] == HEAD_1) {
			length = frameLength(buf);
		}
		byte[] frame = new byte[length];
		System.arraycopy(buf, 0, frame, 0, length);
		return frame;
	}

	/** Big-endian, 4 bytes. */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) ((value >> 24) & 0xFF), (byte) ((value >> 16) & 0xFF),
				(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
	}

	/** Reads 4 bytes big-endian from offset; 0 when fewer than 4 bytes are there. */
	public static int bytesToInt4(byte[] bytes, int offset) {
		if (bytes == null || offset < 0 || offset + 4 > bytes.length) {
			return 0;
		}
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	/** Same as {@link #bytesToInt4(byte[], int)}. */
	public static int byteToInt4(byte[] bytes, int offset) {
		return bytesToInt4(bytes, offset);
	}

	/**
	 * "a.b.c.d" to four bytes, one per part (each 0..255). Missing or unreadable parts are 0.
	 */
	public static byte[] versionToByte4(String version) {
		byte[] result = new byte[4];
		if (version == null) {
			return result;
		}
		String[] parts = version.trim().split("\\.");
		for (int i = 0; i < 4 && i < parts.length; i++) {
			try {
				result[i] = (byte) (Integer.parseInt(parts[i].trim()) & 0xFF);
			} catch (NumberFormatException e) {
				result[i] = 0;
			}
		}
		return result;
	}

	/** Four bytes (read unsigned) to "a.b.c.d"; "" for null or fewer than 4 bytes. */
	public static String byte4ToVersionFomart(byte[] bytes) {
		if (bytes == null || bytes.length < 4) {
			return "";
		}
		return (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "."
				+ (bytes[3] & 0xFF);
	}

	private static int declaredLength(byte[] buf) {
		return ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
	}

	/** The declared length when it is 12..buf.length, else buf.length. */
	private static int frameLength(byte[] buf) {
		int declared = declaredLength(buf);
		if (declared < GlobalConfig.PROTOCOL_MIN_LENGTH || declared > buf.length) {
			return buf.length;
		}
		return declared;
	}

	private static byte checkSum(byte[] buf, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += buf[i] & 0xFF;
		}
		return (byte) (sum & 0xFF);
	}
}
