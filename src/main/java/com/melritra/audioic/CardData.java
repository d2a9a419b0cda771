/*
 * Carries one swiped card's fields as plain get/set pairs; nothing is checked or copied, so each
 * getter returns the very object last set.
 */
package com.melritra.audioic;

/**
 * The result of a swipe, handed to {@link com.melritra.audioic.AudioHandler#onSwipeCompleted(CardData)}.
 */
public class CardData
{
	private byte[] encryptData;
	/**
	 * Holds the first six digits of the card number, and l4pan the last four: 6222021234567890
	 * gives 622202 and 7890.
	 */
	private String fCardnumber;
	private String l4pan;
	/**
	 * Arrives padded with spaces to 26 bytes, so callers trim it.
	 */
	private String name;
	private String expiryDate;
	private String serviceCcode;
	private byte[] ksn;
	private byte[] checkSum;

	public byte[] getEncryptData()
	{
		return encryptData;
	}

	public void setEncryptData(byte[] encryptData)
	{
		this.encryptData = encryptData;
	}

	public String getfCardnumber()
	{
		return fCardnumber;
	}

	public void setfCardnumber(String fCardnumber)
	{
		this.fCardnumber = fCardnumber;
	}

	public String getL4pan()
	{
		return l4pan;
	}

	public void setL4pan(String l4pan)
	{
		this.l4pan = l4pan;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public String getServiceCcode()
	{
		return serviceCcode;
	}

	public void setServiceCcode(String serviceCcode)
	{
		this.serviceCcode = serviceCcode;
	}

	public byte[] getKsn()
	{
		return ksn;
	}

	public void setKsn(byte[] ksn)
	{
		this.ksn = ksn;
	}

	public byte[] getCheckSum()
	{
		return checkSum;
	}

	public void setCheckSum(byte[] checkSum)
	{
		this.checkSum = checkSum;
	}
}
