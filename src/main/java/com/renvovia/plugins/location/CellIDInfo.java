/*
 * Holds one cell tower's identifiers and radio type, as CellIDInfoManager returns them in a list.
 */
package com.renvovia.plugins.location;

public class CellIDInfo {
	public int cellId;         // 基站id  
	public int locationAreaCode;     // 位置区域码  
	public int mobileCountryCode;          // 移动国家码  
	public int mobileNetworkCode;          // 移动网络码 
	public String radioType;
}
