/*
 * Holds a license's state code, remaining bytes and expiry in epoch seconds, and offers static
 * helpers that pass such objects to the native client through ActAPI.getLicense and setLicense.
 */
package com.weltadex.dash.actclient;

import java.util.Date;

public class ActLicense	{
	public static final int LICENSE_STATE_UNKNOWN = 0;
	public static final int LICENSE_STATE_ERROR = 1;
	public static final int LICENSE_STATE_TRIAL = 2;
	public static final int LICENSE_STATE_SUBSCRIPTION = 3;
	public static final int LICENSE_STATE_RECURRING = 4;
	public static final int LICENSE_STATE_PAYG = 5;
	public static final int LICENSE_STATE_PENDING = 6;
	public static final int LICENSE_STATE_REPORT_PENDING = 7;
	public static final int LICENSE_STATE_SPONSOR = 8;

	public int licenseState;
	public long bytesRemaining;
	public long expiryTimeStamp;
	
	
	public long getBytesRemaining(){
		return bytesRemaining;
	}
	
	
	public long getExpiryTimeStamp() {
		return expiryTimeStamp;
	}
	
	public int getLicenseState(){
		return licenseState;
	}

	@Override
	public String toString(){
		return Integer.toString(licenseState);
	}
			
	/**
	 * The first matching substring sets the duration in days, and 3 is the default; for example
	 * "x.d_7.y" gives 7, so expiry is now in seconds + 604800. A null id throws
	 * NullPointerException.
	 */
	public static void setPendingLicenseState(String mPurchaseOrderId ){
		int purchaseOrderType = 3;
		if (mPurchaseOrderId.contains("days_30") == true)
			purchaseOrderType = 30;
		else if (mPurchaseOrderId.contains("days_7") == true)
			purchaseOrderType = 7;
		else if (mPurchaseOrderId.contains("days_365") == true)
			purchaseOrderType = 365;
		else if (mPurchaseOrderId.contains(".d_30.") == true)
			purchaseOrderType = 30;
		else if (mPurchaseOrderId.contains(".d_7.") == true)
			purchaseOrderType = 7;
		else if (mPurchaseOrderId.contains(".d_365.") == true)
			purchaseOrderType = 365;
		long subsEndTime = (new Date().getTime())/1000 + (purchaseOrderType * 24*60*60);
		ActLicense aLic = new ActLicense();
		// 7 is LICENSE_STATE_REPORT_PENDING; the byte allowance is fixed at 100000.
		aLic.licenseState = 7;
		aLic.bytesRemaining = 100000;
		aLic.expiryTimeStamp = subsEndTime;				
		ActAPI.setLicense(aLic);
	}
	
	public String currentLicenseState() {
		switch (licenseState){
		case ActLicense.LICENSE_STATE_ERROR:
			return "Error";
		case ActLicense.LICENSE_STATE_TRIAL:
			return "Trial";
		case ActLicense.LICENSE_STATE_SUBSCRIPTION:
			return "Subs";
		case ActLicense.LICENSE_STATE_RECURRING:
			return "Recurring";
		case ActLicense.LICENSE_STATE_PAYG:
			return "PayG";
		case ActLicense.LICENSE_STATE_PENDING:
			return "Purchase Pending";
		case ActLicense.LICENSE_STATE_REPORT_PENDING:
			return "Report Pending";
		case ActLicense.LICENSE_STATE_UNKNOWN:
			return "Unknown";
		}
		// Reached for LICENSE_STATE_SPONSOR and for any value not listed above.
		return "Spon";
	}
	
	/**
	 * Reads the current license, moves its expiry to 3 days (259200 s) in the past, stores it,
	 * then asks the native side to update the license at once.
	 */
	public static void resetLicenseToSpon() {
		long now = System.currentTimeMillis()/1000;
		ActLicense license = new ActLicense();
		ActAPI.getLicense(license);
		long expiry = now - (3 * 24*60*60);
		license.expiryTimeStamp = expiry;				
		ActAPI.setLicense(license);
		ActAPI.updateLicenseNow();
	}

	public static long getExpiryTime() {
		ActLicense license = new ActLicense();		
		ActAPI.getLicense(license);
		return license.getExpiryTimeStamp();
	}
	
	
}
