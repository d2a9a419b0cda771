/*
 * Public entry point that turns each call into an Instruction message for a CardReaderHandler
 * running on a MessageLoopThread. Results come back later through the AudioHandler passed to the
 * constructor. startDevice must run first: it starts the thread, blocks until the handler exists
 * and sends START. Every other instance method returns silently while the thread is not alive, so
 * calls made before startDevice are dropped.
 */
package com.melritra.audioic;

import com.melritra.audioic.Messages.Instruction;

/**
 * AudioMessager是publish类为上层提供调用的方法。
 * <p>结果通过构造时传入的AudioHandler返回。
 */
public class AudioMessager
{
	private MessageLoopThread loopThread;
	private CardReaderHandler commandHandler;
	
	private boolean readerType = true;
	/**
	 * Both type fields are sent with START as {readerTypeSet, readerType}, so SetCardReaderType
	 * only takes effect if it is called before startDevice.
	 */
	private boolean readerTypeSet = false;
	/**
	 * 设置读卡器类型
	 */
	public void SetCardReaderType(boolean bValue)
	{
		readerTypeSet = true;
		readerType = bValue;
	}
	
	/**构造函数传入对应格式的参数。
	 */
	public AudioMessager(AudioHandler audioHandler)
	{
		loopThread = new MessageLoopThread(audioHandler);
		readerType = true;
		readerTypeSet = false;
	}
	
	/**
	 * 启动后台线程并发送开始指令。
	 */
	public void startDevice()
	{
		// Repeat calls while the thread is running do nothing, so START is sent only once per
		// thread.
		if (!loopThread.isAlive())
		{
			loopThread.start();
			// Blocks until the loop thread has created its handler; sending through commandHandler
			// before this point would hit null.
			commandHandler = loopThread.awaitHandler();
			sendCommandWithData(Instruction.START, new Boolean[] {readerTypeSet, readerType});
		}
	}
	
	public void executeConfig()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.CONFIG);
	}
	
	/**
	 * 停止滑卡工作和停止后台服务。
	 */
	public void stopDevice()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.STOP);
	}
	
	/**
	 * 得到当前读卡器的固件版本。
	 */
	public void getVersion()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.GET_VERSION);
	}

	/**
	 * 停电指令
	 */
	public void outageCmd()
	{
		if (!loopThread.isAlive())
			return;
		sendCommand(Instruction.OUTAGE_CMD);
	}
	
	/**
	 * 获得KSN。
	 */
	public void getKsn()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.GET_KSN);
	}
	
	/**
	 * 设定KSN和CSN，需要设定KeyKsn数据结构并在其中填入相应数值。
	 */
	public void setKsn(KeyKsn k)
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommandWithData(Instruction.SET_KEY_KSN, k);
	}

	/**
	 * 启动滑动解析服务。
	 * <p>timeout代表滑动服务的超时时限
	 */
	public void waitForSwipe(int timeout)
	{
		if (!loopThread.isAlive())
			return;
		
		// The timeout is carried in arg1, with arg2 fixed at -1.
		commandHandler.obtainMessage(Instruction.GET_CARD_DATA, timeout, -1).sendToTarget();
	}
	
	/**
	 * 初始化IC卡
	 */
	public void PowerOnIC()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.POWERON_IC);
	}
	
	/**
	 * 关闭IC卡
	 */
	public void PowerOffIC()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.POWEROFF_IC);
	}
	
	/**
	 * APDU发卡
	 */
	public void ApduCmd(byte[] data)
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommandWithData(Instruction.APDU_IC, data);
	}
	
	/**
	 * 支持卡座选择发卡
	 */
	public void SelectKaZuoCmd(byte[] kazuo)
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommandWithData(Instruction.KAZUO_SELECT, kazuo);
	}

	/**
	 * 获取按键信息
	 */
	public void KeyboardCmd(byte[] data)
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommandWithData(Instruction.KEYBOARD_CMD, data);
	}
	
	/**
	 * 读取电池电压
	 */
	public void GetBattery()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.GET_BATTERY);
	}
	
	public void TestCard()
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommand(Instruction.TEST_CARD);
	}
	
	public void SetLED(boolean b)
	{
		if (!loopThread.isAlive())
			return;
		
		sendCommandWithData(Instruction.SET_LED, b);
	}
	
	/**
	 * 控制读卡器上电与停电切换
	 */
	public void powerOn(boolean b)
	{
		if (!loopThread.isAlive())
			return;
		
		// Switching power on or off is carried by the SET_VOLUME instruction, with the boolean as
		// its payload.
		sendCommandWithData(Instruction.SET_VOLUME, b);
	}
	
	/**
	 * Both helpers need the commandHandler that startDevice sets, which is why each caller checks
	 * isAlive first.
	 */
	private void sendCommand(int cmd)
	{
		commandHandler.sendEmptyMessage(cmd);
	}
	
	private void sendCommandWithData(int cmd, Object data)
	{
		commandHandler.obtainMessage(cmd, data).sendToTarget();
	}
	
	/**
	 * 请求重置。配合{@link com.melritra.audioic.AudioMessager#SetCmdOverTime}使用。
	 */
	public static void SetResetArg()
	{
		// This method is static and tied to no instance. It calls CardReaderHandler directly on
		// the caller's thread rather than going through the message queue.
		CardReaderHandler.requestReset();
	}
	
	/**
	 * 设定发送指令到读卡器时的超时时限。
	 * <p>配合{@link com.melritra.audioic.AudioMessager#SetResetArg}使用。
	 */
	public static void SetCmdOverTime(int cmd_timeout)
	{
		CardReaderHandler.setOvertimeSeconds(cmd_timeout);
	}
	
	public void testAllCommand()
	{
		if (!loopThread.isAlive())
			return;
		
		// startTest is invoked directly on the calling thread rather than queued as an
		// Instruction.
		commandHandler.startTest();
	}
	
}
