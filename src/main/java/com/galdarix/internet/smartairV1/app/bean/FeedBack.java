/*
 * Wraps a feedback query's error code and message together with its list of FeedBackItem messages.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;

public class FeedBack extends Entity{
	public String error;
	public String error_info;
	public ArrayList<FeedBackItem> message_info_list;
	public FeedBack(String error,String error_info,ArrayList<FeedBackItem> message_info_list){
		this.error = error;
		this.error_info = error_info;
		this.message_info_list = message_info_list;
	}
	public FeedBack(){
		
	}
}
