/*
 * Module holds one air-conditioning unit's identity, its sub-devices sorted and split into groups,
 * and its socket link to the unit. A link is either local, opened here by connect to port 56800
 * and retried on a backoff timer, or remote, adopted through initSocket. Once a local socket is
 * built, a listener thread decodes incoming frames while a keep-alive timer sends a probe every 80
 * seconds. exeCommand encodes commands through uwtSdk and writes them to the shared output stream.
 * The listener, the timers and callers all share cmdExecuting, timeOutCounter, sdk and the
 * streams, and countGroup must run after devs is filled.
 */
package com.galdarix.internet.smartairV1.app.bean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.dao.HaierProvider;
import com.galdarix.internet.smartairV1.app.utils.ByteUtil;
import com.galdarix.internet.smartairV1.app.utils.ResourceUtil;
import com.galdarix.internet.smartairV1.app.utils.SNGenerator;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备实体
 */
public class Module extends Result{

	public enum ClientConnectedStatus{
		
		LOCAL, //本地连接
		REMOTE, //远程连接
		NONE //初始状态
		
	}
	
	/**
	 * Gates both the listener loop and keep-alive sends; release clears it for a local link and
	 * buildSocketAndStartListen sets it again.
	 */
	private boolean cmdExecuting = true; //是否正在执行命令
	private static final String TAG = "Module";
	/**
	 * Minute-precision format used to time-stamp stored alarm messages.
	 */
	private static SimpleDateFormat LogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private transient Timer connTimer; //连接重试定时器
	/**
	 * In minutes, derived by doConnect as a power of two.
	 */
	private Long delayTime; //重新连接的延迟时间
	/**
	 * Number of doConnect calls since the last local release; it is the exponent of the retry
	 * delay.
	 */
	private int timeCalledTime = 0; //定时器调用计算
	public String name; //设备名称
	public String tname; //设备型号
	public String mac; //mac码
	public String mname; //模块名称
	public String city; //城市
	public String province; //省份
	public String ip; //IP地址
	public ClientConnectedStatus clientConnectedStatus = ClientConnectedStatus.NONE; //客户端连接状态
	/**
	 * Only set through setOnline; isRemote needs it as well as a REMOTE status.
	 */
	private boolean online; //是否在线
	public ArrayList<DevStInfo> devs = new ArrayList<DevStInfo>(); //设备数组
	public ArrayList<Group> groups = new ArrayList<Group>(); //分组数组
	/**
	 * Filled by countGroup with devices whose groupId is null.
	 */
	public ArrayList<DevStInfo> noGroupDevs = new ArrayList<DevStInfo>(); //未被分组的设备
 	public transient AppContext context; //上下文
	public transient Socket socket; //网络Socket通道
	public transient InputStream in; //输入流
	public transient OutputStream out; //输出流
	private transient Timer timer; //定时器
	/**
	 * Replaced on every exeCommand, so the listener decodes frames with whichever instance the
	 * latest command created.
	 */
	private transient uwtSdk sdk; //调用Sdk核心
	/**
	 * Counts keep-alive ticks; a matching keep-alive reply from the unit resets it to 0.
	 */
	private int timeOutCounter = 0; //超时计数器
	
	/**
	 * 是否是远程链接
	 * @return
	 */
	public boolean isRemote(){
		
		return clientConnectedStatus == ClientConnectedStatus.REMOTE && isOnline();
		
	}
	
	/**
	 * 添加设备
	 * @param dev
	 */
	public void addDev(DevStInfo dev){
		
		devs.add(dev);
		
	}
	
	/**
	 * 设置是否者在线
	 * @param online
	 */
	public void setOnline(boolean online){
		
		this.online = online;
		
	}
	
	/**
	 * 设置分组
	 */
	public void countGroup(){
		
		// Orders devices by numeric subId, so "2" sorts before "10" (2 - 10 < 0), unlike a string
		// sort.
		Collections.sort(devs, new Comparator<DevStInfo>() {

			@Override
			public int compare(DevStInfo lhs, DevStInfo rhs) {
				
				// Stays 0 when either subId is not an integer, so such a device compares equal to
				// every other.
				int result = 0;
				
				try{
				
					int left = Integer.parseInt(lhs.subId);
					int right = Integer.parseInt(rhs.subId);
					
					result = left - right;
					
				}catch(NumberFormatException exception){
					
			
					
				}
				
				return result;
			}
			
		});
		
		// Appends to groups and noGroupDevs as they stand; neither list is cleared first.
		for(DevStInfo devStInfo : devs){
			
			Group group = null;
			
			//如果没有groupId，那么直接将设备加入到指定的数组之中
			if(devStInfo.groupId == null){
				
				noGroupDevs.add(devStInfo);
				
				continue;
			}
			
			//判断group是否在当前的设备数组之中
			if(!isGroupIdInGroup(devStInfo.groupId)){
				
				// The first device carrying a new groupId creates the group and supplies its name;
				// later devices with that id join it in sorted order.
				group = new Group();
				group.setId(devStInfo.groupId);
				group.setGroupName(devStInfo.groupName);
				
				groups.add(group);
				
			}else{
				
				group = findGroupById(devStInfo.groupId);
				
			}
			
			group.add(devStInfo);
			
		}
				
	}
	
	/**
	 * 根据groupid查找分组
	 * @param groupId
	 * @return
	 */
	public Group findGroupById(String groupId){
		
		for(Group group : groups){
			
			if(group.getId().equals(groupId)){
				
				return group;
				
			}
			
		}

		return null;
		
	}
	
	/**
	 * 判断group是否在当前的group数组之中
	 * @return
	 */
	private boolean isGroupIdInGroup(String groupId){
		
		boolean result = false;
		
		int groupSize = groups.size();
		
		for(int index = 0; index < groupSize; index++){
			
			if(groups.get(index).getId().equals(groupId)){
				
				result = true;
				
				break;
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * 根据设备ID查找设备
	 * @param subDevId
	 * @return
	 */
	public DevStInfo findDevById(String subDevId) {
		DevStInfo result = null;
		// subDevId must be non-null; null entries are skipped and the first match wins.
		for (DevStInfo devStInfo : devs) {
			if (devStInfo != null) {
				if (subDevId.equals(devStInfo.subId)) {
					result = devStInfo;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 查找后一个设备
	 * @param groupId
	 * @param subDevId
	 * @return
	 */
	public DevStInfo getNextDev(String groupId, String subDevId) {
		DevStInfo result = null;
		// groupId must name a group countGroup built, since the result is used without a null
		// check.
		Group group = findGroupById(groupId);
		int groupSize = group.size();
		for (int index = 0; index < groupSize; index++) {
			DevStInfo devStInfo = group.getDev(index);
			if (devStInfo != null) {
				if (devStInfo.subId.equals(subDevId)) {
					// Takes whatever Group.getDev returns for the position after the match.
					result = group.getDev(index+1);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 查找前一个设备
	 * @param groupId
	 * @param subDevId
	 * @return
	 */
	public DevStInfo getPreDev(String groupId, String subDevId) {
		DevStInfo result = null;
		Group group = findGroupById(groupId);
		int groupSize = group.size();
		for (int index = 0; index < groupSize; index++) {
			DevStInfo devStInfo = group.getDev(index);
			if (devStInfo != null) {
				if (devStInfo.subId.equals(subDevId)) {
					result = group.getDev(index-1);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 连接方法
	 * @param ip
	 * @param port
	 */
	public void connect(String ip, int port) {
		Log.i(TAG, "connect with ip & port" + ip + "&" + port);
		// Releasing first drops any previous local socket and timers and resets timeCalledTime, so
		// the first attempt starts at once.
		release();
		// With an empty ip nothing is scheduled and the link stays released.
		if (!TextUtils.isEmpty(ip)) {
			this.ip = ip;
			doConnect();
		}
	}
	
	/**
	 * 触发断开方法
	 */
	public void release() {
		Log.i(TAG, "release");
		// Only a local link is torn down; a remote link and its streams are left as they are.
		if (clientConnectedStatus == ClientConnectedStatus.LOCAL) {
			cmdExecuting = false;
			delayTime = 0L;
			timeCalledTime = 0;
			if (connTimer != null) {
				connTimer.cancel();
				connTimer = null;
			}
			if (timer != null) {
				timer.cancel();
				timeOutCounter = 0;
			}
			try {
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				// Reached only if every close succeeds; an IOException leaves the status LOCAL.
				clientConnectedStatus = ClientConnectedStatus.NONE;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isOnline() {
		return online;
	}
	
	/**
	 * 触发连接方法
	 */
	private void doConnect() {
		// Backoff trace: after release connTimer is null, so the first call uses 0 minutes; after
		// five failures the second call waits 2^1 = 2 minutes, the third 4.
		delayTime = (long) Math.pow(2, timeCalledTime);
		Log.i(TAG, "doConnnect:" + delayTime);
		if (connTimer != null) {
			connTimer.cancel();
		} else {
			delayTime = 0L;
		}
		connTimer = new Timer("conn-Timer");
		// First run comes after delayTime minutes, then every 120000 ms until a run succeeds and
		// cancels the timer.
		connTimer.schedule(new TimerTask() {
			
			private int reconnTime = 0;

			@Override
			public void run() {
				// Each run makes up to five back-to-back attempts.
				while (reconnTime < 5) {
					try {
						Log.i(TAG, "reconnTime: " + reconnTime);
						buildSocketAndStartListen();
						// Success stops both this task and its timer.
						cancel();
						connTimer.cancel();
						break;
					} catch (Exception e) {
						Log.e(TAG, "socket build Error" + e.getMessage());
						reconnTime ++;
					}
				}
				if (reconnTime == 5) {
					// Five failures start a fresh timer with the next, doubled, delay.
					doConnect();
				}
			}
		}, delayTime * 60 * 1000, 120000);
		timeCalledTime++;
	}
	
	/**
	 * socket以及创建以及监听方法
	 * @throws Exception
	 */
	public void buildSocketAndStartListen() throws Exception {
		Log.i(TAG, "buildSocketAndStartListen");
		// A failure throws to the retry loop in doConnect.
		socket = new Socket(ip , 56800);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		Log.i(TAG, "Local Socket has built");
		// Status, counter and flag are reset before listening, because the listener loops only
		// while cmdExecuting is true.
		clientConnectedStatus = ClientConnectedStatus.LOCAL;
		timeOutCounter = 0;
		cmdExecuting = true;
		// The listener starts before the first keep-alive is sent, so its reply can be read.
		if (isReadable()) {
			startListen();
		}
		if (isExecutable()) {
			sendKeepAlivePack();
		}
	}
	
	/**
	 * 判断设备是否可以操作
	 * @return boolean
	 */
	public boolean isCanOper(){
		// Reads as ((remote or local) and executable) or virtual, so a virtual context allows
		// operation with no socket.
		return (isRemote() || isLocal()) && isExecutable() || context.isVirtual;
	}
	
	/**
	 * 判断是否是本地连接
	 * @return boolean
	 */
	public boolean isLocal(){
		return clientConnectedStatus == ClientConnectedStatus.LOCAL;
	}
	
	
	/**
	 * 判断是否可以输出
	 * @return
	 */
	public boolean isExecutable(){
		return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && out != null;
	}
	
	/**
	 * 判断是否可以输入
	 * @return
	 */
	public boolean isReadable(){
		return socket != null && socket.isConnected() && in != null && !socket.isInputShutdown();
	}
	
	/**
	 * 发送心跳包
	 */
	public void sendKeepAlivePack(){
		
		// Replaces any earlier keep-alive timer so only one runs.
		if(timer != null){
			
			timer.cancel();
			timeOutCounter = 0;
			
		}
		timer = new Timer();
		// Runs at once, then every 80 s; with no reply, ticks at 0, 80 and 160 s raise the counter
		// to 3 and the tick at 240 s releases the link.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (timeOutCounter == 3) {
					Log.i(TAG, "设备无响应");
					release();
					timeOutCounter = 0;
					// Tells listeners the unit is treated as unresponsive.
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.galdarix.internet.smartairV1.action.REFRESH"));
					cancel();
					timer.cancel();
				}
				try {
					if (cmdExecuting) {
						Log.i(TAG, "###KEEY-ALPACKIVE--LOCAL");
						// The keep-alive probe always uses sn 88 and sub-device "1".
						exeCommand("20e0ZW,END", 88, "1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				timeOutCounter = timeOutCounter + 1;
				Log.i(TAG, "timeOutCounter: " + timeOutCounter);
			}
			
		}, 0, 80000);
	}
	
	/**
	 * 重新建立Socket链接
	 */
	public void reConnect(){
		Log.i(TAG, "reConnect");
		// A remote link is only announced by broadcast; this class does not rebuild it.
		if (clientConnectedStatus == ClientConnectedStatus.REMOTE) {
			Log.i(TAG, "reconnect remote socket...");
			Intent i = new Intent("com.galdarix.internet.smartairV1.action.REMOTE_SOCKET_RECONNECTED");
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}else {
			try {
				// Runs on the caller's thread, which may be the listener or a timer thread.
				release();
				buildSocketAndStartListen();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动监听
	 */
	private void startListen(){
		Log.i(TAG, "startListen");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (cmdExecuting) {
						byte[] protocalNameBs = new byte[4];
						// A single read may return fewer than four bytes.
						int protocalNameLen = in.read(protocalNameBs);
						// End of stream ends the thread through the catch below.
						if (protocalNameLen < 0) throw new IOException("closed by the unit");
						int protocalName = 0;
						// A short header is logged below and its bytes are dropped.
						if (protocalNameLen == 4) {
							protocalName = ByteUtil.bytes2IntBE(protocalNameBs);
							Log.i(TAG, "Protocal-Name" + protocalName);
							//推送的保活协议
							if (protocalName == 0x5dF3) {
								// Frame is the 4-byte name plus 64 bytes of body, 68 in all.
								byte[] protocalAllData = new byte[0x44];//用来装载保活协议的数据
								byte[] protocalKeepliveData = new byte[0x40];//用来读取保活协议体的数据,因为日志输出接收到的是64所以这给定64,
								// readFully blocks until all 64 bytes arrive; an EOFException ends
								// the thread.
								new DataInputStream(in).readFully(protocalKeepliveData);//读取保活的数据
                                System.arraycopy(protocalNameBs, 0, protocalAllData, 0, protocalNameBs.length);//将保活的协议名复制进去
                                System.arraycopy(protocalKeepliveData, 0, protocalAllData, protocalNameBs.length, protocalKeepliveData.length);//将保活的数据复制到总的长度里面去
                                Log.i(TAG, "-------------Keep alive data-----------: " + uwtSdk.printHexString(protocalAllData));
                                String result = sdk.parse_data(protocalAllData, protocalAllData.length);
								protocalNameBs = null;
								Log.i(TAG, "-------------Keep alive data-----------: " + result);
								if (result.startsWith("CLIENT_KEEP_ALIVE")) {
									String[] resultArray = result.split(",");
									// Expected form is "CLIENT_KEEP_ALIVE,ERROR_OK,<mac>,..." with
									// more than three fields; only a reply carrying this unit's
									// mac resets the counter.
									if(resultArray.length > 3 && "ERROR_OK".equals(resultArray[1])){
										String mc = resultArray[2];
										if (mc.equals(mac)) {
											timeOutCounter = 0;
										}
									}
								}
							}
							
							//接收设备状态和告警码
							if (protocalName == 0x2714) {
								byte[] protocalStatusData = new byte[0x4c];//PROTOCAL_STATUS_HEAD_LENGTH//76
								//读取设备状态和告警码头
								new DataInputStream(in).readFully(protocalStatusData);
								int protocalStatusLen = protocalStatusData.length;
								if(protocalStatusLen == 0x4c){
									byte[] dataLen = new byte[4];
									// Bytes 0x48 to 0x4B of the header hold the body length as a
									// big-endian int.
									System.arraycopy(protocalStatusData, 0x48, dataLen, 0, dataLen.length);//拷贝数据到dataLen中,从0x48开始向后取4位
									int dataPckSize = ByteUtil.bytes2IntBE(dataLen);//dataPckSize表示的是实时状态协议的数据体的长度
									Log.i(TAG, "Protocal-Len" + dataPckSize);
									// A negative length is clamped to 0 so the array can be built.
									byte[] dataBs = new byte[Math.max(dataPckSize, 0)];
									// The body is read even when it is not parsed, so the next
									// frame starts at the right byte.
									new DataInputStream(in).readFully(dataBs);//读取实时状态协议的数据的部分
									// Only bodies of 1 to 50 bytes are decoded.
									if(dataPckSize<=50 && dataPckSize>=1){
										//总的协议数据大小
										byte[] allData = new byte[dataPckSize + 0x50];
                                        System.arraycopy(protocalNameBs, 0, allData, 0, protocalNameBs.length);
                                        System.arraycopy(protocalStatusData, 0, allData, protocalNameBs.length, protocalStatusData.length);
                                        System.arraycopy(dataBs, 0, allData, 0x50, dataPckSize);
                                        String result = sdk.parse_data(allData, allData.length);
										Log.i(TAG, "Protocal-data： " + result);
										Log.i(TAG, "Protocal-data-byte： " + uwtSdk.printHexString(allData));
										if(result.startsWith("STATUS") || result.startsWith("INVALID")){
											Intent intent = new Intent("com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE");
											intent.putExtra("com.galdarix.DEV_STATUS", result);
											LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
										}
										if(result.startsWith("ALARM")){
											// Fields used: index 1 is the unit mac, 3 the
											// sub-device, and 5 onward the alarm codes.
											String[] alarmArray = result.split(",");
											int len = alarmArray.length;
											String dev_sn = alarmArray[3];
											Log.i(TAG, "Protocal-alarm len"+ len);
											ContentResolver resolver = context.getContentResolver();
											boolean hasNewWarn = false;
											if (len >= 5) {
												for (int index = 5; index < len; index++) {
													ContentValues values = new ContentValues();
													// Each code maps to a string resource named "w_"
													// plus the code; an unknown code yields an empty
													// text and is skipped.
													String alarmContent = context.getResources().getText(ResourceUtil.getStringId(context, "w_"+alarmArray[index]), "").toString();
													if (TextUtils.isEmpty(alarmContent) || hasAlarm(alarmContent, alarmArray[1], alarmArray[3])) {
														continue;
													}
													hasNewWarn = true;
													Log.i(TAG, "【本地】收到设备: " + alarmArray[1] + " 子机: "+ alarmArray[3] +" 报警："+alarmContent);
													values.put("MESSAGECONTENT", alarmContent);//消息内容
													values.put("MESSAGETYPE", 1);//消息类型
													values.put("MESSAGEREAD", 0);//消息是否已读0表示未读
													values.put("MAC", alarmArray[1]);//设备的Mac地址
													values.put("SUBDEVID", dev_sn);//子机名
													values.put("MESSAGETIME", LogSdf.format(new Date()));//创建日志的时间
													// Inserts one unread message row per new alarm.
													ContentUris.parseId(resolver.insert(HaierProvider.Message.CONTENT_URI, values));//将数据插入到数据库中
												}
												// Broadcasts and stops the alarm when a new alarm
												// was stored or the frame carried no codes at all.
												if(hasNewWarn || len == 5){
													Intent intent = new Intent("com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE");
													intent.putExtra("com.galdarix.DEV_WARN", result);
													LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
													try {
														// Stop command goes to the alarming sub-device with
														// a fresh sequence number.
														exeCommand("20e0ZX,END", SNGenerator.sn(), dev_sn);
														Log.w(TAG, "local socket service warn stop");
													} catch (AppException e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
								}
							}
						}else {
							Log.e(TAG, "Protocal-Name-Error-receive" + protocalName);
						}
					}
				} catch (IOException e) {
					// Any read failure ends this thread and, unless release ended the link, hands
					// over to reConnect. For a local link, reConnect builds a new socket and starts a
					// new listener.
					if (cmdExecuting) {
						reConnect();
					}
				}
			}
			
		}).start();
	}
	
	/**
	 * An alarm counts as known when a stored message matches its mac, text and sub-device, so
	 * repeats add no rows.
	 */
	private boolean hasAlarm(String alarmContent, String mac, String subId) {
		boolean result = false;
		ContentResolver resolver = context.getContentResolver();
		String[] projections = new String[] { "MESSAGECONTENT" };
		String where = "MAC=? AND MESSAGECONTENT=? AND SUBDEVID=?";
		String[] selections = new String[] { mac, alarmContent, subId };
		Cursor cursor = resolver.query(HaierProvider.Message.CONTENT_URI, projections, where, selections, null);
		int size = cursor.getCount();
		cursor.close();
		if (size > 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * 设置是否终止命令
	 * 当收到告警码以后，需要将命令设置为退出状态
	 * @param cmdExecuting
	 */
	@SuppressWarnings("unused")
	public void setCmdExecuting(boolean cmdExecuting) {
		// Clearing it stops the listener after its current read and stops keep-alive sends.
		this.cmdExecuting = cmdExecuting;
	}

	/**
	 * 执行命令
	 * @param cmd
	 * @param sn
	 * @param dev_sn
	 */
	public synchronized void exeCommand(String cmd, int sn, String dev_sn) throws AppException {
		// Synchronized so the keep-alive timer, the listener and callers cannot replace sdk or
		// write frames at the same time.
		Log.i(TAG, "exeCommand with param cmd: " + cmd+" sn:"+sn+"dev_sn: "+dev_sn);
		
		sdk = new uwtSdk(0, "01c12002400081034080000000100000", 1,
						0, (clientConnectedStatus != ClientConnectedStatus.LOCAL ? 0 : 1));
		sdk.session = context.loginInfo.getSession();//登录的返回值
		sdk.mac = mac;
        // A sub-device id gets ",END" appended; an empty one is sent as "".
        String exeResult = sdk.exe_oper(cmd, sn, StringUtils.isEmpty(dev_sn) ? "": (dev_sn+",END"));
		Log.i(TAG, "exeResult: " + exeResult);
		Log.i(TAG, "testuser"+uwtSdk.printHexString(sdk.sendBuf));
		// The SDK leaves the encoded frame in sendBuf.
		exeControlCmd(sdk.sendBuf);
		
	}

	/**
	 * 执行设备控制命令
	 * @param cmd
	 * @throws AppException
	 */
	private void exeControlCmd(byte[] cmd) throws AppException {
		// When the socket cannot write, the command is dropped without error.
		if (isExecutable()) {
			try {
				out.write(cmd);//向服务器发送数据
				out.flush();//刷新
			} catch (IOException e) {//写入失败之后表现为socket断开
				// A write failure triggers reConnect before it is rethrown as an AppException.
				reConnect();
				e.printStackTrace();
				throw AppException.io(e);
			}
		}
	}

	/**
	 * @return the in
	 */
	public InputStream getIn() {
		return in;
	}

	/**
	 * @return the out
	 */
	public OutputStream getOut() {
		return out;
	}

	/**
	 * 初始化Socket对象以及输入输出流
	 * @param socket
	 * @param in
	 * @param out
	 */
	public void initSocket(Socket socket, InputStream in, OutputStream out) {
		// Adopts a socket opened elsewhere; no listener or keep-alive is started here, and release
		// leaves a remote link alone.
		Log.i(TAG, "initSocket with socket " + socket);
		try {
			clientConnectedStatus = ClientConnectedStatus.REMOTE;
			this.socket = socket;
			this.in = in;
			this.out = out;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private static void writeLogtoFile(String mylogtype, String tag, String text){
		//定义一个内存对象，用来保存时间
		Date nowtime = new Date();
		String needWriteFiel = LogSdf.format(nowtime);
		String needWriteMessage = LogSdf.format(nowtime) + " " + mylogtype + " " + tag + " " + text;
		File file = new File("/sdcard/", needWriteFiel + "Log.txt");
		try {
			FileWriter filerWriter = new FileWriter(file, true);
			BufferedWriter bufWriter = new BufferedWriter(filerWriter);
			bufWriter.write(needWriteMessage);
			bufWriter.newLine();
			bufWriter.close();
			filerWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据groupid搜索全部子机id，以逗号分隔
	 * @param groupId
	 */
	public String getAllSubIdsFromGroup(String groupId) {
		StringBuilder sb = new StringBuilder();
		Group group = findGroupById(groupId);
		// groupId must name an existing group.
		for (DevStInfo dev : group.getDevList()) {
			sb.append(dev.subId+",");
		}
		// Trims the trailing comma, so subIds 3 and 7 give "3,7", and an empty group gives "".
		return sb.length()>0?sb.substring(0, sb.length()-1):"";
	}
	
	/**
	 * 获取未分配组的设备的全部子设备id，以逗号分隔
	 */
	public String getAllSubIdsFromNoGroup() {
		StringBuilder sb = new StringBuilder();
		for (DevStInfo dev : noGroupDevs) {
			sb.append(dev.subId+",");
		}
		return sb.length()>0?sb.substring(0, sb.length()-1):"";
	}
	
	@Override
	public String toString() {
		return "mac: " +mac + "name:"+ this.name + "tname: " + tname+ "online: " + online + "devs: " + devs;
	}
}
