/*
 * Decodes Base64 JSON payloads into message objects and keeps the latest one for each pair of
 * message type and device MAC address in an in-memory map. evaluateData decodes, filters and
 * parses a payload, then hands it to updateStoredMessage. That method finds the owning service and
 * stores the message only for 1760_1X devices. getLastMessageByKey reads entries back by the same
 * composite key. One shared instance is reached through getInstance.
 */
package it.norbero.callforwarding_sdk;

import android.text.TextUtils;
import android.util.ArrayMap;

import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAlarmsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallsResponse;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.nio.charset.StandardCharsets;

public class DataCacheManager
{
	private static DataCacheManager     instance;
	/**
	 * Keyed by message type, "_" and device MAC address, so a newer message with the same key
	 * replaces the older one; the map itself is not synchronized.
	 */
	ArrayMap<String, UCFMessageBase> 	remoteMessageData 	= new ArrayMap<>();
	
	private DataCacheManager()
	{
	
	}
	
	public static synchronized DataCacheManager getInstance()
	{
		if (instance == null)
			instance = new DataCacheManager();
		
		return instance;
	}


	/**
	 * Returns true only when the payload decodes to non-empty JSON, is not an old alarm message,
	 * parses, and is then stored; a parse exception is printed and gives false.
	 */
	public boolean evaluateData(final String aBase64Data)
	{
		final byte[] messageBytes = Base64.decode(aBase64Data);
		final String json = new String(messageBytes, StandardCharsets.UTF_8);
		
		if (!TextUtils.isEmpty(json) && !UCFMessageManager.isOldAlarmMessage(json))
		{
			try
			{
				final UCFMessageBase msg = UCFMessageBase.fromJson(json);
				return updateStoredMessage(msg);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		return false;
		
	}

	public boolean updateStoredMessage(UCFMessageBase aMessage)
	{
		if (aMessage != null)
		{
			UCFService service = null;
			// Exact class match, so subclasses are not recognised; any other message type leaves
			// service null and is never stored.
			if (aMessage.getClass() == UCFMessageGetMissedCallsResponse.class)
			{
				service = UCFServiceManager.getInstance().getServiceByMacAddress(((UCFMessageGetMissedCallsResponse) aMessage).getMacAddress());
			}
			else if (aMessage.getClass() == UCFMessageGetAlarmsResponse.class)
			{
				service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(((UCFMessageGetAlarmsResponse) aMessage).getUid(),"",((UCFMessageGetAlarmsResponse) aMessage).getChannelNumber());
			}


			// Only accept devices of type 1760_1X
			if (service != null && service.getDevice() != null && service.getDevice() instanceof UCFDevice1760_1X)
			{
				// With a type of T and a device MAC of M the key is "T_M", the form callers must
				// pass to getLastMessageByKey.
				final String keyString = aMessage.getType() + "_" + service.getDeviceMacAddress();
				remoteMessageData.put(keyString, aMessage);
				return true;
			}
			
			
			
		}
		return false;
	}
	

	public UCFMessageBase getLastMessageByKey(final String aKeyString)
	{
		if (remoteMessageData.containsKey(aKeyString))
			return remoteMessageData.get(aKeyString);
		return null;
	}
}
