/*
 * Holds one message for the user: its title, content, timestamp string, an int read flag and an
 * int type, plus the host mac and sub-device id it concerns. Apart from isRotating, the fields are
 * private and each has a plain getter and setter.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class MessageInfo extends Entity{
	
	private String msgTitle;//消息标题
	private String messagContent;//消息内容
	private String messagTime;//消息时间戳
	private int isRead = 0; //是否已读
	private String hostMac;
	private String subId;
	/**
	 * Public, set by neither constructor, so it starts false.
	 */
	public boolean isRotating = false;
	
	//消息类型
	private int msgType;
	
	public MessageInfo(){
		
	}
	
	/**
	 * Sets every private field. The no-arg constructor leaves them null or zero apart from
	 * isRead's default.
	 */
	public MessageInfo(String msgTitle,	String messagContent, String messagTime, int isRead, int msgType, String hostMac, String subId) {
		super();
		this.msgTitle = msgTitle;
		this.messagContent = messagContent;
		this.messagTime = messagTime;
		this.isRead = isRead;
		this.msgType = msgType;
		this.hostMac = hostMac;
		this.subId = subId;
	}
	/**
	 * The title accessors are named getMessageTitle and setMessageTitle, while the field they use
	 * is msgTitle.
	 */
	public String getMessageTitle() {
		return msgTitle;
	}
	public void setMessageTitle(String title) {
		this.msgTitle = title;
	}
	public String getMessagContent() {
		return messagContent;
	}
	public void setMessagContent(String messagContent) {
		this.messagContent = messagContent;
	}
	public String getMessagTime() {
		return messagTime;
	}
	public void setMessagTime(String messagTime) {
		this.messagTime = messagTime;
	}
	public int getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	/**
	 * @return the hostMac
	 */
	public String getHostMac() {
		return hostMac;
	}
	/**
	 * @param hostMac the hostMac to set
	 */
	public void setHostMac(String hostMac) {
		this.hostMac = hostMac;
	}
	public String getSubId() {
		return subId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}

	/**
	 * @return the msgType
	 */
	public int getMsgType() {
		return msgType;
	}

	/**
	 * @param msgType the msgType to set
	 */
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * Leaves out subId and isRotating.
	 */
	@Override
	public String toString() {
		return "MessageInfo [msg=" + msgTitle + ", messagContent=" + messagContent
				+ ", messagTime=" + messagTime + ", isRead=" + isRead
				+ ", msgType=" + msgType + ", hostMac=" + hostMac + "]";
	}
}
