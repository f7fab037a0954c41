/*
 * Plain mutable holder with no logic: integer amount, goods index and orientation flag, plus
 * strings for app, order, user, product, two extras and a notify URL.
 */
package com.solriren.NGTD;

final class NG_PayData {
	 public int nIsLandScape;
	 public int nAmount;
	 public String sAppName; 
	 public String sAppOrderId;
	 public String sAppUserName;
	 public String sAppUserId;
	 public int nGoodsIndex;
	 public String sProductName;
	 public String sProductId;
	 public String sAppExt1;
	 public String sAppExt2;
	 public String sNotifyUrl;
	  
	 /**
	  * Assigns the same zero and null values that Java gives fields by default.
	  */
	 NG_PayData(){
		  nIsLandScape = 0;
		  nAmount = 0;
		  sAppName = null;
		  sAppOrderId = null;
		  sAppUserName = null;
		  sAppUserId = null;
		  nGoodsIndex = 0;
		  sProductName = null;
		  sProductId = null;
		  sAppExt1 = null;
		  sAppExt2 = null;
		  sNotifyUrl = null;
	 }
}
