/*
 * Builds at most one CellIDInfo for the serving cell from the GSM or CDMA location and the
 * operator string; other location types or an id of -1 give an empty list.
 */
package com.renvovia.plugins.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;

/**
 * Reads the current cell tower from the TelephonyManager; the list is empty when there is none.
 */
public class CellIDInfoManager {

	public ArrayList<CellIDInfo> getCellIDInfo(Context context) {
		ArrayList<CellIDInfo> cells = new ArrayList<CellIDInfo>();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation location = tm.getCellLocation();
		String operator = tm.getNetworkOperator();
		CellIDInfo info = new CellIDInfo();
		if (location instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) location;
			if (gsm.getCid() == -1) return cells;
			info.cellId = gsm.getCid();
			info.locationAreaCode = gsm.getLac();
			info.radioType = "gsm";
		} else if (location instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation) location;
			if (cdma.getBaseStationId() == -1) return cells;
			info.cellId = cdma.getBaseStationId();
			info.locationAreaCode = cdma.getNetworkId();
			// For CDMA the system id fills the network-code slot, so the operator string later
			// sets only the country code.
			info.mobileNetworkCode = cdma.getSystemId();
			info.radioType = "cdma";
		} else {
			return cells;
		}
		// 网络运营商 = mcc(3位) + mnc
		if (operator != null && operator.length() > 3) {
			info.mobileCountryCode = Integer.parseInt(operator.substring(0, 3));
			if (info.radioType.equals("gsm"))
				info.mobileNetworkCode = Integer.parseInt(operator.substring(3));
		}
		cells.add(info);
		return cells;
	}
}
