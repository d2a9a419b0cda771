package com.melritra.audioic;

public class Messages
{
	/**
	 * This class only holds constants and is not instantiated.
	 */
	private Messages()
	{
	}
	
	/** Instruction is a type of message which tells the message loop thread what work to do. */
	public class Instruction
	{
		/**
		 * These are sent to the worker's CardReaderHandler. Each Result below with the same name
		 * has the same value.
		 */
		public static final int CANCEL = 0;
		public static final int START = 1;
		public static final int STOP = 2;
		public static final int CONFIG = 3;
		public static final int GET_NAME = 4;
		public static final int GET_VERSION = 5;
		public static final int SET_VOLUME = 6;
		public static final int GET_KSN = 7;
		public static final int SET_KEY_KSN = 8;
		/**
		 * Codes 9 and 10 are not assigned. Every value stays unique within Instruction.
		 */
		public static final int SET_FREQUENCY = 0x0B;
		public static final int GET_CARD_DATA = 0x0C;
		public static final int POWERON_IC = 0x0D; // PowerOnIC
		public static final int POWEROFF_IC = 0x0E; // PowerOffIC
		public static final int APDU_IC = 0x0F; // ApduCmd
		public static final int GET_BATTERY = 0x10; // Get Battery 
		public static final int TEST_CARD = 0x11;
		public static final int SET_LED = 0x12;
		public static final int KEYBOARD_CMD = 0x13; // KeyboardCmd
		public static final int KAZUO_SELECT = 0x14; // 支持卡座选择发卡
		public static final int OUTAGE_CMD = 0x15; // 停电指令
	}
	
	/** Result is a type of message which is sent from the message loop thread when work has been completed. */
	public class Result
	{
		/**
		 * RESULT_FAILURE shares 0 with CANCEL. In AudioHandler, code 0 calls handleOvertime.
		 */
		public static final int RESULT_FAILURE = 0;
		public static final int RESULT_START = 1;
		public static final int RESULT_STOP = 2;
		/**
		 * RESULT_POWER_ON has the same value as CONFIG. AudioHandler expects a Boolean obj for
		 * code 3.
		 */
		public static final int RESULT_POWER_ON = 3;
		public static final int RESULT_GET_NAME = 4;
		public static final int RESULT_GET_VERSION = 5;
		public static final int RESULT_GET_KSN = 7;
		public static final int RESULT_SET_KEY_KSN = 8;
		public static final int RESULT_SET_FREQUENCY = 0x0B;
		public static final int RESULT_GET_CARD_DATA = 0x0C;
		public static final int RESULT_POWERON_IC = 0x0D;
		public static final int RESULT_POWEROFF_IC = 0x0E;
		public static final int RESULT_APDU_IC = 0x0F;
		public static final int RESULT_GET_BATTERY = 0x10;
		public static final int RESULT_TEST_CARD = 0x11;
		public static final int RESULT_SET_LED = 0x12;
		public static final int RESULT_KEYBOARD_CMD = 0x13;
		public static final int RESULT_KAZUO_SELECT = 0x14;
		public static final int RESULT_OUTAGE_CMD = 0x15;
		
		// For Debug
		public static final int RESULT_SEND_RETURN = 0x16;
		/**
		 * 0x16 (22) and 0x1e (30) go to AudioHandler.tdi and are dropped while it is null.
		 */
		public static final int RESULT_TEST_ALL_CMD = 0x1e;
	}
}
