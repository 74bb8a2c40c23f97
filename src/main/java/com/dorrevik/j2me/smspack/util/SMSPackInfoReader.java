/*
 * Works out which premium and free SMS a game should send to charge a given amount, reading
 * key:value lines from the resource /dcn.bin. getSMSPackInfo validates the ids and amount.
 * getFeeSMSInfo then picks a billing mode: a price-matched event code from the Code3 list, or the
 * Code2 or Code1 command, with part of the choice made by clock time and a shared Random. The
 * chosen decodeCode method returns a String array of destination, content, unit price, title and
 * mode flag, which getSMSPackInfo copies into an SMSPackInfoVO together with any free SMS from
 * getFreeSMSInfo. Encoded values pass through decodeInfo, lists are separated by ';' and indexed
 * in parallel, and entries use '|' between a prefix and a suffix or price.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class SMSPackInfoReader {
	
	//主代码
	private static final String DJ_SMS_CODE1="DJSMSCode1";
	//主代码的目的号码
	private static final String DJ_SMS_DEST1="DJSMSDest1";
	/**
	 * Its value becomes the title, element 3 of the decodeCode1 result.
	 */
	private static final String DJ_SMS_DESC1="DJSMSDesc1";
	
	//扣费代码2，可选
	private static final String DJ_SMS_CODE2="DJSMSCode2";
	private static final String DJ_SMS_DEST2="DJSMSDest2";
	private static final String DJ_SMS_DESC2="DJSMSDesc2";
	
	//免费代码
	private static final String DJ_SMS_FREE_CODE="DJFreeCode";
	private static final String DJ_SMS_FREE_DEST="DJFreeDest";
	
	//分别用于控制代码1、代码2的短代微博参数
	private static final String DJ_SMS_SHORT_CODE1="DJSMSShortCode1";
	private static final String DJ_SMS_SHORT_CODE2="DJSMSShortCode2";
	
	//短代微博模式：
	private static final String DJ_SMS_DESC3="DJSMSDesc3";
	private static final String DJ_SMS_CODE3="DJSMSCode3";
	private static final String DJ_SMS_DEST3="DJSMSDest3";
	private static final String DJ_SMS_SHORT_CODE3="DJSMSShortCode3";
	private static final String DJ_SMS_CHAN3="DJSMSChan3";
	private static final String DJ_SMS_FREE3="DJSMSFree3";
	
	//62^5-1，即5位62进制数能表示的最大值
	private static final int MAX_CODE_INTEGER=916132831;
	//随机选择代码使用的随机器
	private static final Random rand=new Random();
	
	/**
	 * Throws IllegalArgumentException for invalid input or an unusable dcn.bin. The fee count is
	 * money divided by the unit price: money 10 at unit price 2 gives 5 messages. verifyParams
	 * guarantees money is even, and decodeCode1 and decodeCode2 return unit prices 1 and 2.
	 */
	public static SMSPackInfoVO getSMSPackInfo(String cpId, String gameId, String actionId, String channelId, int money )
	{
		verifyParams(cpId, gameId, actionId, channelId, money);
		
		SMSPackInfoVO result=new SMSPackInfoVO();
		if(channelId==null) channelId="000";
		if(actionId==null) actionId="00";
		
		String[] t=getFeeSMSInfo(cpId, gameId, actionId, channelId,money);
		result.setFeeSMSNum(t[0]);
		result.setFeeSMSContent(t[1]);
		int multiplier=Integer.parseInt(t[2]);
		result.setFeeSMSUnitPrice(multiplier);
		result.setFeeSMSTitle(t[3]);
		result.setFeeSMSCnt(money/multiplier);
		
		//是否需要给随机免费代码?
		if("1".equals(t[4]))
		{
			// Mode "1" comes from a destination marked with a leading X in decodeCode1 or
			// decodeCode2, and it adds a separately chosen free SMS.
			t=getFreeSMSInfo(cpId, gameId, actionId, channelId, money);
			result.setFreeSMSNum(t[0]);
			result.setFreeSMSContent(t[1]);
		}
		else if("2".equals(t[4]))//短代微博模式，不再使用免费代码号码发送了。
		{
			// A mode "2" array carries the free number in element 5; the fee content is reused,
			// and the user must confirm.
			result.setFreeSMSNum(t[5]);
			result.setFreeSMSContent(result.getFeeSMSContent());
			result.setNeedConfirm(true);
		}
		return result;
	}
	
	//最终结果：0-地址；1-指令；2-单位价格；3-标题；4-是否发送免费指令
	private static String[] getFeeSMSInfo(String cpId, String gameId, String actionId, String channelId, int money)
	{
		String info;
		try {
			// The whole resource is read again on every call, and each getFieldValue lookup
			// rescans it.
			info = readBinRaw();
			
			//分别保存UMP记费时，可用的单价和对应的EVENT代码
			Vector vEvent=null;
			int ump=0;
			int umpEventIndex=0;
			
			//如果有“短代微博”列表
			String sCode3=getFieldValue(info, DJ_SMS_CODE3);
			if(sCode3!=null && sCode3.length()!=0)
			{
				//取出可用列表，复杂点。
				sCode3=decodeInfo(sCode3);
				// Entries look like "event|price". After the ascending sort, the loop below walks
				// from the highest price down.
				String[] galaxy= split(sCode3, ";");
				sortUMP(galaxy);
				vEvent=new Vector();
				for(int i=galaxy.length-1; i>=0; i--)
				{
					//取出code
					umpEventIndex=galaxy[i].indexOf("|");
					if(umpEventIndex>0)
					{
						String eventCode=galaxy[i].substring(0,umpEventIndex);
						umpEventIndex++;
						int eventMultiply = Integer.parseInt(galaxy[i].substring(umpEventIndex));
						// A price qualifies only when it divides money exactly. With prices 1, 2
						// and 5 and money 10, 5 is met first and becomes ump. With prices 2 and 4
						// and money 6, 4 fails the remainder test and ump becomes 2.
						if(eventMultiply>0 && money>=eventMultiply && money%eventMultiply==0)
						{
							//只要第一次找到一类，以后都只找这一类单价。
							if(ump==0|| (ump>0 && ump==eventMultiply))
							{
								ump=eventMultiply;
								vEvent.addElement(eventCode);
							}
						}
					}
				}
			}
			
			// A price above 2 always uses the Code3 list, picking one of the collected event codes
			// at random.
			if(ump>0 && ump>2)
				return decodeCode3(info, (String)vEvent.elementAt(random(vEvent.size())), String.valueOf(ump), cpId, gameId, actionId, channelId);
			
			String sCode1=getFieldValue(info, DJ_SMS_CODE1);
			String sCode2=getFieldValue(info, DJ_SMS_CODE2);
			// At price 2, Code3 is used when there is no Code2, and otherwise when the current
			// millisecond count ends in 0 to 4.
			if(ump>0 && ump==2)
			{
				if(sCode2==null || sCode2.length()==0 || System.currentTimeMillis()%10<5)
				{
					return decodeCode3(info, (String)vEvent.elementAt(random(vEvent.size())), String.valueOf(ump), cpId, gameId, actionId, channelId);
				}
			}
			
			// Code2 is used whenever Code1 is missing, and otherwise when the millisecond count
			// ends in 0 to 7. With ump 1 or no matching price, the Code3 list is not used.
			if(sCode2!=null && sCode2.length()>0)
			{
				if(sCode1==null || sCode1.length()==0 || System.currentTimeMillis()%10<8)
				{
					return decodeCode2(info, sCode2, cpId, gameId, actionId, channelId);
				}
			}
			
			//一定要有一个code1，否则，不能取到支付代码
			if(sCode1!=null && sCode1.length()>0)
			{				
				return decodeCode1(info, sCode1, cpId, gameId, actionId, channelId);
			}
			else
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
		} catch (IOException e) {
			// Only an IOException from reading the resource is converted here; other exceptions,
			// such as a price that does not parse, propagate unchanged.
			e.printStackTrace();
			throw new IllegalArgumentException("未找到收费代码！");
		}
	}
	
	/**
	 * Builds a mode "2" result. The destination comes from DJSMSDest3, the title from DJSMSDesc3
	 * with its first "#MONEY#" replaced by the unit price, and element 5 from the decoded
	 * DJSMSFree3 number. The content is eventCode followed by one of two things: the 5-character
	 * base-62 form of cpId+gameId+channel number when DJSMSShortCode3 is "1", or otherwise the
	 * plain concatenation of all ids and the channel number.
	 */
	private static String[] decodeCode3(String info, String eventCode, String unitPriceText, String cpId, String gameId, String actionId, String channelId)
	{
		String sDest=decodeInfo(getFieldValue(info, DJ_SMS_DEST3));
		String sDesc=getFieldValue(info, DJ_SMS_DESC3);
		StringBuffer dTemp=new StringBuffer();
		String thisTag="#MONEY#";
		int dIndex=sDesc.indexOf(thisTag);
		if(dIndex!=-1)
		{
			dTemp.append(sDesc.substring(0, dIndex)).append(unitPriceText).append(sDesc.substring(dIndex+thisTag.length()));
			sDesc=dTemp.toString();
		}
		
		boolean isShortCodeWords="1".equals(getFieldValue(info, DJ_SMS_SHORT_CODE3));
		String sCode3Number=decodeInfo(getFieldValue(info, DJ_SMS_CHAN3));
		
		//actually sms content
		String sCode3;
		if(isShortCodeWords)
			sCode3=new StringBuffer().append(eventCode).append(getWordsFromNumber(cpId, gameId, sCode3Number)).toString();
		else
			sCode3=new StringBuffer().append(eventCode).append(cpId).append(gameId).append(actionId).append(channelId).append(sCode3Number).toString();
		
		//final SMS Number
		String sFree3=decodeInfo(getFieldValue(info, DJ_SMS_FREE3));
		String[] result={sDest, sCode3, unitPriceText, sDesc, "2", sFree3};
		return result;
	}
	
	private static boolean isNumeric(String value)
	{
		try
		{
			Integer.parseInt(value);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	/**
	 * Requires cpId and gameId to be 3-character strings that parse as int, actionId to be null or
	 * 2 characters, and channelId to be null or 3 characters. money must be even and between 2 and
	 * 30. An empty actionId or channelId is rejected here, unlike in RmsUtil.
	 */
	private static void verifyParams(String cpId, String gameId, String actionId, String channelId, int money)
	{
		if(cpId==null || gameId==null || cpId.length()!=3 || gameId.length()!=3 || !isNumeric(cpId) || !isNumeric(gameId))
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		
		if( actionId!=null && (actionId.length()!=2 || !isNumeric(actionId)))
			throw new IllegalArgumentException("无效动作ID！");
		
		if( channelId!=null && (channelId.length()!=3 || !isNumeric(channelId)))
			throw new IllegalArgumentException("无效机型ID！");
			
		if(money<=0 || money>30)
			throw new IllegalArgumentException("无效计费金额！");
		if(money%2!=0)
			throw new IllegalArgumentException("无效计费金额！");
	}
	
	/**
	 * Reads /dcn.bin from the jar root in 512-byte chunks and decodes it as UTF-8. Carriage
	 * returns become spaces so that the trim in getFieldValue strips them from CRLF lines.
	 */
	private static String readBinRaw() throws IOException {
				
		StringBuffer strBuff=new StringBuffer();
		InputStream input=null;
		try
		{
			Object obj=new Object();
			
			Class cl=obj.getClass();
			input=cl.getResourceAsStream("/"+"dcn.bin");
			
			byte[] result = new byte[512];
			int cnt=0;//本次读到的字节数
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
						
			while((cnt=input.read(result))>0)
			{
				baos.write(result, 0, cnt);
			}		
			
			byte[] allRb=baos.toByteArray();
			strBuff.append(new String(allRb, "UTF-8"));
		}
		finally
		{
			if(input!=null)
				input.close();
		}
		
		return strBuff.toString().replace('\r', ' ');
	}
	
	/**
	 * Returns the text after the first ':' of the first trimmed line that starts with key, or null
	 * when no line does. A last line without a trailing newline is still checked, because i2 is
	 * then set to the text length. Keys match by prefix, so the first line whose key begins with
	 * the requested one wins.
	 */
	private static String getFieldValue(String s, String key)
	{
		String result=null;
		int i1=0;
		int i2=s.indexOf("\n");

		String one;
		int delimiter;
		while(i2>0)
		{
			one=s.substring(i1, i2).trim();
			if(one.startsWith(key))
			{
				delimiter=one.indexOf(':');
				return one.substring(delimiter+1);
			}
			i1=i2+1;
			i2=s.indexOf("\n", i1);
			if(i2==-1 && i1<s.length())
			{
				i2=s.length();
			}
		}
		return result;
	}
	
	//返回值一定是子串
	private static String[] split(String s, String sReg)
	{		
		// Splits on the literal delimiter, with no regex, and keeps every empty field including a
		// trailing one: "a;;b;" gives "a", "", "b", "", and an empty input gives one empty string.
		String[] result;
		Vector lastRes=new Vector();
			
		String str=s;
		String regex=sReg;
		int i1=0;
		int len=regex.length();
		
		int i2;
		
		while(str.indexOf(regex, i1)>=i1)
		{
			i2=str.indexOf(regex, i1);
	
			//连续的分隔符之间是空字符串
			if(i2==i1)
			{
				lastRes.addElement("");
			}
			else
			{
				lastRes.addElement(str.substring(i1, i2));
			}
			i1=i2+len;
		}
		
		if(i1<s.length())
			lastRes.addElement(s.substring(i1));
		else
			lastRes.addElement("");
		
		result=new String[lastRes.size()];
		lastRes.copyInto(result);
		return result;
	}
	
	//去掉最后一个字符后，对数字和大写字母做移位还原
	private static String decodeInfo(String str) {
		// Rotates digits and upper-case letters back by three: '3'-'9' become '0'-'6' and '0'-'2'
		// wrap to '7'-'9', while 'D'-'Z' become 'A'-'W' and 'A'-'C' wrap to 'X'-'Z'. Other bytes
		// pass through, so "D3x" gives "A0". A null or empty str throws, so callers depend on the
		// field being present.
		String src = str.substring(0,str.length()-1);
		byte[] srcB = src.getBytes();
		byte[] tarB = new byte[srcB.length];
		for (int i = 0; i < srcB.length; i++) {
			byte b = srcB[i];
			if (b >= '0' && b <= '9') {
				if (b <= '2') {
					b = (byte)(b+7);
				} else {
					b = (byte)(b-3);
				}
			} else if (b >= 'A' && b <= 'Z') {
				if (b <= 'C') {
					b = (byte)(b+23);
				} else {
					b = (byte)(b-3);
				}
			}
			tarB[i] = b;
		}
		
		return new String(tarB);
	}

	//把cpId、gameId、chan拼成的数字转成5位62进制字符串（0~9, A~Z, a~z）
	private static String getWordsFromNumber(String cpId, String gameId, String chan)
	{
		// The three strings are joined as decimal digits before conversion. For example, "001",
		// "002" and "01" give 100201, which is Q, 4, 9 in base 62 and comes out as "00Q49". A
		// value above MAX_CODE_INTEGER would need a sixth digit and is rejected.
		int cpid=Integer.parseInt(cpId+gameId+chan);
		
		if(cpid>MAX_CODE_INTEGER)
			throw new IllegalArgumentException("cpId:"+cpId+"gameId:"+gameId+"channelId:"+chan+", too large! unsupports!@_@");

		// Digits are stored least significant first in a zero-filled buffer; reverseAndTrim then
		// keeps only the written bytes, in reading order.
		byte[] b=new byte[200];
		int ist=0;
		int yushu;
		while(true)
		{
			yushu=cpid%62;
			if(yushu>=10 && yushu<36)
			{
				b[ist++]=(byte)('A'+(yushu-10));
			}
			else if(yushu>=36 && yushu<62)
			{
				b[ist++]=(byte)('a'+(yushu-36));
			}
			else
			{
				b[ist++]=(byte)('0'+(yushu-0));
			}
			
			// Because the digit is written before this check, an input of 0 yields "0", which is
			// then padded to "00000".
			if(cpid<62)
				break;
			
			cpid=((cpid-yushu)/62);
		}
	
		String tempString=new String(reverseAndTrim(b));
		
			int deta=5-tempString.length();
			if(deta==0)
				return tempString;
			else
			{
				StringBuffer bfff=new StringBuffer();
				for(int ic=0;ic<deta;ic++)
				{
					bfff.append('0');
				}
				bfff.append(tempString);
				return bfff.toString();
			} 
	}
	
	public static int random(int sep)
	{
		// Negates a negative nextInt() and reduces it modulo sep to pick a list index; sep must
		// not be zero.
		int ir=rand.nextInt();
		
		if(ir<0)
			ir*=(-1);
		ir=ir%sep;
		
		return ir;
	}
	
	private static byte[] reverseAndTrim(byte[] s)
	{
		// Reverses the array and keeps its last actSize bytes, where actSize counts positive
		// bytes. This gives the digits only because they fill the front of the input without gaps.
		byte[] result=new byte[s.length];
		
		int actSize=0;
		byte tempB;
		for(int i=0; i<s.length; i++)
		{
			tempB=s[i];
			if(tempB>0)
				actSize++;
			
			result[s.length-i-1]=tempB;
		}
		
		byte[] trim=new byte[actSize];
		
		for(int i=0; i<trim.length; i++)
		{
			trim[i]=result[result.length-actSize+i];
		}
		
		return trim;
	}
	
	private static String[] getFreeSMSInfo(String cpId, String gameId, String actionId, String channelId, int money)
	{
		try {
			// Returns the free destination and a message made of the part before '|' in the free
			// code, then cpId, gameId, actionId and channelId, the part after '|', "-" and money.
			// For example, "AB|C" with ids 001, 002, 00, 000 and money 10 gives
			// "AB00100200000C-10". Any failure, including a missing field, becomes an
			// IllegalArgumentException.
			String info=readBinRaw();
			
			String sCode3=decodeInfo(getFieldValue(info, DJ_SMS_FREE_CODE));
			String sCode3Number=decodeInfo(getFieldValue(info, DJ_SMS_FREE_DEST));

			//是列表么？
			if(sCode3.indexOf(';')>0)
			{
				String[] galaxy=split(sCode3, ";");
				String[] galaxyNumber=split(sCode3Number, ";");
				
				// One clock-based index serves both lists, so the code and number lists need equal
				// length.
				int idx=(int)(System.currentTimeMillis() %galaxy.length);
				sCode3=galaxy[idx];
				sCode3Number=galaxyNumber[idx];							
			}
			
			int index1=sCode3.indexOf('|');
			//最终的MSG
			StringBuffer sms=new StringBuffer();
			sms.append(sCode3.substring(0, index1)).append(cpId).append(gameId).append(actionId).append(channelId).append(sCode3.substring(index1+1));
			sms.append("-").append(money);

			String[] result={sCode3Number, sms.toString()};
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("未找到免费代码！");
		}				
	}
	
	private static String[] decodeCode1(String info, String code, String cpId, String gameId, String actionId, String channelId) 
	{
		// Returns destination, content, unit price "1", title and mode flag. The code, destination
		// and title lists share one clock-chosen index, and so does the optional per-entry
		// DJSMSShortCode1 list, so they must line up.
		String sCode1=decodeInfo(code);
		String _sDest1=getFieldValue(info, DJ_SMS_DEST1);
		String sDest1=decodeInfo(_sDest1);
		String sDesc1=getFieldValue(info, DJ_SMS_DESC1);
		String _sd1=getFieldValue(info, DJ_SMS_SHORT_CODE1); //短代微博== true
		boolean sd1 = "1".equals(_sd1);
		
		if(sCode1.indexOf(';')>0)
		{
			String[] galaxy=split(sCode1, ";");
			String[] galaxyDest= split(sDest1, ";");
			String[] galaxyDesc=split(sDesc1, ";");
			
			int idx=(int)(System.currentTimeMillis() %galaxy.length);
			if(_sd1!=null && _sd1.length()>0)
			{
				String[] tmp=split(_sd1, ";");
				sd1="1".equals(tmp[idx]);
			}
			
			sCode1=galaxy[idx];
			sDest1=galaxyDest[idx];
			sDesc1=galaxyDesc[idx];
		}
		
		// A destination starting with X or x marks command mode: the X is dropped, the content is
		// only the part before '|', and mode "1" makes getSMSPackInfo add a free SMS. Otherwise
		// the part after '|' is either turned into base-62 with cpId and gameId, or appended after
		// all four ids.
		boolean pass=sDest1.toUpperCase().startsWith("X");
		
		int index1=sCode1.indexOf('|');
		String sCode1Temp=null;
		
		if(pass)
			sCode1Temp=sCode1.substring(0, index1);//指令模式
		else
		{
			if(sd1)//短代微博
			{
				sCode1Temp=new StringBuffer().append(sCode1.substring(0, index1)).append(getWordsFromNumber(cpId, gameId, sCode1.substring(index1+1))).toString();
			}
			else
				sCode1Temp=new StringBuffer().append(sCode1.substring(0, index1)).append(cpId).append(gameId).append(actionId).append(channelId).append(sCode1.substring(index1+1)).toString();
		}
		
		String[] result={(pass?sDest1.substring(1):sDest1), sCode1Temp, "1", sDesc1, (pass?"1":"0")};
		return result;
	}
	
	private static String[] decodeCode2(String info, String code, String cpId, String gameId, String actionId, String channelId)
	{
		// Follows decodeCode1 step for step with the Code2 keys, returning unit price "2";
		// getFeeSMSInfo treats both result arrays alike.
		String sCode2 = decodeInfo(code);
		String _sDest2=getFieldValue(info, DJ_SMS_DEST2);
		String sDest2=decodeInfo(_sDest2);
		String sDesc2 = getFieldValue(info, DJ_SMS_DESC2);
		String _sd2=getFieldValue(info, DJ_SMS_SHORT_CODE2); //短代微博== true
		boolean sd2 = "1".equals(_sd2);
		
		if(sCode2.indexOf(';')>0)
		{
			String[] galaxy=split(sCode2, ";");
			String[] galaxyDest= split(sDest2, ";");
			String[] galaxyDesc=split(sDesc2, ";");
			
			int idx=(int)(System.currentTimeMillis() %galaxy.length);
			if(_sd2!=null && _sd2.length()>0)
			{
				String[] tmp=split(_sd2, ";");
				sd2="1".equals(tmp[idx]);
			}
			
			sCode2=galaxy[idx];
			sDest2=galaxyDest[idx];
			sDesc2=galaxyDesc[idx];
		}

		int index1=sCode2.indexOf('|');
		boolean pass=sDest2.toUpperCase().startsWith("X");
		String sCode2Temp=null;
		if(pass)
			sCode2Temp=sCode2.substring(0, index1);
		else
		{
			if(sd2)//短代微博
			{
				sCode2Temp=new StringBuffer().append(sCode2.substring(0, index1)).append(getWordsFromNumber(cpId, gameId, sCode2.substring(index1+1))).toString();
			}
			else
				sCode2Temp=new StringBuffer().append(sCode2.substring(0, index1)).append(cpId).append(gameId).append(actionId).append(channelId).append(sCode2.substring(index1+1)).toString();
		}
		
		String[] result={(pass?sDest2.substring(1):sDest2), sCode2Temp, "2", sDesc2, (pass?"1":"0")};
		
		return result;
	}
	
	//按"|"后面的单价从小到大排序
	public static void sortUMP(String[] galaxy)
	{
		 // Exchange sort, ascending by the integer after '|'. Entries without '|' count as -1 and
		 // move to the front, where the loop in getFeeSMSInfo skips them. For "a|5", "b|1", "c|2"
		 // the result is b, c, a.
		 int gL=galaxy.length;
		 for(int iout=0;iout<gL;iout++)
		 {
			 for(int iin=iout+1;iin<gL;iin++)
			 {
				 String next=galaxy[iin];
				 String pre=galaxy[iout];

				int nextSep=next.indexOf("|");
				int preSep=pre.indexOf("|");
				
				int na=-1;
				int nb=-1;

				if(nextSep>0)
					na=Integer.parseInt(next.substring(nextSep+1));
				if(preSep>0)
					nb=Integer.parseInt(pre.substring(preSep+1));

				if(na<nb)
				{
					galaxy[iin]=pre;
					galaxy[iout]=next;
				 }
			}
		}
	 }
}
