/*
 * Turns XML responses from the server into the app's bean objects, lists and maps, one static
 * method per response shape. Every parser builds its own XmlPullParser over the given stream as
 * UTF-8 and walks start tags until END_DOCUMENT. When a tag holds a value, it is read with
 * nextText, which leaves the parser on that element's END_TAG. Container tags such as dev, task or
 * curve create a new object, and later leaf tags write into the most recently created one, so the
 * element order in the response decides where each value lands. Calls share no state apart from
 * the TAG constant; parseFamilyMember, parseDevMainFunc and parseChangeGroup close the stream
 * themselves, and the other methods leave closing to the caller.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.bean.ActiveInfo;
import com.galdarix.internet.smartairV1.app.bean.AutoSetResult;
import com.galdarix.internet.smartairV1.app.bean.BoundDevFuncResult;
import com.galdarix.internet.smartairV1.app.bean.ChangeGroupResult;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.DevUserBoundInfo;
import com.galdarix.internet.smartairV1.app.bean.Devinfo;
import com.galdarix.internet.smartairV1.app.bean.Energy;
import com.galdarix.internet.smartairV1.app.bean.EnergyItem;
import com.galdarix.internet.smartairV1.app.bean.FamilyMember;
import com.galdarix.internet.smartairV1.app.bean.FeedBack;
import com.galdarix.internet.smartairV1.app.bean.FeedBackItem;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.MessageInfo;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.bean.RegistResult;
import com.galdarix.internet.smartairV1.app.bean.Result;
import com.galdarix.internet.smartairV1.app.bean.Server;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.bean.Timing;
import com.galdarix.internet.smartairV1.app.bean.TimingItem;
import com.galdarix.internet.smartairV1.app.bean.Update;
import com.galdarix.internet.smartairV1.app.bean.User;
import com.galdarix.internet.smartairV1.app.bean.WeatherInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParserUtil {

	/**
	 * Log tag used by getWeekTimingInfo and readInputStream.
	 */
	private static final String TAG = "XMLParserUtil";

	/**
	 * Fills one RegistResult from flat leaf tags; tags with other names are skipped, and if a tag
	 * repeats, its last value wins.
	 */
	public static RegistResult getRegistResult(InputStream in) throws Exception {
		RegistResult registResult = new RegistResult();

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				// nextText needs the current event to be a START_TAG whose element holds only
				// text, which each matched tag here is expected to be.
				if (parser.getName().equals("error")) {
					registResult.setError(parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					registResult.setError_info(parser.nextText());
				} else if (parser.getName().equals("session")) {
					registResult.setSession(parser.nextText());
				} else if (parser.getName().equals("province")) {
					registResult.setProvince(parser.nextText());
				} else if (parser.getName().equals("city")) {
					registResult.setCity(parser.nextText());
				} else if (parser.getName().equals("num")) {
					registResult.setNum(parser.nextText());
				} else if (parser.getName().equals("ip")) {
					registResult.setIp(parser.nextText());
				} else if (parser.getName().equals("port")) {
					registResult.setPort(parser.nextText());
				} else if (parser.getName().equals("name")) {
					registResult.setName(parser.nextText());
				}
				break;
			}
			// After nextText the parser sits on the element's END_TAG, so next() moves past it to
			// the following event.
			type = parser.next();
		}
		return registResult;
	}

	/**
	 * Server entries are built from ip/port/name runs and kept in a local list; only the entry
	 * whose name equals BUSSAIRCMD is copied onto the result afterwards.
	 */
	public static LoginResult getLoginResult(InputStream in) throws Exception {
		LoginResult loginResult = new LoginResult();
		ArrayList<Server> serves = new ArrayList<Server>();
		// Holds the entry opened by the latest ip tag; it stays null until the first ip, so port
		// or name tags before any ip are ignored.
		Server server = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					loginResult.setError(parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					loginResult.setError_info(parser.nextText());
				} else if (parser.getName().equals("session")) {
					loginResult.setSession(parser.nextText());
				} else if (parser.getName().equals("num")) {
					loginResult.setNum(parser.nextText());
				} else if (parser.getName().equals("province")) {
					loginResult.setProvince(parser.nextText());
				} else if (parser.getName().equals("city")) {
					loginResult.setCity(parser.nextText());
				} else if (parser.getName().equals("ip")) {
					// Each ip tag starts a new Server, so ip must come before the port and name of
					// the same entry.
					server = new Server();
					server.ip = parser.nextText();
				} else if (parser.getName().equals("port")) {
					if (server != null) {
						server.port = parser.nextText();
					}
				} else if (parser.getName().equals("name")) {
					if (server != null) {
						server.name = parser.nextText();
						// The entry is added to the list only when its name tag arrives; an
						// ip/port run without a name is dropped.
						serves.add(server);
					}

				} else if (parser.getName().equals("familyid")) {
					loginResult.setFamilyId(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		// If several entries carry the matching name, the last one's ip, port and name end up on
		// the result; if none match, those fields are never set.
		for (Server item : serves) {
			if ("BUSSAIRCMD".equals(item.name)) {
				loginResult.setIp(item.ip);
				loginResult.setPort(item.port);
				loginResult.setName(item.name);
			}
		}
		return loginResult;
	}

	/**
	 * Returns one Module per dev element, each with its sub-devices; the context argument is not
	 * read by this method.
	 */
	public static ArrayList<Module> getModuleInfo(InputStream in,
			Context context) throws Exception {
		ArrayList<Module> modules = new ArrayList<Module>();
		Module module = null;
		DevStInfo dev = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int type = parser.getEventType();

		// Error values are collected as they appear and stamped onto each module at creation, so a
		// module only gets the error tags that came before its dev tag.
		String errorCode = null;
		String errorMessage = null;
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					errorCode = parser.nextText();
				} else if (parser.getName().equals("error_info")) {
					errorMessage = parser.nextText();
				} else if (parser.getName().equals("dev")) {
					// The dev element is not read with nextText because it has child elements; the
					// module is added to the list right away and filled in by the tags that
					// follow.
					module = new Module();
					module.setErrorMessage(errorMessage);
					module.setErrorCode(errorCode);
					modules.add(module);
				} else if (parser.getName().equals("id")) {
					// The id, name and other module tags below assume a dev tag has already been
					// seen; they write into the latest module.
					module.mac = parser.nextText();
				} else if (parser.getName().equals("name")) {
					module.name = parser.nextText();
				} else if (parser.getName().equals("tname")) {
					module.tname = parser.nextText();
				} else if (parser.getName().equals("mname")) {
					module.mname = parser.nextText();
				} else if (parser.getName().equals("province")) {
					module.province = parser.nextText();
				} else if (parser.getName().equals("city")) {
					module.city = parser.nextText();
				} else if (parser.getName().equals("online")) {
					module.setOnline("1".equals(parser.nextText()));
				} else if (parser.getName().equals("sub_dev")) {
					// Copies the module's mac into the sub-device, so the id tag must come before
					// the first sub_dev of that module.
					dev = new DevStInfo();
					dev.mac = module.mac;
					module.addDev(dev);
				} else if (parser.getName().equals("sub_dev_id")) {
					// The sub_dev_* tags write into the sub-device opened by the latest sub_dev
					// tag.
					dev.subId = parser.nextText();
				} else if (parser.getName().equals("sub_dev_name")) {
					dev.nickName = parser.nextText();
				} else if (parser.getName().equals("sub_dev_cls_id")) {
					dev.groupId = parser.nextText();
				} else if (parser.getName().equals("sub_dev_cls_name")) {
					dev.groupName = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				// Reacts to the closing tag of the list, not to each sub_dev, so countGroup runs
				// once per module after all its sub-devices are attached.
				if (parser.getName().equals("sub_dev_list")) {
					module.countGroup();
				}
				break;
			}
			type = parser.next();
		}
		return modules;
	}

	/**
	 * Reads energy items from the response; with split set, step chooses which part of each date
	 * string is kept.
	 */
	public static Energy getEnergyConsumption(InputStream in, String step,
			boolean split) throws Exception {

		Energy energy = new Energy();

		// Replaced by a new empty list at every group start tag, so only items after the last
		// group tag end up in the result.
		ArrayList<EnergyItem> energyItems = null;
		EnergyItem energyitem = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					energy.error = parser.nextText();
				} else if (parser.getName().equals("error_info")) {
					energy.error_info = parser.nextText();
				} else if (parser.getName().equals("group")) {
					energyItems = new ArrayList<EnergyItem>();
				} else if (parser.getName().equals("item")) {
					energyitem = new EnergyItem();

				} else if (parser.getName().equals("date")) {
					// With split off, or with a step other than the two handled values, the date
					// text is kept whole or left unset respectively.
					if (split) {
						if (step.equals("STEP_HOUR")) {
							// Keeps the text after the first space: "A B" gives "B".
							String[] dates = parser.nextText().split(" ");
							energyitem.date = dates[1];
						} else if (step
								.equals("STEP_DAY")) {
							// Keeps the third dash-separated part: "X-Y-Z" gives "Z".
							String[] dates = parser.nextText().split("-");
							energyitem.date = dates[2];
						}
					} else {
						energyitem.date = parser.nextText();
					}

				} else if (parser.getName().equals("value")) {
					// Float.valueOf throws NumberFormatException on non-numeric text, and that
					// exception leaves the method.
					energyitem.value = Float.valueOf(parser.nextText());
				} else if (parser.getName().equals("time")) {
					energyitem.time = parser.nextText();
					// An item joins the list only when its time tag arrives, so time must be the
					// last tag of each item; items without time are left out.
					energyItems.add(energyitem);
				}
				break;
			}
			type = parser.next();
		}
		energy.energyItems = energyItems;
		return energy;
	}

	/**
	 * Builds a Timing whose task list holds TimingItems, each with a device list; containers are
	 * attached to their parents the moment they open.
	 */
	public static Timing getWeekTimingInfo(InputStream in) throws Exception {
		Timing timing = new Timing();
		ArrayList<TimingItem> timingItems = null;
		TimingItem timingItem = null;
		ArrayList<Devinfo> devinfos = null;
		Devinfo devinfo = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
				.next()) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					timing.error = parser.nextText();
				} else if (parser.getName().equals("error_info")) {
					timing.error_info = parser.nextText();
				}

				else if (parser.getName().equals("tasklist")) {
					timingItems = new ArrayList<TimingItem>();
					// Attaching the list before it is filled means tasks added later are already
					// visible through timing.
					timing.timgingItems = timingItems;
				} else if (parser.getName().equals("task")) {
					timingItem = new TimingItem();
					// The task is in the list at once, so task fields that follow change an object
					// the list already holds.
					timingItems.add(timingItem);
				} else if (parser.getName().equals("devlist")) {
					devinfos = new ArrayList<Devinfo>();
					// Attaches a fresh device list to the current task; mac and subdevids then go
					// into the latest devinfo of that list.
					timingItem.devinfos = devinfos;
				} else if (parser.getName().equals("devinfo")) {
					devinfo = new Devinfo();
					devinfos.add(devinfo);
				} else if (parser.getName().equals("mac")) {
					devinfo.mac = parser.nextText();
				} else if (parser.getName().equals("subdevids")) {
					devinfo.subdevids = parser.nextText();

				} else if (parser.getName().equals("taskid")) {
					// Task field tags are routed by name only, so they land in the most recent
					// task even if they come after its devlist.
					timingItem.taskid = parser.nextText();
				} else if (parser.getName().equals("time")) {
					timingItem.time = parser.nextText();
				} else if (parser.getName().equals("command")) {
					timingItem.command = parser.nextText();
				} else if (parser.getName().equals("repeat")) {
					timingItem.repeat = parser.nextText();
				} else if (parser.getName().equals("period")) {
					timingItem.period = parser.nextText();
				} else if (parser.getName().equals("status")) {
					timingItem.status = parser.nextText();
				}
				break;

			case XmlPullParser.END_TAG:
				break;
			}
		}
		// The whole parsed result is logged through Timing.toString before it is returned.
		Log.i(TAG, timing.toString());
		return timing;
	}

	/**
	 * Reads the whole stream in 512-byte chunks and logs it as one string, using the platform
	 * default charset; afterwards the stream is consumed and cannot be parsed again.
	 */
	public static void readInputStream(InputStream is) {
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[512];
			try {
				int c = is.read(b);

				// read returns -1 at end of stream; only the c bytes actually read in each pass
				// are copied out.
				while (c != -1) {
					baos.write(b, 0, c);
					c = is.read(b);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			com.itotem.loghandler.Log.i(TAG, new String(baos.toByteArray()));
		}
	}

	/**
	 * Collects DevUserBoundInfo entries from dev elements plus the result error fields, then calls
	 * buildUserDevMap before returning.
	 */
	public static FamilyMember parseFamilyMember(InputStream is)
			throws AppException {
		FamilyMember memeber = new FamilyMember();
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(is, "UTF-8");
			int evtType = xmlParser.getEventType();

			Result meta = null;
			DevUserBoundInfo devInfo = null;
			do {
				// The name is read before the switch; on events without a name it can be null, but
				// only the tag branches below dereference it.
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// Uses contains, so any tag whose name includes result starts a new Result;
					// error and error_info are only recorded once such a tag has been seen.
					if (tag.contains("result")) {
						meta = new Result();
						memeber.result = (meta);
					} else if (memeber.result != null) {
						if (tag.equalsIgnoreCase("error")) {
							meta.setErrorCode(xmlParser.nextText().trim());
						} else if (tag.equalsIgnoreCase("error_info")) {
							meta.setErrorMessage(xmlParser.nextText().trim());
						}
					}

					// This check also runs after the result branch; the dev, userid, id and name
					// checks are case-insensitive.
					if (tag.equalsIgnoreCase("dev")) {
						devInfo = new DevUserBoundInfo();
					}
					// Tags before the first dev are skipped here; once a dev has been seen,
					// devInfo stays set, and later userid, id or name tags write into the latest
					// entry.
					if (devInfo == null) {
						break;
					}
					if (tag.equalsIgnoreCase("userid")) {
						devInfo.userId = (xmlParser.nextText().trim());
					}
					if (tag.equalsIgnoreCase("id")) {
						devInfo.mac = (xmlParser.nextText().trim());
					}
					if (tag.equalsIgnoreCase("name")) {
						devInfo.devName = (xmlParser.nextText().trim());
					}
					break;
				case XmlPullParser.END_TAG:
					// The entry is stored when dev closes, after its children have filled it; dev
					// has child elements, so its END_TAG is seen here rather than consumed by
					// nextText.
					if (tag.equalsIgnoreCase("dev")) {
						memeber.getData().add(devInfo);
					}
					break;
				}
				evtType = xmlParser.next();
			} while (evtType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			// Parser errors are rethrown as AppException.xml and read errors as AppException.io,
			// so callers only deal with AppException.
			throw AppException.xml(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} finally {
			// The stream is closed on every path; if close itself fails, that AppException
			// replaces any exception already leaving the try block.
			try {
				is.close();
			} catch (IOException e) {
				throw AppException.io(e);
			}
		}
		// Runs only after parsing succeeded, on the complete list of devices.
		memeber.buildUserDevMap();
		return memeber;
	}

	/**
	 * Reads error, error_info and funid into one BoundDevFuncResult, matching the tag names
	 * case-insensitively.
	 */
	public static BoundDevFuncResult parseDevMainFunc(InputStream is)
			throws AppException {
		XmlPullParser xmlParser = Xml.newPullParser();
		BoundDevFuncResult result = new BoundDevFuncResult();
		try {
			xmlParser.setInput(is, "UTF-8");
			int evtType = xmlParser.getEventType();
			do {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// The three checks are separate ifs, but they compare the name captured before
					// nextText, so at most one of them matches per event.
					if (tag.equalsIgnoreCase("error")) {
						result.setErrorCode(xmlParser.nextText());
					}
					if (tag.equalsIgnoreCase("error_info")) {
						result.setErrorMessage(xmlParser.nextText());
					}
					if (tag.equalsIgnoreCase("funid")) {
						// A repeated funid tag overwrites the earlier value, so the last one wins.
						result.funcId = (xmlParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = xmlParser.next();
			} while (evtType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				throw AppException.io(e);
			}
		}
		return result;
	}

	/**
	 * 解析消息接收
	 */
	public static ArrayList<MessageInfo> parseMessage(InputStream is)
			throws Exception {
		// MessageInfo entries in document order; error and error_info are only logged, never
		// returned.
		ArrayList<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
		MessageInfo messageInfo = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					com.itotem.loghandler.Log.i("error", parser.nextText());
				}
				if ("error_info".equals(parser.getName())) {
					com.itotem.loghandler.Log.i("error_info", parser.nextText());
				}
				// A message_number of 0 makes the method return null instead of an empty list; a
				// caller has to handle both results.
				if (parser.getName().equals("message_number")
						&& parser.nextText().equals("0")) {
					return null;
				}
				if (parser.getName().equals("messagelist")) {
					// Only logs; the result list already exists before the loop starts.
					com.itotem.loghandler.Log.i("messagelist", "创建集合");

				}

				if (parser.getName().equals("msg")) {
					messageInfo = new MessageInfo();
				}
				// Content is written into the message opened by the latest msg tag.
				if (parser.getName().equals("messagcontent")) {
					String messagContent = parser.nextText().trim();
					messageInfo.setMessagContent(messagContent);
				}
				if (parser.getName().equals("messagtime")) {
					messageInfo.setMessagTime(parser.nextText());
					// A message is added when messagtime arrives, so messagtime must come last
					// within each msg; messages without it are left out.
					messageInfos.add(messageInfo);
				}
				break;
			}
			type = parser.next();
		}

		return messageInfos;
	}

	/**
	 * Returns the error and error_info texts in the order they appear, for example [code, message]
	 * when error comes first.
	 */
	public static ArrayList<String> parseBoundAirInfo(InputStream is)
			throws AppException {
		ArrayList<String> info = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("error")) {
						info.add(parser.nextText());
					} else if (parser.getName().equals("error_info")) {
						info.add(parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			throw AppException.io(e);
		}

		return info;
	}

	/**
	 * Collects error, error_info and classid texts in document order; a caller reading by index
	 * depends on that order, for example index 2 is the classid when all three are present once.
	 */
	public static ArrayList<String> parseChangeClass(InputStream is)
			throws Exception {
		ArrayList<String> info = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.add(parser.nextText());
				}
				if (parser.getName().equals("error_info")) {
					info.add(parser.nextText());
				}
				if (parser.getName().equals("classid")) {
					info.add(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}

		return info;
	}

	/**
	 * Like parseDevMainFunc, but reads classid into ChangeGroupResult and matches tag names
	 * case-insensitively.
	 */
	public static ChangeGroupResult parseChangeGroup(InputStream is)
			throws Exception {
		XmlPullParser xmlParser = Xml.newPullParser();
		ChangeGroupResult result = new ChangeGroupResult();
		try {
			xmlParser.setInput(is, "UTF-8");
			int evtType = xmlParser.getEventType();
			do {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if (tag.equalsIgnoreCase("error")) {
						result.setErrorCode(xmlParser.nextText());
					}
					if (tag.equalsIgnoreCase("error_info")) {
						result.setErrorMessage(xmlParser.nextText());
					}
					if (tag.equalsIgnoreCase("classid")) {
						result.classId = (xmlParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = xmlParser.next();
			} while (evtType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} finally {
			// Closes the stream whether or not parsing failed; a failure of close is rethrown as
			// AppException.io.
			try {
				is.close();
			} catch (IOException e) {
				throw AppException.io(e);
			}
		}
		return result;
	}

	/**
	 * Copies each known leaf tag of the response onto one User; tag names must match exactly, and
	 * a repeated tag keeps its last value.
	 */
	public static User parseUserInfo(InputStream is) throws Exception {
		User user = new User();

		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(is, "UTF-8");

		int type = parser.getEventType();

		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					user.error = parser.nextText();
				} else if (parser.getName().equals("error_info")) {
					user.error_info = parser.nextText();
				} else if (parser.getName().equals("user")) {
					user.setUser(parser.nextText());
				} else if (parser.getName().equals("nickname")) {
					user.setNickname(parser.nextText());
				} else if (parser.getName().equals("sex")) {
					user.setSex(parser.nextText());
				} else if (parser.getName().equals("family")) {
					user.setFamily(parser.nextText());
				} else if (parser.getName().equals("province")) {
					user.setProvince(parser.nextText());
				} else if (parser.getName().equals("city")) {
					user.setCity(parser.nextText());
				} else if (parser.getName().equals("usertype")) {
					user.setUsertype(parser.nextText());
				} else if (parser.getName().equals("document_type")) {
					user.setDocument_type(parser.nextText());
				} else if (parser.getName().equals("document_number")) {
					user.setDocument_number(parser.nextText());
				} else if (parser.getName().equals("address")) {
					user.setAddress(parser.nextText());
				} else if (parser.getName().equals("zip")) {
					user.setZip(parser.nextText());
				} else if (parser.getName().equals("phone")) {
					user.setPhone(parser.nextText());
				} else if (parser.getName().equals("mobile")) {
					user.setMobile(parser.nextText());
				} else if (parser.getName().equals("email")) {
					user.setEmail(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return user;
	}

	/**
	 * Returns error and error_info texts in document order, giving an empty list when neither tag
	 * is present.
	 */
	public static ArrayList<String> parseChangePassword(InputStream is)
			throws Exception {
		ArrayList<String> info = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.add(parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					info.add(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}

		return info;
	}

	/**
	 * Returns the curves grouped under the keys system_list and custom_list; a key is missing when
	 * its list tag does not appear in the response.
	 */
	public static Map<String, ArrayList<SleepLine>> parseGetAllSleepCurveInfo(
			InputStream is) throws Exception {
		Map<String, ArrayList<SleepLine>> sleeps = new HashMap<String, ArrayList<SleepLine>>();
		ArrayList<SleepLine> sleep = null;
		SleepLine sleepline = null;
		XmlPullParser parser = Xml.newPullParser();
		// Tells which list is open, so each curve is marked as system or custom according to the
		// list tag that came before it most recently.
		boolean isSystemSleepLine = false;
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					com.itotem.loghandler.Log.i("error", parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					com.itotem.loghandler.Log.i("error_info", parser.nextText());
				} else if (parser.getName().equals("system_sleep_curve_list")) {
					sleep = new ArrayList<SleepLine>();
					// The list goes into the map before it is filled; a second list tag with the
					// same name replaces the earlier entry.
					sleeps.put("system_list", sleep);
					isSystemSleepLine = true;
				} else if (parser.getName().equals("curve")) {
					sleepline = new SleepLine();
					// A curve goes into whichever list was opened last, so a curve tag before any
					// list tag has no list to go into.
					sleep.add(sleepline);
					sleepline.isSystemSleepLine = isSystemSleepLine;
				} else if (parser.getName().equals("id")) {
					sleepline.setId(parser.nextText());
				} else if (parser.getName().equals("name")) {
					sleepline.setName(parser.nextText());
				} else if (parser.getName().equals("week")) {
					sleepline.setWeek(parser.nextText());
				} else if (parser.getName().equals("data")) {
					sleepline.setData(parser.nextText());
				} else if (parser.getName().equals("custom_sleep_curve_list")) {
					sleep = new ArrayList<SleepLine>();
					sleeps.put("custom_list", sleep);
					isSystemSleepLine = false;
				}
				break;
			}
			type = parser.next();
		}
		return sleeps;
	}

	/**
	 * Maps error, error_info and curve_id to their texts under the same key names; a repeated tag
	 * overwrites the earlier value.
	 */
	public static Map<String, String> parserAddSleepCurveInfo(InputStream is)
			throws Exception {
		Map<String, String> info = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.put("error", parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					info.put("error_info", parser.nextText());
				} else if (parser.getName().equals("curve_id")) {
					info.put("curve_id", parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * Maps error and error_info to their texts; tags not present are absent from the map.
	 */
	public static Map<String, String> parserUpdateSleepCurveInfo(InputStream is)
			throws Exception {
		Map<String, String> info = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.put("error", parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					info.put("error_info", parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * Builds the executing curves in document order; error tags are matched but their text is not
	 * read.
	 */
	public static ArrayList<SleepLine> parserGetExecuteSleepCurve(
			InputStream is) throws Exception {
		ArrayList<SleepLine> sleeps = new ArrayList<SleepLine>();
		SleepLine sleepLine = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
				} else if (parser.getName().equals("error_info")) {
				} else if (parser.getName().equals("curve")) {
					sleepLine = new SleepLine();
				} else if (parser.getName().equals("id")) {
					sleepLine.setId(parser.nextText());
				} else if (parser.getName().equals("name")) {
					sleepLine.setName(parser.nextText());
				} else if (parser.getName().equals("data")) {
					sleepLine.setData(parser.nextText());
				} else if (parser.getName().equals("week")) {
					sleepLine.setWeek(parser.nextText());
					// A curve is added only when its week tag arrives, so week must be its last
					// field; a curve without week is left out.
					sleeps.add(sleepLine);
				}
				break;
			}
			type = parser.next();
		}
		return sleeps;
	}

	/**
	 * Maps each curve object to the mac value most recently read before that curve started.
	 */
	public static HashMap<SleepLine, String> parserGetExecuteSleepCurveForMac(
			InputStream is) throws Exception {
		HashMap<SleepLine, String> sleepCurveMap = new HashMap<SleepLine, String>();
		SleepLine sleepLine = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		String mac = "";
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
				} else if (parser.getName().equals("error_info")) {
				} else if (parser.getName().equals("mac")) {
					// Applies to every curve that follows until the next mac tag.
					mac = parser.nextText();
				} else if (parser.getName().equals("curve")) {
					sleepLine = new SleepLine();
					// The curve is put into the map as soon as it opens, and its fields are filled
					// in afterwards by the id, name, data and week tags.
					sleepCurveMap.put(sleepLine, mac);
				} else if (parser.getName().equals("id")) {
					sleepLine.setId(parser.nextText());
				} else if (parser.getName().equals("name")) {
					sleepLine.setName(parser.nextText());
				} else if (parser.getName().equals("data")) {
					sleepLine.setData(parser.nextText());
				} else if (parser.getName().equals("week")) {
					sleepLine.setWeek(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return sleepCurveMap;
	}

	/**
	 * Splits devinfo entries into a cloud list and a sleepline list, based on which of those
	 * sections was opened most recently.
	 */
	public static AutoSetResult parseExtra(InputStream in) throws AppException {
		AutoSetResult result = new AutoSetResult();
		ArrayList<Devinfo> cloudDevinfo = null;
		ArrayList<Devinfo> sleeplineDevinfo = null;
		Devinfo devinfo = null;
		// Set by the section start tag and read when each devinfo closes, so a devinfo goes into
		// the list of the section it appears in.
		boolean isCloud = false;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("error")) {
						result.setErrorCode(parser.nextText());
					} else if (parser.getName().equals("error_info")) {
						result.setErrorMessage(parser.nextText());
					} else if (parser.getName().equals("cloud")) {
						// A new list per section tag; it is only published to the result when that
						// section's closing tag is reached.
						cloudDevinfo = new ArrayList<Devinfo>();
						isCloud = true;
					} else if (parser.getName().equals("sleepline")) {
						sleeplineDevinfo = new ArrayList<Devinfo>();
						isCloud = false;
					} else if (parser.getName().equals("devinfo")) {
						devinfo = new Devinfo();
					} else if (parser.getName().equals("mac")) {
						// mac and subdevids are read with nextText, so their END_TAG events are
						// consumed and never reach the END_TAG branch below.
						devinfo.mac = parser.nextText();
					} else if (parser.getName().equals("subdevids")) {
						devinfo.subdevids = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// If a section never closes, its result field is never set.
					if (parser.getName().equals("cloud")) {
						result.cloudDevinfo = cloudDevinfo;
					} else if (parser.getName().equals("sleepline")) {
						result.sleeplineDevinfo = sleeplineDevinfo;
					} else if (parser.getName().equals("devinfo")) {
						if (isCloud) {
							cloudDevinfo.add(devinfo);
						} else {
							sleeplineDevinfo.add(devinfo);
						}
					}
					break;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw AppException.xml(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw AppException.io(e);
		}
		return result;
	}

	/**
	 * Returns one ActiveInfo per info element in document order; error tags are matched but not
	 * read.
	 */
	public static ArrayList<ActiveInfo> parserGetActiveInfo(InputStream is)
			throws Exception {
		ArrayList<ActiveInfo> activeS = new ArrayList<ActiveInfo>();
		ActiveInfo activeInfo = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {

				} else if (parser.getName().equals("error_info")) {

				} else if (parser.getName().equals("info")) {
					activeInfo = new ActiveInfo();
					// The entry is added as soon as info opens; mac, id, ids and time then fill
					// the latest entry.
					activeS.add(activeInfo);
				} else if (parser.getName().equals("mac")) {
					activeInfo.mac = parser.nextText();
				} else if (parser.getName().equals("id")) {
					activeInfo.setId(parser.nextText());
				} else if (parser.getName().equals("ids")) {
					activeInfo.ids = parser.nextText();
				} else if (parser.getName().equals("time")) {
					activeInfo.time = parser.nextText();
				}
				break;
			}
			type = parser.next();
		}
		return activeS;
	}

	/**
	 * Fills one Update from the response; appversion is parsed as an integer.
	 */
	public static Update parseUpadateApp(InputStream in) throws Exception {
		Update update = new Update();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					update.error = parser.nextText();
				} else if (parser.getName().equals("error_info")) {
					update.error_info = parser.nextText();
				} else if (parser.getName().equals("appid")) {
					update.appid = parser.nextText();
				} else if (parser.getName().equals("appversion")) {
					// Integer.valueOf throws NumberFormatException on non-numeric text, and the
					// exception leaves the method.
					update.appversion = Integer.valueOf(parser.nextText());
				} else if (parser.getName().equals("apppath")) {
					update.apppath = parser.nextText();
				} else if (parser.getName().equals("ismust")) {
					update.ismust = parser.nextText();
				}
				break;
			}
			type = parser.next();
		}
		return update;
	}

	/**
	 * Maps error and error_info to their texts; other tags are ignored.
	 */
	public static Map<String, String> parserUpdateLog(InputStream is)
			throws Exception {
		Map<String, String> info = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.put("error", parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					info.put("error_info", parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * Joins the text of every asr_text element in order with no separator, so "a" then "b" gives
	 * "ab"; the result is empty when there is none.
	 */
	public static String parseVoiceCommand(InputStream in) throws AppException {
		StringBuilder sb = new StringBuilder();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("asr_text")) {
						sb.append(parser.nextText());
					}

					break;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw AppException.xml(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw AppException.io(e);
		}
		return sb.toString();
	}

	/**
	 * Returns the error and error_info texts in document order.
	 */
	public static ArrayList<String> sendFeedBackResult(InputStream is)
			throws Exception {
		ArrayList<String> info = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.add(parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					info.add(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * Builds the feedback list; each item may carry up to nine picture URLs gathered into a list
	 * of its own.
	 */
	public static FeedBack getFeedBackResult(InputStream in) throws Exception {
		FeedBack mFeedBack = new FeedBack();
		ArrayList<FeedBackItem> feedBackList = null;
		ArrayList<String> imageList = null;
		FeedBackItem mFeedBackItem = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					mFeedBack.error = parser.nextText();
				} else if (parser.getName().equals("error_info")) {
					mFeedBack.error_info = parser.nextText();
				} else if (parser.getName().equals("message_info_list")) {
					// Creates the list that message_info_node entries go into; the result field
					// stays null when this tag is missing.
					feedBackList = new ArrayList<FeedBackItem>();
				} else if (parser.getName().equals("message_info_node")) {
					mFeedBackItem = new FeedBackItem();
					// Exact name matching keeps message_info, message_info_list and
					// message_info_node apart.
					feedBackList.add(mFeedBackItem);
				} else if (parser.getName().equals("suggestion_id")) {
					mFeedBackItem.suggestion_id = parser.nextText();
				} else if (parser.getName().equals("message_info")) {
					mFeedBackItem.message_info = parser.nextText();
				} else if (parser.getName().equals("flag")) {
					// Integer.parseInt throws NumberFormatException when the flag text is not an
					// integer.
					mFeedBackItem.flag = Integer.parseInt(parser.nextText());
				} else if (parser.getName().equals("createdate")) {
					mFeedBackItem.createdate = parser.nextText();
					System.out.println("createdate:" + mFeedBackItem.createdate);
				} else if (parser.getName().equals("pic1_url")) {
					// pic1_url starts a new picture list for the current item, so pic2_url to
					// pic9_url add to the list opened by the latest pic1_url.
					imageList = new ArrayList<String>();
					mFeedBackItem.picList = imageList;
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic2_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic3_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic4_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic5_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic6_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic7_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic8_url")) {
					imageList.add(parser.nextText());
				} else if (parser.getName().equals("pic9_url")) {
					imageList.add(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		// Assigned after the loop; the items were added to this list during the walk.
		mFeedBack.message_info_list = feedBackList;
		return mFeedBack;
	}

	/**
	 * Copies each known weather tag onto one WeatherInfo; city and cityid are different tags, and
	 * exact matching keeps them apart.
	 */
	public static WeatherInfo parseWeatherInfo(InputStream in)
			throws AppException {
		WeatherInfo result = new WeatherInfo();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("error")) {
						result.setErrorCode(parser.nextText());
					} else if (parser.getName().equals("error_info")) {
						result.setErrorMessage(parser.nextText());
					} else if (parser.getName().equals("cityid")) {
						result.cityid = (parser.nextText());
					} else if (parser.getName().equals("city")) {
						result.city = (parser.nextText());
					} else if (parser.getName().equals("temp")) {
						result.temp = parser.nextText();
					} else if (parser.getName().equals("wd")) {
						result.wd = (parser.nextText());
					} else if (parser.getName().equals("ws")) {
						result.ws = (parser.nextText());
					} else if (parser.getName().equals("sd")) {
						result.sd = (parser.nextText());
					} else if (parser.getName().equals("wse")) {
						result.wse = (parser.nextText());
					} else if (parser.getName().equals("time")) {
						result.time = parser.nextText();
					} else if (parser.getName().equals("radar")) {
						result.radar = (parser.nextText());
					} else if (parser.getName().equals("weather")) {
						result.weather = (parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw AppException.xml(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw AppException.io(e);
		}
		return result;
	}

	/**
	 * Returns the error, error_info and pic_base64 texts in document order, so the picture text
	 * sits at index 2 when all three are present once.
	 */
	public static ArrayList<String> getFeedBackPictureResult(InputStream is)
			throws Exception {
		ArrayList<String> info = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("error")) {
					info.add(parser.nextText());
				} else if (parser.getName().equals("error_info")) {
					info.add(parser.nextText());
				} else if (parser.getName().equals("pic_base64")) {
					info.add(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

}
