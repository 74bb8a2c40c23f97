/*
 * Caches the outcome of an SMS payment on the device in MIDP record stores, one store per
 * combination of cpId, gameId, actionId and money. savePayResult writes an SMSPackInfoVO into
 * record 1, and loadFromRecordStore reads it back in the same field order, so the two methods must
 * change together. Once the paid amount reaches the requested money, only that int is kept;
 * otherwise every fee and free SMS field follows it. Each call opens the store and closes it again
 * in a finally block.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RmsUtil {
	/**
	 * RMS numbers the first record added to a store 1, and each store holds a single record, so
	 * load and save address it directly.
	 */
	private static final int recordId=1;
	
	/**
	 * Opens the store named by getRecordStoreName, creating it if needed, writable and open to any
	 * MIDlet suite. On any failure it prints the trace and returns null, which callers treat as
	 * having no cache.
	 */
	private static RecordStore getRecordStore(String cpId, String gameId, String actionId, String channelId, int money)
	{
		String rsname=getRecordStoreName(cpId, gameId, actionId, channelId, money);
		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore(rsname, true, RecordStore.AUTHMODE_ANY, true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * Builds the name as "dcn" + cpId + gameId + actionId + money, with a null or empty actionId
	 * replaced by "00". For example, cpId "001", gameId "002", actionId null and money 10 give
	 * "dcn0010020010". channelId takes no part in the name, so all channels share one store.
	 */
	public static String getRecordStoreName(String cpId, String gameId, String actionId, String channelId, int money)
	{
		if(actionId==null || actionId.length()==0)
			actionId="00";
		if(channelId==null || channelId.length()==0)
			channelId="000";
		
		StringBuffer buffer=new StringBuffer();
		buffer.append("dcn").append(cpId).append(gameId).append(actionId).append(money);
		
		return buffer.toString();
	}
	
	public static SMSPackInfoVO loadFromRecordStore(String cpId, String gameId, String actionId, String channelId, int money)
	{
		RecordStore rs=getRecordStore(cpId, gameId, actionId, channelId, money);
		// Returns null when the store could not be opened, when it has no record yet, or when
		// reading fails.
		if(rs==null) return null;
		
		try
		{
			if(rs.getNumRecords()==0)
				return null;
			
			// Sizes the buffer from the record itself; getRecord returns the number of bytes it
			// actually copied.
			byte[] data= new byte[rs.getRecordSize(recordId)];
			int len=rs.getRecord(recordId, data, 0);
			
			ByteArrayInputStream bais=new ByteArrayInputStream(data,0, len);
			DataInputStream dis=new DataInputStream(bais);
			
			SMSPackInfoVO result=new SMSPackInfoVO();
			int iValue=dis.readInt();
			result.setPayedMoney(iValue);
			
			// Mirrors savePayResult: the detail fields exist only when less than money was paid,
			// and the length check skips them for a record that holds just the 4-byte paid amount.
			if(iValue < money)
			{						
				if(data.length>4)
				{
					iValue=dis.readInt();
					result.setFeeSMSUnitPrice(iValue);
					
					String sValue=dis.readUTF();
					result.setFeeSMSNum(sValue);
					
					sValue=dis.readUTF();
					result.setFeeSMSContent(sValue);
					
					sValue=dis.readUTF();
					result.setFeeSMSTitle(sValue);
					
					iValue=dis.readInt();
					result.setFeeSMSCnt(iValue);
					
					sValue=dis.readUTF();
					result.setFreeSMSNum(sValue);

					sValue=dis.readUTF();
					result.setFreeSMSContent(sValue);
					
					boolean bValue=dis.readBoolean();
					result.setNeedConfirm(bValue);
					
					iValue=dis.readInt();
					result.setSendedCnt(iValue);

					long lValue=dis.readLong();
					result.setLastSendFreeTime(lValue);
				}
			}
			
			bais.close();
			dis.close();
			return result;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}		
		}
		
		// Reached only after an exception, so a truncated or unreadable record reads as having no
		// cache.
		return null;
	}
	
	
	public static void savePayResult(SMSPackInfoVO result, String cpId, String gameId, String actionId, String channelId, int money)
	{
		RecordStore rs=getRecordStore(cpId, gameId, actionId, channelId, money);
		if(rs==null) return;
		
		try
		{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			
			// The write order here must match the read order in loadFromRecordStore.
			dos.writeInt(result.getPayedMoney());
			//全都付费了，就只保存已付金额，不再缓存其它信息.
			if(result.getPayedMoney()<money)
			{
				dos.writeInt(result.getFeeSMSUnitPrice());
				dos.writeUTF(result.getFeeSMSNum());
				dos.writeUTF(result.getFeeSMSContent());
				dos.writeUTF(result.getFeeSMSTitle());
				dos.writeInt(result.getFeeSMSCnt());			
				dos.writeUTF(result.getFreeSMSNum());
				dos.writeUTF(result.getFreeSMSContent());
				dos.writeBoolean(result.isNeedConfirm());		
				dos.writeInt(result.getSendedCnt());
				dos.writeLong(result.getLastSendFreeTime());
			}
			
			byte[] data=baos.toByteArray();
			
			// The first save adds record 1; later saves overwrite it in place.
			if(rs.getNumRecords()==0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(recordId, data, 0, data.length);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}		
		}
	}
}
