/*
 * Result holds the error code and message of a server XML reply and parses them from a stream.
 */
package com.galdarix.internet.smartairV1.app.bean;

import android.util.Xml;

import com.galdarix.internet.smartairV1.app.AppException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 返回结果实体
 */
public class Result extends Base{
	
	private String errorCode;//错误码
	private String errorMessage; //错误信息
    
    /**
     * True only when the error code is exactly "ERROR_OK"; a null code gives false.
     */
    public boolean OK() {
        return "ERROR_OK".equals(errorCode);
    }
    
    /**
     * Returns null when no start tag contains "result"; error tags seen before such a tag are
     * ignored, and a later result tag replaces the earlier one.
     */
    public static Result parse(InputStream inputStream) throws AppException {
    	Result result = null;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(inputStream, "UTF-8");
            int evtType = xmlPullParser.getEventType();
            while(evtType != XmlPullParser.END_DOCUMENT) {
                String tag = xmlPullParser.getName();
                switch (evtType) {
                case XmlPullParser.START_TAG:
                	if (tag.contains("result")) {
                		result = new Result();
					}else if (result != null) {
						if (tag.equalsIgnoreCase("error")) {
							result.errorCode = xmlPullParser.nextText().trim();
						}else if (tag.equalsIgnoreCase("error_info")) {
							result.errorMessage = xmlPullParser.nextText().trim();
						}
					}
                    break;
                }
                // Text read by nextText has already moved the parser, so next continues after the
                // closing tag.
                evtType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            throw AppException.xml(e);
        } catch (IOException e) {
        	throw AppException.io(e);
        } 
        finally {
        	// The stream is closed on every path, and a failing close is also thrown as an
        	// AppException.
        	try {
        		inputStream.close();
			} catch (IOException e) {
				throw AppException.io(e);
			}
        }
        
        return result;
	}
    
	public String getErrorCode() {
		return errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
	
}
