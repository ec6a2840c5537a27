/*
 * Stand-in for the Java face of the air conditioner WiFi module's SDK. The original wrapped a
 * native library that can't be had here. This replacement does the work in plain Java: it builds
 * and reads the frames of README.md "Wire format", searches the LAN for units over UDP and talks to
 * a unit's access point over TCP during binding.
 *
 * The host for the LAN search and the access point comes from the Java system property
 * "uwtsdk.host" and is this machine (127.0.0.1) when unset.
 */
package com.galdarix.internet.smartairV1.jni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class uwtSdk {

	private static final int HEAD_LENGTH = 80;
	private static final int ID_COMMAND = 10001;
	private static final int ID_KEEP_ALIVE = 10002;
	private static final int ID_LOCAL_STATUS = 10004;
	private static final int ID_REMOTE_STATUS = 10005;
	private static final int ID_KEEP_ALIVE_REPLY = 0x5DF3;

	private static final int SEARCH_PORT = 56801;
	private static final int AP_PORT = 56802;

	/** Function codes of a STATUS payload, in DevStInfo.genCmdString order. */
	private static final String[] STATUS_CODES = { "20e001", "20e002", "20e004", "20e006", "20e007",
			"20e005", "20e00a", "20e00b", "20e00c", "20e00d", "20e00e", "20e00o", "20e00q" };
	private static final String[] WIND_VALUES = { "30e0W2", "30e0W3", "30e0W4", "30e0W6" };
	private static final String[] MODE_VALUES = { "30e0M1", "30e0M2", "30e0M3", "30e0M5" };

	private static uwtSdk instance;

	/** Session and unit mac written into the header of command frames. */
	public String session;
	public String mac;
	/** The frame built by the last exe_oper or make_keep_alive_data. */
	public byte[] sendBuf;

	private int isLocal;

	/** Only isLocal (1 on the LAN link) is used: it sets bit 0 of the flags of built frames. */
	public uwtSdk(int arg0, String typeId, int arg2, int arg3, int isLocal) {
		this.isLocal = isLocal;
	}

	/** The shared instance, for the server link. */
	public static synchronized uwtSdk getInstance() {
		if (instance == null) {
			instance = new uwtSdk(0, "01c12002400081034080000000100000", 1, 0, 0);
		}
		return instance;
	}

	/**
	 * Builds a command frame (id 10001) into sendBuf. subIdsEND is "1,2,END" or empty.
	 */
	public String exe_oper(String cmd, int sn, String subIdsEND) {
		byte[] payload = (cmd + "|" + subIdsEND).getBytes(StandardCharsets.US_ASCII);
		sendBuf = frame(ID_COMMAND, session, mac, sn, payload);
		return "ERROR_OK";
	}

	/**
	 * Builds the keep-alive frame of the server link (id 10002) into sendBuf.
	 */
	public String make_keep_alive_data(String session, String phoneMac) {
		byte[] payload = (phoneMac == null ? "" : phoneMac).getBytes(StandardCharsets.US_ASCII);
		sendBuf = frame(ID_KEEP_ALIVE, session, null, 0, payload);
		return "ERROR_OK";
	}

	/**
	 * Reads a frame from a unit or the server and gives the text the callers split: STATUS,
	 * INVALID, ALARM or CLIENT_KEEP_ALIVE lines. Anything else gives "ERROR_FORMAT".
	 */
	public String parse_data(byte[] data, int len) {
		len = Math.min(len, data.length);
		if (len < 4) {
			return "ERROR_FORMAT";
		}
		int id = readInt(data, 0);
		if (id == ID_KEEP_ALIVE_REPLY) {
			if (len < 16) {
				return "ERROR_FORMAT";
			}
			String body = new String(data, 4, len - 4, StandardCharsets.US_ASCII).replace("\0", "");
			if (body.length() < 12) {
				return "ERROR_FORMAT";
			}
			return "CLIENT_KEEP_ALIVE," + body.substring(12).trim() + "," + body.substring(0, 12)
					+ ",END";
		}
		if ((id != ID_LOCAL_STATUS && id != ID_REMOTE_STATUS) || len <= HEAD_LENGTH) {
			return "ERROR_FORMAT";
		}
		String unitMac = ascii(data, 36, 12);
		int sn = readInt(data, 48);
		int subId = readInt(data, 52);
		int end = Math.min(len, HEAD_LENGTH + readInt(data, 76));
		String head = unitMac + "," + sn + "," + subId;
		int kind = data[HEAD_LENGTH];
		StringBuilder sb = new StringBuilder();
		if (kind == 0) {
			sb.append("STATUS,").append(head).append(",ERROR_OK");
			for (int i = 0; i < STATUS_CODES.length && HEAD_LENGTH + 1 + i < end; i++) {
				int v = data[HEAD_LENGTH + 1 + i] & 0xFF;
				String value;
				if (i == 1) {
					value = String.valueOf(v);
				} else if (i == 2) {
					value = v < WIND_VALUES.length ? WIND_VALUES[v] : null;
				} else if (i == 4) {
					value = v < MODE_VALUES.length ? MODE_VALUES[v] : null;
				} else {
					value = v != 0 ? "30e002" : "30e001";
				}
				if (value != null) {
					sb.append(',').append(STATUS_CODES[i]).append(':').append(value);
				}
			}
			sb.append(",END");
		} else if (kind == 1) {
			sb.append("INVALID,").append(head).append(",ERROR_INVALID,END");
		} else if (kind == 2) {
			sb.append("ALARM,").append(head).append(",ERROR_OK");
			for (int i = HEAD_LENGTH + 1; i + 1 < end; i += 2) {
				sb.append(",50e0").append(new String(data, i, 2, StandardCharsets.US_ASCII));
			}
		} else {
			return "ERROR_FORMAT";
		}
		return sb.toString();
	}

	public static String printHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (byte x : b) {
				sb.append(String.format("%02x", x & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * Searches the LAN: sends "SEARCH" over UDP to port 56801 of the search host and collects the
	 * answers "<type>,<name>,<mac>" until none comes for timeoutSeconds. Gives
	 * "ERROR_OK,<type>,<name>,<mac>,<ip>,DEV,<type>,<name>,<mac>,<ip>,..." with the ip taken from
	 * each answer's source, or "ERROR_NOT_FOUND".
	 */
	public String search_dev(int timeoutSeconds) {
		StringBuilder sb = new StringBuilder();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			byte[] probe = "SEARCH".getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host()),
					SEARCH_PORT));
			// Answers are taken until none comes for the timeout.
			socket.setSoTimeout(Math.max(timeoutSeconds, 1) * 1000);
			byte[] buf = new byte[512];
			while (true) {
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				String[] fields = new String(answer.getData(), 0, answer.getLength(),
						StandardCharsets.UTF_8).trim().split(",");
				if (fields.length != 3) {
					continue;
				}
				sb.append(sb.length() == 0 ? "ERROR_OK" : ",DEV");
				sb.append(',').append(fields[0]).append(',').append(fields[1]).append(',')
						.append(fields[2]).append(',').append(answer.getAddress().getHostAddress());
			}
		} catch (IOException e) {
			// Gives what was found so far.
		}
		return sb.length() == 0 ? "ERROR_NOT_FOUND" : sb.toString();
	}

	/**
	 * Asks the unit's access point for its identity and the WiFi networks it sees:
	 * "ERROR_OK,<mname>,<mac>,<name>,<f4>,<f5>,<ssid>:<signal>,...", or "ERROR_CONNECT".
	 */
	public String get_devInfo() {
		return askAccessPoint("GET_DEVINFO");
	}

	/**
	 * Sends the home network and server settings to the unit's access point. Gives "ERROR_OK" on
	 * success, or "ERROR_CONNECT".
	 */
	public String set_devInfo(String devInfo) {
		return askAccessPoint("SET_DEVINFO," + devInfo);
	}

	/** One line to TCP port 56802 of the host, one line back. */
	private String askAccessPoint(String line) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host(), AP_PORT), 5000);
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), StandardCharsets.UTF_8));
			String answer = reader.readLine();
			return answer == null ? "ERROR_CONNECT" : answer;
		} catch (IOException e) {
			return "ERROR_CONNECT";
		}
	}

	private static String host() {
		return System.getProperty("uwtsdk.host", "127.0.0.1");
	}

	/** An 80-byte header and the payload, as README.md "Wire format" lays it out. */
	private byte[] frame(int id, String session, String unitMac, int sn, byte[] payload) {
		byte[] buf = new byte[HEAD_LENGTH + payload.length];
		writeInt(buf, 0, id);
		putAscii(buf, 4, 32, session);
		putAscii(buf, 36, 12, unitMac);
		writeInt(buf, 48, sn);
		writeInt(buf, 52, 0);
		writeInt(buf, 56, isLocal == 1 ? 1 : 0);
		writeInt(buf, 76, payload.length);
		System.arraycopy(payload, 0, buf, HEAD_LENGTH, payload.length);
		return buf;
	}

	private static void putAscii(byte[] buf, int off, int max, String s) {
		if (s == null) {
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, buf, off, Math.min(b.length, max));
	}

	private static String ascii(byte[] buf, int off, int max) {
		int n = 0;
		while (n < max && buf[off + n] != 0) {
			n++;
		}
		return new String(buf, off, n, StandardCharsets.US_ASCII);
	}

	private static void writeInt(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >>> 24);
		buf[off + 1] = (byte) (v >>> 16);
		buf[off + 2] = (byte) (v >>> 8);
		buf[off + 3] = (byte) v;
	}

	private static int readInt(byte[] buf, int off) {
		return (buf[off] & 0xFF) << 24 | (buf[off + 1] & 0xFF) << 16 | (buf[off + 2] & 0xFF) << 8
				| (buf[off + 3] & 0xFF);
	}
}
