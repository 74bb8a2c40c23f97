/*
 * Holds the values of one purchase in private fields, each reached only through its own getter and
 * setter pair with nothing computed in between. A getter returns exactly the last value its setter
 * stored.
 */
package com.dorrevik.j2me.smspack.util;

/**
 * The pay state of one purchase: the fee SMS and the optional free SMS that SMSPackInfoReader
 * builds, and what has been sent and paid so far, as RmsUtil stores it.
 */
public class SMSPackInfoVO {
	/**
	 * Until a setter runs, each field keeps its Java default: null for the strings, 0 for the
	 * counts, price and time, and false for needConfirm, so a fresh instance reads as nothing set.
	 */
	private String feeSMSNum;
	private String feeSMSContent;
	private int feeSMSUnitPrice;
	private String feeSMSTitle;
	private int feeSMSCnt;
	private String freeSMSNum;
	private String freeSMSContent;
	private boolean needConfirm;
	/**
	 * payedMoney and sendedCnt are stored as given. Nothing here ties them to feeSMSUnitPrice or
	 * feeSMSCnt, so whoever sets them keeps the totals consistent.
	 */
	private int payedMoney;
	private int sendedCnt;
	private long lastSendFreeTime;

	public String getFeeSMSNum() {
		return feeSMSNum;
	}

	public void setFeeSMSNum(String feeSMSNum) {
		this.feeSMSNum = feeSMSNum;
	}

	public String getFeeSMSContent() {
		return feeSMSContent;
	}

	public void setFeeSMSContent(String feeSMSContent) {
		this.feeSMSContent = feeSMSContent;
	}

	public int getFeeSMSUnitPrice() {
		return feeSMSUnitPrice;
	}

	public void setFeeSMSUnitPrice(int feeSMSUnitPrice) {
		this.feeSMSUnitPrice = feeSMSUnitPrice;
	}

	public String getFeeSMSTitle() {
		return feeSMSTitle;
	}

	public void setFeeSMSTitle(String feeSMSTitle) {
		this.feeSMSTitle = feeSMSTitle;
	}

	public int getFeeSMSCnt() {
		return feeSMSCnt;
	}

	public void setFeeSMSCnt(int feeSMSCnt) {
		this.feeSMSCnt = feeSMSCnt;
	}

	public String getFreeSMSNum() {
		return freeSMSNum;
	}

	public void setFreeSMSNum(String freeSMSNum) {
		this.freeSMSNum = freeSMSNum;
	}

	public String getFreeSMSContent() {
		return freeSMSContent;
	}

	public void setFreeSMSContent(String freeSMSContent) {
		this.freeSMSContent = freeSMSContent;
	}

	public boolean isNeedConfirm() {
		return needConfirm;
	}

	public void setNeedConfirm(boolean needConfirm) {
		this.needConfirm = needConfirm;
	}

	public int getPayedMoney() {
		return payedMoney;
	}

	public void setPayedMoney(int payedMoney) {
		this.payedMoney = payedMoney;
	}

	public int getSendedCnt() {
		return sendedCnt;
	}

	public void setSendedCnt(int sendedCnt) {
		this.sendedCnt = sendedCnt;
	}

	public long getLastSendFreeTime() {
		return lastSendFreeTime;
	}

	public void setLastSendFreeTime(long lastSendFreeTime) {
		this.lastSendFreeTime = lastSendFreeTime;
	}
}
