/*
 * One value inside a shared object, held as AMFData. It can be set from an AMFData or from raw
 * bytes, optionally with a deserialize context. Alongside the value sit a slot version, the last
 * operation code and the id of the last client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] object_val);
	public void setData(byte[] object_val, AMFDataContextDeserialize ctx);
	public void setData(AMFData object_val);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion_in);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId_in);
}
