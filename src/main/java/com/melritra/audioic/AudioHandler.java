/*
 * Receives result messages from the reader's worker thread and maps each Result code in msg.what
 * to the matching abstract callback, unpacking the payload from arg1 or obj. Callbacks run on the
 * thread whose Looper this Handler is bound to, so a subclass created on the UI thread may touch
 * views inside them. The POWER_ON result also stores a flag that GetConfigArg returns. The two
 * debug results go to the static TestDataInt listener instead of the subclass.
 */
package com.melritra.audioic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melritra.audioic.Messages.Result;

/**
 * AudioHandler是所有基于Messages类方式使用SDK的抽象类。
 * <p>使用相应函数涉及到需要拥有GUI操作的请确保所有的处理方式在相应重载的函数中完成。
 */
public abstract class AudioHandler extends Handler
{
	/**
	 * Set from the RESULT_POWER_ON payload just before onPowerOn runs, so GetConfigArg returns the
	 * new value inside that callback.
	 */
	private boolean configEnabled = false;
	
	/**
	 * Get当前Config中输入的参数。通常是在onPowerOn中调用。
	 */
	protected boolean GetConfigArg()
	{
		return configEnabled;
	}
	
	/**
	 * 在成功开启读卡器之后调用。
	 */
	protected abstract void onStartSuccess();
	/**
	 * 在开启读卡器失败之后调用。
	 */
	protected abstract void onStartFailure();
	/**
	 * 在读卡器进行上电后调用。
	 */
	protected abstract void onPowerOn();
	/**
	 * 由子类提供的Context。
	 */
	public abstract Context getMyContext();
	/**
	 * 在当读卡器读取数据超时后进行调用。
	 */
	protected abstract void handleOvertime();
	/**
	 * 在当读卡器暂停工作后进行调用。
	 */
	protected abstract void handleStopResult();
	/**
	 * 获取读卡器版本的结果回调。
	 */
	protected abstract void handleGetVersionResult(String version);
	/**
	 * 在读卡器获取KSN动作时，会结果会进行调用。
	 */
	protected abstract void handleGetKsnResult(byte[] ksn);
	
	/**
	 * 当csn或者ksn配置之后调用。
	 */
	protected abstract void handleSetKSN(int ksnlen);
	/**
	 * 当读卡器识别到磁卡时会结果会进行调用。
	 * <p>结果包装在{@link com.melritra.audioic.CardData}中返回。
	 */
	protected abstract void onSwipeCompleted(CardData card);
	/**
	 * 当读卡器没有识别到磁卡时调用。
	 * <p>ErrorCode为错误代码
	 */
	protected abstract void onSwipeError(int ErrorCode);
		
	/**
	 * IC卡上电的结果回调。
	 */
	protected abstract void handlePowerOnICResult(byte[] atr);
	/**
	 * 关闭IC卡的结果回调。
	 */
	protected abstract void handlePowerOffICResult(int result);
	/**
	 * 读取电池电压的结果回调。
	 */
	protected abstract void handleGetBatteryResult(byte[] data);
	/**
	 * APDU发卡的结果回调。
	 * @param data 
	 * <ul>
	 * <li>data - 卡交互信息
	 * </ul>
	 */
	protected abstract void handleApduCmdResult(byte[] data);
	/**
	 * 获取按键信息的结果回调。
	 * @param data 
	 * <ul>
	 * <li>data - 按键结果
	 * </ul>
	 */
	protected abstract void handleKeyboardCmdResult(byte[] data);
	/**
	 * {@link com.melritra.audioic.AudioMessager#TestCard()}的结果回调。
	 */
	protected abstract void handleTestCardResult(byte[] data);
	/**
	 * {@link com.melritra.audioic.AudioMessager#SetLED(boolean)}的结果回调。
	 */
	protected abstract void handleSetLEDResult(int data);
	/**
	 * {@link com.melritra.audioic.AudioMessager#SelectKaZuoCmd(byte[])}的结果回调。
	 */
	protected abstract void handleSelectKaZuoCmdResult(byte[] selectAtr);

	public interface TestDataInt
	{
		void handleSendReturnCmdResult(byte[] data_string);
		void handleTestingAllCmdResult(String data_string);
	}
	
	/**
	 * Shared by every AudioHandler instance. While it is null, RESULT_SEND_RETURN and
	 * RESULT_TEST_ALL_CMD messages are dropped.
	 */
	public static TestDataInt tdi = null;	

	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case Result.RESULT_FAILURE:
			handleOvertime();
			break;
		case Result.RESULT_START:
			// An arg1 of 0 means the reader started; any other value is treated as a failure.
			if (msg.arg1 == 0)
				onStartSuccess();
			else
				onStartFailure();
			break;
		case Result.RESULT_STOP:
			handleStopResult();
			break;
		case Result.RESULT_POWER_ON:
			// obj must hold a Boolean here, because unboxing a null would throw.
			configEnabled = (Boolean)(msg.obj);
			onPowerOn();
			break;
		case Result.RESULT_GET_VERSION:
			// The version bytes are turned into text with the platform default charset.
			handleGetVersionResult(new String((byte[])msg.obj));
			break;
		case Result.RESULT_GET_KSN:
			handleGetKsnResult((byte[])msg.obj);
			break;
		case Result.RESULT_SET_KEY_KSN:
			handleSetKSN(msg.arg1);
			break;
		case Result.RESULT_GET_CARD_DATA:
			// A null obj signals a failed swipe, and arg1 then carries the error code.
			if (msg.obj != null)
				onSwipeCompleted((CardData)msg.obj);
			else
				onSwipeError(msg.arg1);
			break;
		case Result.RESULT_POWERON_IC:
			handlePowerOnICResult((byte[])msg.obj);
			break;
		case Result.RESULT_POWEROFF_IC:
			handlePowerOffICResult(msg.arg1);
			break;
		case Result.RESULT_APDU_IC:
			handleApduCmdResult((byte[])msg.obj);
			break;
		case Result.RESULT_GET_BATTERY:
			handleGetBatteryResult((byte[])msg.obj);
			break;
		case Result.RESULT_TEST_CARD:
			handleTestCardResult((byte[])msg.obj);
			break;
		case Result.RESULT_SET_LED:
			handleSetLEDResult(msg.arg1);
			break;
		case Result.RESULT_KEYBOARD_CMD:
			handleKeyboardCmdResult((byte[])msg.obj);
			break;
		case Result.RESULT_KAZUO_SELECT:
			handleSelectKaZuoCmdResult((byte[])msg.obj);
			break;
		case Result.RESULT_SEND_RETURN:
			if(tdi != null){
				tdi.handleSendReturnCmdResult((byte[])msg.obj);
			}
			break;
		case Result.RESULT_TEST_ALL_CMD:
			if(tdi != null){
				tdi.handleTestingAllCmdResult((String)msg.obj);
			}
			break;
		}
	// Codes without a case above, such as RESULT_GET_NAME or RESULT_OUTAGE_CMD, reach only this
	// call.
	super.handleMessage(msg);
	}

}
