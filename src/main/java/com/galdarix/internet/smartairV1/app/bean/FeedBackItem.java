/*
 * One feedback message: suggestion id, text, an int flag, creation date and a list of picture
 * strings.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;

public class FeedBackItem extends Base {
	public String suggestion_id;
	public String message_info;
	public int flag;
	public String createdate;
	public ArrayList<String> picList;
	/**
	 * The pic_url list is kept by reference as picList, and toString prints it under the pic_url
	 * label.
	 */
	public FeedBackItem(String suggestion_id,String message_info,int flag,String createdate,ArrayList<String> pic_url){
		this.suggestion_id = suggestion_id;
		this.message_info = message_info;
		this.flag = flag;
		this.createdate = createdate;
		this.picList = pic_url;
	}
	public FeedBackItem(){
		
	}
	public String toString(){
		return "suggestion_id: "+this.suggestion_id+"message_info: "+this.message_info+"flag:"+this.flag+"createdate:"+this.createdate+"pic_url:"+this.picList;
	}
}
