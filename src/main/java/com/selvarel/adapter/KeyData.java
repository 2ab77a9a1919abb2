package com.selvarel.adapter;

import app.crypto.CardException;
import app.util.ApiFacade;
import app.util.ArrayUtil;

/**
 * The key bytes of a BcCipherKey. Memory type 0 keeps them persistent; 1 and 2 keep them in
 * transient memory that the runtime clears on reset or on deselect (ApiFacade.wipe).
 */
public final class KeyData {
	public boolean initialized;
	private final byte memoryType;
	private byte[] data;

	public KeyData(byte memoryType) {
		this.memoryType = memoryType;
	}

	public void setKey(byte[] buffer, short offset, short length) {
		data = memoryType == 0 ? new byte[length] : ApiFacade.newBytes(length, memoryType);
		ArrayUtil.copy(buffer, offset, data, (short) 0, length);
		initialized = true;
	}

	// Copies the key into buffer at offset and returns its length in bytes.
	public short getKey(byte[] buffer, short offset) throws CardException {
		if (!initialized)
			throw new CardException((short) 2);
		ArrayUtil.copy(data, (short) 0, buffer, offset, (short) data.length);
		return (short) data.length;
	}

	public byte[] keyBytes() {
		return data.clone();
	}
}
