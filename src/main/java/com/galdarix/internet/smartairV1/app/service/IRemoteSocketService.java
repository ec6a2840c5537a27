/*
 * Contract for a remote socket service: connect with a listener, disconnect, expose the current
 * socket and send keep-alive packets.
 */
package com.galdarix.internet.smartairV1.app.service;

import java.net.Socket;

public interface IRemoteSocketService {
	// 初始化套接字
	void connect(String host, int tcpPort, SocketConnectionListener listener);
	// 主动调用此方法用于断开连接
	void disConnect();
	// 获取当前socket, 如果为null,则未连接上
	Socket getSocket();
	// 当socket数据流出现异常或对端关闭时，需在子线程循环发送心跳包，以保持tcp连接可用
	void sendKeepAlivePack(String mac, String domain);
}
