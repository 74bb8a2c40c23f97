package com.dorrevik.j2me.smspack.views;

import com.dorrevik.j2me.smspack.util.RmsUtil;
import com.dorrevik.j2me.smspack.util.SMSPackInfoReader;
import com.dorrevik.j2me.smspack.util.SMSPackInfoVO;
import com.dorrevik.j2me.smspack.util.TextAjust;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 短信计费
 */
public class SMSPayCanvas extends Canvas implements Runnable {

	private static final int CHINA_MOBILE_TYPE = 0;
	private static final int CHINA_UNICOM_TYPE = 1;
	private static final int CHINA_TELECOM_TYPE = 2;

	/** 屏幕宽度. */
	private static int srcWidth = 240;
	/** 屏幕高度. */
	private static int srcHeight = 320;
	/** 按钮坐标数组. {{左,上,右,下},{左,上,右,下}} */
	private int[][] BUTTON_BOX = new int[4][4];

	private static final String[] platformName = { "Nokia", "Motorokr",
			"Motorola", "SonyEricsson", "Samsung", "j2me",
			"SunMicrosystems_wtk", "MX6", "MotoA668" };

	private String currPlatform = null;
	// 键盘码，左软键
	private static final int LEFT_SOFT_CODE = -6;
	private static final int RIGHT_SOFT_CODE = -7;
	private static final int LEFT_SOFT_CODE_MOTO1 = -21;
	private static final int RIGHT_SOFT_CODE_MOTO1 = -22;
	private static final int LEFT_SOFT_CODE_MOTO2 = 21;
	private static final int RIGHT_SOFT_CODE_MOTO2 = 22;

	private static final int LEFT_SOFT_CODE_PHILIPS = -202;
	private static final int RIGHT_SOFT_CODE_PHILIPS = -203;

	private SMSPackInfoVO smsPackInfo;

	private String stringItem = null;
	private MIDlet midlet = null;
	private Displayable gameDisplayable = null;

	private int topIndex = 0;
	private int bootomIndex = 0;

	private String leftCommand = "点播";
	private String rigthCommand = "返回";

	private String cpId = null;
	private String gameId = null;
	private String actionId = null;
	private String eqpId = null;

	private int fee = 0;
	private String product = null;
	private String cpMemo = null;
	private String cpTel = null;

	private String title = "订购";
	private PayedCallback payedCallback = null;

	/** 滚动箭头状态: -1无, 0上下, 1上, 2下. */
	private int text_move = -1;

	public SMSPayCanvas(MIDlet midlet, Displayable gameDisplayable,
			String cpId, String gameId, String actionId, String eqpId,
			int fee, String product, String cpMemo, String cpTel) {
		this.setFullScreenMode(true);
		try {
			this.midlet = midlet;
			this.gameDisplayable = gameDisplayable;
			this.cpId = cpId;
			this.gameId = gameId;
			if (actionId == null || actionId.length() == 0) {
				actionId = "00";
			}
			if (eqpId == null || eqpId.length() == 0) {
				eqpId = "000";
			}
			this.actionId = actionId;
			this.eqpId = eqpId;
			this.fee = fee;
			this.product = product;
			this.cpMemo = cpMemo;
			this.cpTel = cpTel;

			loadSpecKey(midlet);
			srcWidth = this.getWidth();
			srcHeight = this.getHeight();

			this.setButtonBox();

			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see javax.microedition.lcdui.Canvas#sizeChanged(int, int)
	 */
	protected void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		srcWidth = this.getWidth();
		srcHeight = this.getHeight();

		this.setButtonBox();
	}

	/**
	 * 计算按钮位置.
	 * 
	 */
	private void setButtonBox() {

		Font smallfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		int top = 0;
		int buttonHeight = smallfont.getHeight() + 4;
		int buttonWidth = TextAjust.getStringWidth("点播", smallfont) + 4;

		BUTTON_BOX[0][0] = 2;
		BUTTON_BOX[0][1] = srcHeight - buttonHeight;
		BUTTON_BOX[0][2] = buttonWidth;
		BUTTON_BOX[0][3] = srcHeight;

		BUTTON_BOX[1][0] = srcWidth - buttonWidth;
		BUTTON_BOX[1][1] = srcHeight - buttonHeight;
		BUTTON_BOX[1][2] = srcWidth;
		BUTTON_BOX[1][3] = srcHeight;

		top = buttonWidth * 2;
		BUTTON_BOX[2][0] = srcWidth / 2 - top;
		BUTTON_BOX[2][1] = srcHeight - buttonHeight;
		BUTTON_BOX[2][2] = srcWidth / 2;
		BUTTON_BOX[2][3] = srcHeight;

		BUTTON_BOX[3][0] = srcWidth / 2;
		BUTTON_BOX[3][1] = srcHeight - buttonHeight;
		BUTTON_BOX[3][2] = srcWidth / 2 + top;
		BUTTON_BOX[3][3] = srcHeight;
	}

	private void loadSpecKey(MIDlet dlet) {
		String mobileType = null;
		try {
			mobileType = dlet.getAppProperty("Platform");
			if (mobileType == null) {
				mobileType = System.getProperty("microedition.platform");
			}
		} catch (Exception e) {
		}
		if (mobileType != null) {
			mobileType = mobileType.toLowerCase();
			String temp = null;
			for (int i = 0; i < platformName.length; i++) {
				temp = platformName[i].toLowerCase();
				if (mobileType.length() >= temp.length()
						&& mobileType.startsWith(temp)) {
					break;
				}
			}
			currPlatform = temp;
		}
	}

	private void init() {
		leftCommand = "点播";
		rigthCommand = "返回";
		loadPayInfo();
	}

	/**
	 * 读取计费信息
	 */
	private void loadPayInfo() {
		smsPackInfo = RmsUtil.loadFromRecordStore(cpId, gameId, actionId,
				eqpId, fee);

		if (smsPackInfo != null && smsPackInfo.isNeedConfirm()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// 跨天，重现计费
			if (calendar.getTime().getTime() > smsPackInfo
					.getLastSendFreeTime()) {
				smsPackInfo.setLastSendFreeTime(0);
				if (smsPackInfo != null && smsPackInfo.getSendedCnt() % 2 != 0) {
					smsPackInfo.setSendedCnt(smsPackInfo.getSendedCnt() - 1);
				}
			}
		}

		try {
			if (smsPackInfo == null
					|| (smsPackInfo != null && smsPackInfo.getPayedMoney() >= fee)) {
				smsPackInfo = SMSPackInfoReader.getSMSPackInfo(cpId, gameId,
						actionId, eqpId, fee);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.leftCommand = "";// 禁用付费按钮
			this.outputInfo(e.toString());
			return;
		}
		showInfo();
	}

	private void showInfo() {
		if (smsPackInfo.getSendedCnt() == 0) {
			showPayInfo();
		} else {
			showPayInfo2(false);
		}
	}

	private void showPayInfo() {
		if (smsPackInfo == null) {
			return;
		}
		StringBuffer sb = new StringBuffer("");
		sb.append(cpMemo);
		sb.append("\n您需发送");
		if (!smsPackInfo.isNeedConfirm()
				&& smsPackInfo.getFreeSMSContent() != null
				&& smsPackInfo.getFreeSMSContent().length() != 0) {
			sb.append("1条免费短信和");
		}
		sb.append(smsPackInfo.getFeeSMSCnt()).append("条收费短信(");
		sb.append(smsPackInfo.getFeeSMSUnitPrice()).append("元/条)，合计")
				.append(fee).append("元");
		sb.append("，不含通信费。");
		sb.append("客服电话：").append(cpTel).append("\n  ");
		sb.append(smsPackInfo.getFeeSMSTitle());
		this.outputInfo(sb.toString());
	}

	private void showPayInfo2(boolean showMsg) {
		if (smsPackInfo.isNeedConfirm()) {
			if (showMsg) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			String smsNum = smsPackInfo.getFeeSMSNum();
			if (smsNum.startsWith("10658008")) {
				smsNum = "10658008";
			}
			if (smsPackInfo.getSendedCnt() % 2 == 0) {
				int feeCnt = smsPackInfo.getFeeSMSCnt() * 2;
				StringBuffer sb1 = new StringBuffer();
				sb1
						.append(
								new StringBuffer("尊敬的用户，您已经发送了")
										.append(
												(smsPackInfo.getSendedCnt()) / 2)
										.append("条收费短信，还需发送").append(
												(feeCnt - smsPackInfo
														.getSendedCnt()) / 2)
										.append("条收费短信").toString());
				sb1.append("。\n").append(smsPackInfo.getFeeSMSTitle());
				this.outputInfo(sb1.toString());

			} else {
				this.outputInfo(new StringBuffer("尊敬的用户，再次点播即同意向")
						.append(smsNum).append("发送短信以确认购买").append(product)
						.append(",此条短信为：").append(
								smsPackInfo.getFeeSMSUnitPrice()).append(
								"元，不含通信费，请在页面完成购买，返回则不扣费。客服电话:").append(
								cpTel).toString());
			}

		} else {
			int feeCnt = smsPackInfo.getFeeSMSCnt();
			if (smsPackInfo.getFreeSMSContent() != null
					&& smsPackInfo.getFreeSMSContent().length() != 0) {
				feeCnt++;
			}

			StringBuffer sb1 = new StringBuffer();
			sb1.append(
					new StringBuffer("尊敬的用户，您已经发送了").append(
							smsPackInfo.getSendedCnt()).append("条短信，还需发送")
							.append((feeCnt - smsPackInfo.getSendedCnt()))
							.append("条短信").toString());
			if (smsPackInfo.getFreeSMSContent() != null
					&& smsPackInfo.getFreeSMSContent().length() != 0) {
				sb1.append(",第一条免费短信是用于接收免费游戏信息的");
			}
			sb1.append("。\n").append(smsPackInfo.getFeeSMSTitle());
			this.outputInfo(sb1.toString());
		}
	}

	private void payWithSMS() {
		new Thread(this).start();
	}

	public void run() {
		if (smsPackInfo.getFreeSMSNum() != null
				&& smsPackInfo.getFreeSMSContent().length() != 0
				&& smsPackInfo.getFreeSMSContent() != null
				&& smsPackInfo.getFreeSMSContent().length() != 0
				&& (smsPackInfo.getLastSendFreeTime() == 0 || (smsPackInfo
						.isNeedConfirm() && (smsPackInfo.getSendedCnt() % 2 == 0)))) {
			outputInfo(new StringBuffer("正在发送第").append(
					smsPackInfo.getSendedCnt() + 1).append(
					"条短信，请稍候... ...").toString());
			boolean isSuccess = false;

			isSuccess = sendSMS(smsPackInfo.getFreeSMSNum(), smsPackInfo
					.getFreeSMSContent());

			if (isSuccess) {
				smsPackInfo.setLastSendFreeTime(System.currentTimeMillis());
				smsPackInfo.setSendedCnt(smsPackInfo.getSendedCnt() + 1);
				RmsUtil.savePayResult(smsPackInfo, cpId, gameId, actionId,
						eqpId, fee);
				showPayInfo2(true);
				this.leftCommand = "点播";
				this.rigthCommand = "返回";
			} else {
				this.leftCommand = "确定";
				this.rigthCommand = "返回";
				this.outputInfo(new StringBuffer("发送第").append(
						smsPackInfo.getSendedCnt() + 1).append(
						"条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString());
			}
			this.repaint();
			return;
		}

		if (smsPackInfo.getPayedMoney() < fee) {
			outputInfo(new StringBuffer("正在发送第").append(
					smsPackInfo.getSendedCnt() + 1).append(
					"条短信，请稍候... ...").toString());
			boolean isSuccess = sendSMS(smsPackInfo.getFeeSMSNum(),
					smsPackInfo.getFeeSMSContent());

			if (isSuccess) {
				smsPackInfo.setPayedMoney(smsPackInfo.getPayedMoney()
						+ smsPackInfo.getFeeSMSUnitPrice());
				smsPackInfo.setSendedCnt(smsPackInfo.getSendedCnt() + 1);
				RmsUtil.savePayResult(smsPackInfo, cpId, gameId, actionId,
						eqpId, fee);

				// 完成提示
				this.rigthCommand = "返回";
				if (smsPackInfo.getPayedMoney() == fee) {
					this.leftCommand = "";
					outputInfo(new StringBuffer("感谢您购买").append(product).append(
							"，费用为").append(fee).append("元,客服电话:").append(cpTel)
							.toString());
				} else {
					this.leftCommand = "点播";
					showPayInfo2(false);
				}
			} else {
				this.leftCommand = "确定";
				this.rigthCommand = "返回";
				this.outputInfo(new StringBuffer("发送第").append(
						smsPackInfo.getSendedCnt() + 1).append(
						"条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString());
			}
		}
	}

	/**
	 * 发送短信（不实际发送，直接视为成功）
	 * 
	 * @param smsNum
	 * @param scmContent
	 * @return 总是返回 true
	 */
	private boolean sendSMS(String smsNum, String scmContent) {
		return true;
	}

	/**
	 * 获得移动电话网络类型
	 * 
	 * @return CHINA_MOBILE_TYPE|CHINA_UNICOM_TYPE
	 */
	private int getPhoneNetworkType() {
		String telNum = System.getProperty("wireless.messaging.sms.smsc");

		if (telNum != null) {
			if (telNum.startsWith("138") || telNum.startsWith("+138")
					|| telNum.startsWith("+86138")) {
				return CHINA_MOBILE_TYPE;
			} else if (telNum.startsWith("+86130")
					|| telNum.startsWith("0086130") || telNum.startsWith("130")
					|| telNum.startsWith("+130")) {
				return CHINA_UNICOM_TYPE;
			}
		}
		return CHINA_MOBILE_TYPE;
	}

	private void outputInfo(String commandBox) {
		topIndex = 0;
		this.stringItem = commandBox;
		this.repaint();
	}

	private void callback() {
		if (payedCallback != null) {
			payedCallback.callback(smsPackInfo != null && smsPackInfo.getPayedMoney() >= fee);
		}
	}

	private int convertKey(int keyCode) {
		int code = keyCode;
		if ("Motorola".equals(currPlatform)) {
			switch (keyCode) {
			case LEFT_SOFT_CODE_MOTO1:
			case LEFT_SOFT_CODE_MOTO2:
				code = LEFT_SOFT_CODE;
				break;
			case RIGHT_SOFT_CODE_MOTO1:
			case RIGHT_SOFT_CODE_MOTO2:
				code = RIGHT_SOFT_CODE;
				break;
			case -6:
				code = 56; // 8键
				break;
			}
		}
		return code;
	}

	protected void keyPressed(int keyCode) {
		keyCode = convertKey(keyCode);
		switch (keyCode) {
		case RIGHT_SOFT_CODE_PHILIPS:
		case LEFT_SOFT_CODE_PHILIPS:
		case LEFT_SOFT_CODE:
		case RIGHT_SOFT_CODE:
		case RIGHT_SOFT_CODE_MOTO1:
		case RIGHT_SOFT_CODE_MOTO2:
		case LEFT_SOFT_CODE_MOTO1:
		case LEFT_SOFT_CODE_MOTO2:
		case 50:
		case 56:
			break;
		default:
			System.out.println(keyCode);
			break;
		}

		switch (keyCode) {
		case LEFT_SOFT_CODE_PHILIPS:
		case LEFT_SOFT_CODE_MOTO1:
		case LEFT_SOFT_CODE_MOTO2:
		case LEFT_SOFT_CODE:
			this.doCommandLeft();
			break;
		case RIGHT_SOFT_CODE_PHILIPS:
		case RIGHT_SOFT_CODE_MOTO1:
		case RIGHT_SOFT_CODE_MOTO2:
		case RIGHT_SOFT_CODE:
			this.doCommandRight();
			break;
		case 56:
			this.doCommandDown();
			break;
		case 50:
			this.doCommandUp();
			break;
		default:
			break;
		}

		switch (this.getGameAction(keyCode)) {
		case Canvas.UP:
			this.doCommandUp();
			break;
		case Canvas.DOWN:
			this.doCommandDown();
			break;
		default:
			break;
		}
	}

	/**
	 * 判断是否触摸到按钮.
	 * 
	 * @param x
	 * @param y
	 * @param key
	 *            0:左1:右2:上3:下
	 * @return true触摸到
	 */
	private boolean touch_button(int x, int y, int key) {
		if (x > BUTTON_BOX[key][0] && x < BUTTON_BOX[key][2]
				&& y > BUTTON_BOX[key][1] && y < BUTTON_BOX[key][3]) {
			return true;
		} else {
			return false;
		}
	}

	protected void pointerPressed(int x, int y) {
		if (touch_button(x, y, 0)) {
			this.doCommandLeft();
		} else if (touch_button(x, y, 1)) {
			this.doCommandRight();
		} else if (touch_button(x, y, 2)) {
			if (text_move == 0 || text_move == 1) {
				this.doCommandUp();
			}
		} else if (touch_button(x, y, 3)) {
			if (text_move == 0 || text_move == 2) {
				this.doCommandDown();
			}
		}
	}

	protected void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
		keyPressed(keyCode);
	}

	public void doCommandUp() {
		topIndex--;
		if (topIndex <= 0) {
			topIndex = 0;
		}
		this.repaint();
	}

	public void doCommandDown() {
		if (bootomIndex > 0) {
			topIndex++;
		}
		this.repaint();
	}

	public void doCommandLeft() {
		if ("点播".equals(leftCommand) && smsPackInfo.getFeeSMSCnt() > 0) {
			this.leftCommand = "";
			this.rigthCommand = "";
			payWithSMS();
		} else if ("确定".equals(leftCommand)) {
			this.leftCommand = "点播";
			this.rigthCommand = "返回";
			showInfo();
		}
	}

	public void doCommandRight() {
		if ("返回".equals(rigthCommand)) {
			if (smsPackInfo != null && smsPackInfo.getPayedMoney() < fee) {
				this.leftCommand = "确定";
				this.rigthCommand = "退出";
				this.outputInfo("您还未完成付费，建议您继续付费。");
			} else {
				callback();
				Display.getDisplay(midlet).setCurrent(gameDisplayable);
			}
		} else if ("退出".equals(rigthCommand)) {
			callback();
			Display.getDisplay(midlet).setCurrent(gameDisplayable);
		}
	}

	public void paint(Graphics g) {
		Font.getDefaultFont();
		Font smallfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		g.setColor(0x4380BC);
		g.fillRect(0, 0, srcWidth, srcHeight);

		int topOffset = 0;
		int topMenuHeight = 30;
		g.setColor(255, 102, 0);
		g.fillRect(0, 0, srcWidth, topMenuHeight);

		g.setColor(0xFFFFFF);
		int x = 2;
		int y = (topMenuHeight - smallfont.getHeight()) / 2;
		g.drawString(title, x, y, 0);

		g.setFont(smallfont);
		topOffset += topMenuHeight;
		topOffset += 5;
		int topBarHeight = smallfont.getHeight() + 8;
		int txtAreaWidth = srcWidth - 10;
		int textAreaY = 5;
		int txtAreaHeight = srcHeight - topBarHeight - 10;
		int[] result = TextAjust.ajustDrawString(g, stringItem, smallfont,
				txtAreaWidth, txtAreaHeight, topIndex, 5, topOffset, textAreaY);
		bootomIndex = result[1];

		g.setColor(255, 102, 0);
		g.fillRect(0, srcHeight - topBarHeight, srcWidth, topBarHeight);

		g.setColor(0xFFFFFF);
		x = 2;
		y = srcHeight - (topBarHeight + smallfont.getHeight()) / 2;
		g.drawString(leftCommand, x, y, 0);

		x = srcWidth - TextAjust.getStringWidth(rigthCommand, smallfont) - x
				- 2;
		g.drawString(rigthCommand, x, y, 0);

		y = srcHeight - topBarHeight / 2;
		text_move = -1;
		if (topIndex > 0 && bootomIndex > 0) {
			text_move = 0;
			int arrowS = 10;
			g.fillTriangle(srcWidth / 2 - arrowS - 3, y + arrowS / 2, srcWidth
					/ 2 - arrowS + 3, y + arrowS / 2, srcWidth / 2 - arrowS, y
					- arrowS / 2 - 1);

			g.fillTriangle(srcWidth / 2 + arrowS - 3, y - arrowS / 2, srcWidth
					/ 2 + arrowS + 3, y - arrowS / 2, srcWidth / 2 + arrowS, y
					+ arrowS / 2 + 1);

		} else if (topIndex > 0) {
			// 有向上箭头
			text_move = 1;
			int arrowS = 10;
			g.fillTriangle(srcWidth / 2 - arrowS - 3, y + arrowS / 2, srcWidth
					/ 2 - arrowS + 3, y + arrowS / 2, srcWidth / 2 - arrowS, y
					- arrowS / 2 - 1);

		} else if (bootomIndex > 0) {
			// 有下向箭头
			text_move = 2;
			int arrowS = 10;
			g.fillTriangle(srcWidth / 2 + arrowS - 3, y - arrowS / 2, srcWidth
					/ 2 + arrowS + 3, y - arrowS / 2, srcWidth / 2 + arrowS, y
					+ arrowS / 2 + 1);
		}
	}

	public PayedCallback getPayedCallback() {
		return payedCallback;
	}

	public void setPayedCallback(PayedCallback payedCallback) {
		this.payedCallback = payedCallback;
	}
}
