/*
 * Holds one named value of a shared object as an AMF value, with a slot version, a shared-object
 * version, the last operation code and the last client id. The value can be set from raw AMF
 * bytes, which are deserialized, or from an AMFData directly; null or empty input becomes an empty
 * AMFDataItem. flush writes each field as one prefixed text line, with the value serialized and
 * Base64-encoded. The static load method rebuilds a slot from an XML element with six child nodes
 * and returns null when a node is missing or a number cannot be parsed.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	/**
	 * Per-slot version counter, set by init or load and raised by incSlotVersion.
	 */
	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Every init resets soVersion to 0, whatever it was before; a null data argument is replaced
	 * by an empty AMFDataItem, so a freshly built slot always has a value.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			this.data = data;
		}
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] object_val)
	{
		setData(object_val, null);
	}
	
	public void setData(byte[] object_val, AMFDataContextDeserialize ctx)
	{
		if(object_val == null)
		{
			data = new  AMFDataItem(); 
		}
		else
		{
			if (object_val.length == 0)
			{
				data = new AMFDataItem();
			}
			else
			{
				ByteBuffer buffer = ByteBuffer.wrap(object_val);
				// The old value is cleared before decoding, so if deserialization throws, the slot
				// is left with null data rather than its previous value.
				this.data = null;
				try
				{
					// A fresh deserialize context is made when the caller passes none, as the
					// two-argument overload always does.
					if (ctx == null)
						ctx = AMFData.createContextDeserialize();
					
					this.data = AMFData.deserializeInnerObject(buffer, ctx);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-83, "") + ex.toString());
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void setData(AMFData object_val)
	{
		if (object_val == null)
			this.data = new AMFDataItem();
		else
			this.data = object_val;
	}
	
	
	public String getName()
	{
		return name;
	}

	public void setName(String name_in)
	{
		this.name = name_in;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion_in)
	{
		this.slotVersion = slotVersion_in;
	}

	/**
	 * Raises the version by one, for example from 4 to 5; nothing here guards against int
	 * overflow.
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion_in)
	{
		this.soVersion = soVersion_in;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}
	
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}
	
	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId_in)
	{
		this.lastClientId = lastClientId_in;
	}

	/**
	 * Any exception, including from serialization, stops the remaining lines and is only logged,
	 * so the writer may hold a partial record.
	 */
	public void flush(PrintWriter outputWriter, String prefix)
	{
		try
		{
			outputWriter.println(prefix + Base64.getChars("", 539) + this.name + Base64.getChars("", 33));
			outputWriter.println(prefix + FileChunk.toString(301, "") + this.slotVersion + Base64.getChars("", 486 / 76));
			outputWriter.println(prefix + FileChunk.toString(85, "") + this.soVersion + FileChunk.toString(51, ""));
			outputWriter.println(prefix + Base64.getChars("", -13) + this.lastOperation + FileChunk.toString(6, ""));
			outputWriter.println(prefix + Base64.getChars("", 132) + this.lastClientId + Base64.getChars("", 281 / 45));
			// A slot whose data was lost in a failed setData is written with a fixed marker line
			// instead of encoded bytes.
			if (this.data == null)
			{
				outputWriter.println(prefix + FileChunk.toString(102, ""));
			}
			else
			{
				AMFDataContextSerialize ctx = AMFData.createContextSerialize(3);
				ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(dataOutput);
				// The byte 17 is written ahead of the serialized value, so the Base64 text always
				// starts with that byte.
				dataOutputStream.write(17);
				this.data.serialize(dataOutputStream, ctx);
				byte[] data_bytes = dataOutput.toByteArray();
				// This default text is written if Base64 encoding throws.
				String strBase64Data = Base64.getChars("", 22);
				try
				{
					if (data_bytes != null)
					{
						strBase64Data = Base64.encodeBytes(data_bytes);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars("", 207/43) + ex.toString());
				}
				// Write the data
				outputWriter.println(prefix + Base64.getChars("", 72) + strBase64Data + FileChunk.toString(1325 / 194, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.toString(-92, "") + e.toString());
		}
	}

	static public SharedObjectSlot load(Element xmlElem)
	{
		SharedObjectSlot newSlot = null;
		try
		{
			Node slotNameNode = XMLUtils.getNodeByTagName(xmlElem, Base64.getChars("", 325));
			Node slotVersionNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.toString(149, ""));
			Node soVersionNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.toString(135, ""));
			Node lastOperationNode = XMLUtils.getNodeByTagName(xmlElem, Base64.getChars("", 40));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(xmlElem, Base64.getChars("", 788 / 189));
			Node dataNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.toString(117, ""));

			// All six nodes must be present; if any is missing the method skips construction and
			// returns null.
			if (slotNameNode != null && slotVersionNode != null && soVersionNode != null && lastOperationNode != null && lastClientIdNode != null && dataNode != null)
			{
				String slotName = XMLUtils.getNodeValue(slotNameNode);
				String slotVersion = XMLUtils.getNodeValue(slotVersionNode);
				String soVersion = XMLUtils.getNodeValue(soVersionNode);
				String lastOperation = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientId = XMLUtils.getNodeValue(lastClientIdNode);
				String base64Data = XMLUtils.getNodeValue(dataNode);

				// A non-numeric version or operation throws NumberFormatException, which the outer
				// catch logs, so load returns null.
				int slotVersionInt = Integer.parseInt(slotVersion);
				int soVersionInt = Integer.parseInt(soVersion);
				int lastOperationInt = Integer.parseInt(lastOperation);
				Integer.parseInt(lastClientId);

				AMFData dataObject = null;

				// When the data text equals this marker, dataObject stays null and the constructor
				// substitutes an empty AMFDataItem.
				if (!base64Data.equals(Base64.getChars("", 93)))
				{
					byte[] valuseBytes = null;
					try
					{
						// A decode failure is logged and leaves the bytes null, which again ends
						// in an empty AMFDataItem slot.
						valuseBytes = Base64.decode(base64Data);
					} 
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars("", 841) + ex.toString());
					}

					if (valuseBytes != null)
					{
						if (valuseBytes == null)
						{
							dataObject = new  AMFDataItem(); 
						}
						else
						{
							if (valuseBytes.length == 0)
							{
								dataObject = new AMFDataItem();
							}
							else
							{
								ByteBuffer buffer = ByteBuffer.wrap(valuseBytes);
								try
								{
									AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
									dataObject = AMFData.deserializeInnerObject(buffer, ctx);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.toString(6, "") + ex.toString());
									ex.printStackTrace();
								}
							}
						}
					}
				}
				// Only the name, value, slot version, soVersion and last operation are applied;
				// lastClientId keeps its default of 0.
				newSlot = new SharedObjectSlot(slotName, dataObject);
				newSlot.setSlotVersion(slotVersionInt);
				newSlot.setSoVersion(soVersionInt);
				newSlot.setLastOperation(lastOperationInt);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars("", 179) + e.toString());
		}
		return newSlot;
	}
}
