package com.melritra.audioic;

/**
 * The keys and KSN that {@link com.melritra.audioic.AudioMessager#setKsn(KeyKsn)} writes to the
 * reader: a 16-byte old key, a 16-byte new key and a 10-byte KSN.
 */
public class KeyKsn
{
	private byte[] oldKey;
	private byte[] newKey;
	private byte[] kns;

	public byte[] getOldKey()
	{
		return oldKey;
	}

	public void setOldKey(byte[] oldKey)
	{
		this.oldKey = oldKey;
	}

	public byte[] getNewKey()
	{
		return newKey;
	}

	public void setNewKey(byte[] newKey)
	{
		this.newKey = newKey;
	}

	public byte[] getKns()
	{
		return kns;
	}

	public void setKns(byte[] kns)
	{
		this.kns = kns;
	}
}
