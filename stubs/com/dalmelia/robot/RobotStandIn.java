// Stand-in for the robot (a device): plays one robot on loopback and answers the app's own protocol as the project's code reads it.
package com.dalmelia.robot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * One robot on its own loopback address (default 127.0.0.2).
 * <ul>
 * <li>UDP 7777: discovery (brain D), QR/hotspot connect, offline reconnect. Replies go to the sender's
 * address at 9999, the port the app listens on for these.</li>
 * <li>UDP 9999: serial number, disconnect, camera, heartbeats, json version / format requests and any
 * other frame (echoed as an A1 data report). Replies go to the sender's address at 9999; camera photo
 * frames go to 7777 (the camera commands listen there).</li>
 * <li>TCP 10086: command / keep-alive channel (heartbeats, and file transfer with 1024-byte chunks, each
 * answered by A0 01).</li>
 * <li>TCP 8890: file channel (10240-byte chunks, not answered one by one).</li>
 * <li>TCP 12554: open only while the camera is on; answers RTSP requests with 200 OK.</li>
 * <li>UDP 7001: smart-config (the ESP-Touch stand-in's format): takes the Wi-Fi it is given (prints and
 * keeps it) and answers the sender with its own address.</li>
 * </ul>
 * Frame: AA 55 len(BE2, whole frame) type cmd1 cmd2 00 00 00 index payload... check(low 8 bits of the
 * sum of all preceding bytes).
 */
public class RobotStandIn {

	// ------------------------------------------------------------------ ports
	public static final int UDP_BROADCAST_PORT = 7777;
	public static final int UDP_CONTROL_PORT = 9999;
	public static final int TCP_COMMAND_PORT = 10086;
	public static final int TCP_FILE_PORT = 8890;
	public static final int TCP_CAMERA_PORT = 12554;
	public static final int UDP_SMART_CONFIG_PORT = 7001;
	/** The port the app listens on for most UDP replies. */
	public static final int APP_UDP_PORT = 9999;
	/** The port the app listens on for the camera commands' replies (VlcUtils: send 9999, listen 7777). */
	public static final int APP_CAMERA_PORT = 7777;

	public static final int HEADER_LENGTH = 11;

	// ------------------------------------------------------------------ configuration
	private String bindAddress = "127.0.0.2";
	private int robotType = 12;
	private boolean brainD = true;
	private char family = 'C';
	private int brainVersion = 523;
	private String stm32Version = "1.0.0.8";
	private volatile int programmeRun = 0;
	private int language = 0;
	private int motorProtection = 0;
	private volatile int jsonVersion = 1;
	private volatile String jsonLanguage = "";
	private String serialNumber = "SN-STANDIN-0001";
	private String name = "DrataFen_-C0-0001";
	private String hotspotSsid = null;
	private File storage = null;
	private int capacityMb = -1;
	private boolean verbose = false;
	private int photoWidth = 160;
	private int photoHeight = 120;

	// ------------------------------------------------------------------ run state
	private volatile boolean running;
	private DatagramSocket udp7777;
	private DatagramSocket udp9999;
	private DatagramSocket udpSmartConfig;
	private ServerSocket tcpCommand;
	private ServerSocket tcpFile;
	private volatile ServerSocket tcpCamera;
	private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final List<Socket> cameraClients = new CopyOnWriteArrayList<Socket>();
	private ScheduledExecutorService scheduler;
	private int packetIndex = 0;
	private final List<Frame> received = Collections.synchronizedList(new ArrayList<Frame>());
	private volatile Frame lastReceived;
	private volatile InetAddress lastAppAddress;
	private volatile boolean silent;
	private volatile boolean needsFormat;
	private volatile boolean photoCrcCorrupt;
	private volatile boolean cameraFault;
	private volatile int disconnectRequests;
	private volatile int cameraConnections;
	/** The Wi-Fi last given by smart-config: SSID, BSSID, password. */
	private volatile String[] wifi;
	/** Transfers paused by 1/7, kept for a resume (1/5), by file name. */
	private final Map<String, Transfer> paused = new HashMap<String, Transfer>();
	/** The picture of the last photo request, sent in body frames after the app's title reply. */
	private byte[] pendingPhoto;
	private InetAddress pendingPhotoTo;

	public RobotStandIn() {
	}

	// ------------------------------------------------------------------ builder-style setters
	public RobotStandIn bindAddress(String address) { this.bindAddress = address; return this; }
	/** Robot type byte (byte 4 of every reply): a RobotEnum value. */
	public RobotStandIn robotType(int type) { this.robotType = type; return this; }
	/** true: a brain D robot (answers the brain D search 00 05/10/20/50); false: brain B (does not). Heartbeats echo the request's cmd2 either way. */
	public RobotStandIn brainD(boolean brainD) { this.brainD = brainD; return this; }
	/** Brain D family, the search reply's cmd2: 'C' A0 05, 'M' A0 10, 'S' A0 20, 'H' or 'Q' A0 50. */
	public RobotStandIn family(char family) { this.family = Character.toUpperCase(family); return this; }
	public RobotStandIn brainVersion(int version) { this.brainVersion = version; return this; }
	public RobotStandIn stm32Version(String version) { this.stm32Version = version; return this; }
	public RobotStandIn programmeRun(int run) { this.programmeRun = run; return this; }
	public RobotStandIn language(int lang) { this.language = lang; return this; }
	public RobotStandIn motorProtection(int state) { this.motorProtection = state; return this; }
	/** Media (json) version, an int, in heartbeats [11-14]. */
	public RobotStandIn jsonVersion(int version) { this.jsonVersion = version; return this; }
	public RobotStandIn serialNumber(String sn) { this.serialNumber = sn; return this; }
	public RobotStandIn name(String name) { this.name = name; return this; }
	/** The SSID of the robot's own hotspot (QR connect answers A0 00 for it, A0 FF for any other). Default: the name. */
	public RobotStandIn hotspotSsid(String ssid) { this.hotspotSsid = ssid; return this; }
	public RobotStandIn storage(File folder) { this.storage = folder; return this; }
	/** Storage capacity in MiB (the free space reported in A0 01 / A0 04); default: the folder's usable space. */
	public RobotStandIn capacityMb(int mb) { this.capacityMb = mb; return this; }
	public RobotStandIn verbose(boolean verbose) { this.verbose = verbose; return this; }
	public RobotStandIn photoSize(int width, int height) { this.photoWidth = width; this.photoHeight = height; return this; }

	// ------------------------------------------------------------------ start / stop
	public synchronized RobotStandIn start() throws IOException {
		if (running) {
			return this;
		}
		if (storage == null) {
			storage = Files.createTempDirectory("robot-standin").toFile();
		}
		if (!storage.isDirectory() && !storage.mkdirs()) {
			throw new IOException("cannot create " + storage);
		}
		InetAddress address = InetAddress.getByName(bindAddress);
		scheduler = Executors.newSingleThreadScheduledExecutor(daemonFactory("robot-scheduler"));
		try {
			udp7777 = udpSocket(address, UDP_BROADCAST_PORT);
			udp9999 = udpSocket(address, UDP_CONTROL_PORT);
			udpSmartConfig = udpSocket(address, UDP_SMART_CONFIG_PORT);
			tcpCommand = tcpServer(address, TCP_COMMAND_PORT);
			tcpFile = tcpServer(address, TCP_FILE_PORT);
		} catch (IOException e) {
			closeAll();
			throw e;
		}
		running = true;
		spawn("robot-udp-7777", new Runnable() { public void run() { udpLoop(udp7777, UDP_BROADCAST_PORT); } });
		spawn("robot-udp-9999", new Runnable() { public void run() { udpLoop(udp9999, UDP_CONTROL_PORT); } });
		spawn("robot-udp-7001", new Runnable() { public void run() { smartConfigLoop(); } });
		spawn("robot-tcp-10086", new Runnable() { public void run() { acceptLoop(tcpCommand, true); } });
		spawn("robot-tcp-8890", new Runnable() { public void run() { acceptLoop(tcpFile, false); } });
		log("robot " + name + " (type " + robotType + ", brain " + (brainD ? "D/" + family : "B") + ") on " + bindAddress
				+ ", storage " + storage.getAbsolutePath());
		return this;
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		closeAll();
		for (Thread t : threads) {
			t.interrupt();
		}
		threads.clear();
		log("robot stopped");
	}

	private void closeAll() {
		closeQuietly(udp7777);
		closeQuietly(udp9999);
		closeQuietly(udpSmartConfig);
		closeQuietly(tcpCommand);
		closeQuietly(tcpFile);
		cameraOff();
		for (Connection c : connections) {
			c.close();
		}
		connections.clear();
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	public boolean isRunning() {
		return running;
	}

	// ------------------------------------------------------------------ accessors for tests
	/** The folder where received files are kept. */
	public File getStorageFolder() { return storage; }
	public File getReceivedFile(String fileName) { return new File(storage, safeName(fileName)); }
	/** Whether an app holds the command/keep-alive channel (TCP 10086). */
	public boolean isCommandClientConnected() { return countClients(true) > 0; }
	/** Whether an app holds the file channel (TCP 8890). */
	public boolean isFileClientConnected() { return countClients(false) > 0; }
	/** Whether any TCP client (command or file channel) is connected. */
	public boolean isTcpClientConnected() { return !connections.isEmpty(); }
	public Frame getLastReceived() { return lastReceived; }
	/** Every frame received so far, oldest first (a copy). */
	public List<Frame> getReceived() { synchronized (received) { return new ArrayList<Frame>(received); } }
	public void clearReceived() { received.clear(); }
	/** The last frame received with these commands, or null. */
	public Frame lastReceived(int cmd1, int cmd2) {
		synchronized (received) {
			for (int i = received.size() - 1; i >= 0; i--) {
				Frame f = received.get(i);
				if (f.cmd1 == cmd1 && f.cmd2 == cmd2) {
					return f;
				}
			}
		}
		return null;
	}
	/** Waits up to timeoutMs for a frame with these commands (already received ones count); null on timeout. */
	public Frame waitFor(int cmd1, int cmd2, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Frame f = lastReceived(cmd1, cmd2);
			if (f != null || System.currentTimeMillis() >= end) {
				return f;
			}
			Thread.sleep(20);
		}
	}
	public int getDisconnectRequests() { return disconnectRequests; }
	public boolean isCameraOn() { return tcpCamera != null; }
	/** How many connections the camera port (12554) has accepted. */
	public int getCameraConnections() { return cameraConnections; }
	public int getProgrammeRun() { return programmeRun; }
	public int getJsonVersion() { return jsonVersion; }
	/** The language text of the last json-version request. */
	public String getJsonLanguage() { return jsonLanguage; }
	public String getSerialNumber() { return serialNumber; }
	public int getRobotType() { return robotType; }
	public String getBindAddress() { return bindAddress; }
	/** The Wi-Fi last given by smart-config (SSID, BSSID, password), or null. */
	public String[] getWifi() { return wifi; }

	// ------------------------------------------------------------------ controls for tests
	/** A silent robot receives but answers nothing (so the app's watchdog sees it fall silent). */
	public void setSilent(boolean silent) { this.silent = silent; }
	public void setProgrammeRun(int run) { this.programmeRun = run; }
	/** While set, file headers and ends are answered A0 02 [01] (storage must be formatted) until a format request. */
	public void setNeedsFormat(boolean needsFormat) { this.needsFormat = needsFormat; }
	/** Sends the next photos with a CRC that does not match the picture. */
	public void setPhotoCrcCorrupt(boolean corrupt) { this.photoCrcCorrupt = corrupt; }
	/** A faulty camera: it takes the on command, but its stream port (12554) stays closed. */
	public void setCameraFault(boolean fault) { this.cameraFault = fault; }
	/** Closes the robot's end of every TCP connection (the robot drops the link). */
	public void dropTcpClients() {
		for (Connection c : connections) {
			c.close();
		}
	}

	/** Sends the json-version result A0 54 [01|00] over UDP to the app (last address seen) at 9999. */
	public void sendJsonVersionResult(boolean ok) throws IOException {
		sendUdp(udp9999, appAddress(), APP_UDP_PORT, buildFrame(0xA0, 0x54, new byte[] { (byte) (ok ? 1 : 0) }));
	}

	/** Sends the format result F0 0D [status BE4] over UDP to the app at 9999 (2 = formatted, 1 = failed). */
	public void sendFormatResult(int status) throws IOException {
		sendUdp(udp9999, appAddress(), APP_UDP_PORT, buildFrame(0xF0, 0x0D, intBytes(status)));
	}

	/** Sends display-sync data over UDP from the robot's display port 8686 to the app at 9999. */
	public void sendScreenData(byte[] data) throws IOException {
		DatagramSocket display = new DatagramSocket(null);
		try {
			display.setReuseAddress(true);
			display.bind(new InetSocketAddress(bindAddress, 8686));
			sendUdp(display, appAddress(), APP_UDP_PORT, data);
		} finally {
			display.close();
		}
	}

	// ------------------------------------------------------------------ frames
	/** One frame as received. */
	public static final class Frame {
		/** "udp7777", "udp9999", "tcp10086" or "tcp8890". */
		public final String channel;
		public final InetSocketAddress from;
		public final int type, cmd1, cmd2, index;
		public final byte[] payload;
		public final byte[] raw;
		public final long time;

		Frame(String channel, InetSocketAddress from, byte[] raw) {
			this.channel = channel;
			this.from = from;
			this.raw = raw;
			this.type = raw[4] & 0xFF;
			this.cmd1 = raw[5] & 0xFF;
			this.cmd2 = raw[6] & 0xFF;
			this.index = raw[10] & 0xFF;
			this.payload = new byte[raw.length - HEADER_LENGTH - 1];
			System.arraycopy(raw, HEADER_LENGTH, payload, 0, payload.length);
			this.time = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return channel + " " + (from == null ? "?" : from.getAddress().getHostAddress() + ":" + from.getPort())
					+ String.format(" type=%d cmd=%02X/%02X idx=%d payload=%d B", type, cmd1, cmd2, index, payload.length)
					+ (payload.length > 0 ? " " + hex(payload, 24) : "");
		}
	}

	/** Builds a frame of this robot: AA 55 len type cmd1 cmd2 00 00 00 index payload check. */
	public synchronized byte[] buildFrame(int cmd1, int cmd2, byte[] payload) {
		if (payload == null) {
			payload = new byte[0];
		}
		int length = HEADER_LENGTH + payload.length + 1;
		byte[] f = new byte[length];
		f[0] = (byte) 0xAA;
		f[1] = (byte) 0x55;
		f[2] = (byte) (length >> 8);
		f[3] = (byte) length;
		f[4] = (byte) robotType;
		f[5] = (byte) cmd1;
		f[6] = (byte) cmd2;
		packetIndex = (packetIndex + 1) & 0xFF;
		f[10] = (byte) packetIndex;
		System.arraycopy(payload, 0, f, HEADER_LENGTH, payload.length);
		f[length - 1] = checkByte(f, length - 1);
		return f;
	}

	static byte checkByte(byte[] b, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += b[i] & 0xFF;
		}
		return (byte) sum;
	}

	/** The frame trimmed to its declared length when it is a valid frame, else null. */
	static byte[] verify(byte[] buf, int len) {
		if (buf == null || len < HEADER_LENGTH + 1 || (buf[0] & 0xFF) != 0xAA || (buf[1] & 0xFF) != 0x55) {
			return null;
		}
		int declared = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
		if (declared < HEADER_LENGTH + 1 || declared > len) {
			return null;
		}
		if (checkByte(buf, declared - 1) != buf[declared - 1]) {
			return null;
		}
		byte[] f = new byte[declared];
		System.arraycopy(buf, 0, f, 0, declared);
		return f;
	}

	// ------------------------------------------------------------------ UDP
	private void udpLoop(DatagramSocket socket, int port) {
		byte[] buf = new byte[65536];
		while (running && !socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				break;
			}
			byte[] frame = verify(packet.getData(), packet.getLength());
			if (frame == null) {
				log("udp" + port + " bad frame from " + packet.getAddress() + ": " + hex(packet.getData(), Math.min(packet.getLength(), 24)));
				continue;
			}
			Frame f = new Frame("udp" + port, new InetSocketAddress(packet.getAddress(), packet.getPort()), frame);
			record(f);
			lastAppAddress = packet.getAddress();
			try {
				if (port == UDP_BROADCAST_PORT) {
					onUdp7777(f);
				} else {
					onUdp9999(f);
				}
			} catch (Exception e) {
				log("udp" + port + " error: " + e);
			}
		}
	}

	/** Smart-config: three texts, each a length byte and UTF-8 bytes; the answer is this robot's address. */
	private void smartConfigLoop() {
		byte[] buf = new byte[1024];
		while (running && !udpSmartConfig.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				udpSmartConfig.receive(packet);
				String[] texts = new String[3];
				int at = 0;
				for (int k = 0; k < 3; k++) {
					int len = buf[at] & 0xFF;
					texts[k] = new String(buf, at + 1, len, StandardCharsets.UTF_8);
					at += 1 + len;
				}
				if (at > packet.getLength()) {
					continue;
				}
				if (!java.util.Arrays.equals(texts, wifi)) {
					wifi = texts;
					System.out.println("[robot " + bindAddress + "] joins Wi-Fi \"" + texts[0] + "\" (BSSID " + texts[1]
							+ ", password \"" + texts[2] + "\")");
				}
				if (!silent) {
					byte[] own = InetAddress.getByName(bindAddress).getAddress();
					udpSmartConfig.send(new DatagramPacket(own, own.length, packet.getAddress(), packet.getPort()));
				}
			} catch (IOException e) {
				if (udpSmartConfig.isClosed()) {
					break;
				}
			} catch (IndexOutOfBoundsException e) {
				log("udp" + UDP_SMART_CONFIG_PORT + " bad message from " + packet.getAddress());
			}
		}
	}

	private void onUdp7777(Frame f) throws IOException {
		InetAddress to = f.from.getAddress();
		if (silent) {
			return;
		}
		if (f.cmd1 == 0x00 && f.cmd2 == 0x01) {
			// QR connect: "ssid,pwd" + FF FE platform ver4 00 (DalmeliaService.sendMessage(.., 0, 1)).
			String text = new String(f.payload, 0, indexOf(f.payload, (byte) 0xFF), StandardCharsets.UTF_8);
			String ssid = text.contains(",") ? text.substring(0, text.indexOf(',')) : text;
			int reply = ssid.equals(hotspot()) ? 0x00 : 0xFF;
			replyUdp(f, to, APP_UDP_PORT, 0xA0, reply, connectPayload());
		} else if (f.cmd1 == 0x00 && f.cmd2 == 0x00) {
			// Hotspot path: empty payload (the app is on this robot's hotspot: connect now, A0 FF), or
			// [len][router ssid][len][pwd] (the robot joins that router and the app follows: A0 00).
			int reply = f.payload.length == 0 ? 0xFF : 0x00;
			replyUdp(f, to, APP_UDP_PORT, 0xA0, reply, connectPayload());
		} else if (f.cmd1 == 0x00 && f.cmd2 == 0x03) {
			// Offline reconnect of a brain B robot: A0 04 [01] accepted, [00] another app holds the link.
			replyUdp(f, to, APP_UDP_PORT, 0xA0, 0x04, new byte[] { (byte) (isCommandClientConnected() ? 0 : 1) });
		} else if (f.cmd1 == 0x00 && isBrainDSearch(f.cmd2)) {
			if (brainD) {
				replyUdp(f, to, APP_UDP_PORT, 0xA0, searchCmd(), searchPayload());
			}
		} else {
			onCommon(f, to);
		}
	}

	private void onUdp9999(Frame f) throws IOException {
		InetAddress to = f.from.getAddress();
		if (f.cmd1 == 0x00 && f.cmd2 == 0x40) {
			// Disconnect (ScanQRAsyncTask.sendCloseMsg): noted, no reply; the app closes its TCP link itself.
			disconnectRequests++;
			log("disconnect requested by " + to.getHostAddress());
			return;
		}
		if (f.cmd1 == 0x20 && f.cmd2 == 0x05) {
			onCamera(f, to);
			return;
		}
		if (silent) {
			return;
		}
		if (f.cmd1 == 0x00 && f.cmd2 == 0x03) {
			replyUdp(f, to, APP_UDP_PORT, 0xA0, 0x04, new byte[] { (byte) (isCommandClientConnected() ? 0 : 1) });
		} else if (f.cmd1 == 0x00 && isBrainDSearch(f.cmd2)) {
			if (brainD) {
				replyUdp(f, to, APP_UDP_PORT, 0xA0, searchCmd(), searchPayload());
			}
		} else {
			onCommon(f, to);
		}
	}

	/** Messages answered the same way on either UDP port (reply to the sender at 9999). */
	private void onCommon(Frame f, InetAddress to) throws IOException {
		if (f.cmd1 == 0x11 && f.cmd2 == 0x0F) {
			// Serial number: F0 09 [len][utf8 SN].
			replyUdp(f, to, APP_UDP_PORT, 0xF0, 0x09, snPayload());
		} else if (isHeartbeatRequest(f)) {
			replyUdp(f, to, APP_UDP_PORT, 0xA0, f.cmd2, heartbeatPayload());
		} else if (isJsonVersionRequest(f)) {
			onSetJsonVersion(f);
		} else if (isFormatRequest(f)) {
			onFormat(f);
		} else if (f.cmd1 == 0x01) {
			log("file command on UDP ignored: " + f);
		} else {
			// Any other command: an A1 data report echoing what came in ([cmd1][cmd2][payload]).
			byte[] echo = new byte[2 + f.payload.length];
			echo[0] = (byte) f.cmd1;
			echo[1] = (byte) f.cmd2;
			System.arraycopy(f.payload, 0, echo, 2, f.payload.length);
			replyUdp(f, to, APP_UDP_PORT, 0xA1, f.cmd2, echo);
		}
	}

	private void replyUdp(Frame request, InetAddress to, int port, int cmd1, int cmd2, byte[] payload) throws IOException {
		DatagramSocket socket = request.channel.equals("udp7777") ? udp7777 : udp9999;
		sendUdp(socket, to, port, buildFrame(cmd1, cmd2, payload));
	}

	private void sendUdp(DatagramSocket socket, InetAddress to, int port, byte[] frame) throws IOException {
		if (socket == null || socket.isClosed()) {
			throw new IOException("robot not running");
		}
		socket.send(new DatagramPacket(frame, frame.length, to, port));
		if (verbose) {
			log("  -> udp " + to.getHostAddress() + ":" + port + " " + describe(frame));
		}
	}

	private InetAddress appAddress() throws IOException {
		if (lastAppAddress != null) {
			return lastAppAddress;
		}
		for (Connection c : connections) {
			return c.socket.getInetAddress();
		}
		return InetAddress.getByName("127.0.0.1");
	}

	// ------------------------------------------------------------------ camera
	private void onCamera(Frame f, final InetAddress to) throws IOException {
		int what = f.payload.length > 0 ? f.payload[0] & 0xFF : -1;
		if (what == 1) {
			cameraOn();
		} else if (what == 0) {
			cameraOff();
		} else if (what == 2) {
			// Photo: the header frame A4 08 [04][total BE4][per packet BE4][packets BE4][CRC32 BE4], sent
			// a moment later (the app registers its listener after sending the request).
			final byte[] picture = makePicture();
			synchronized (this) {
				pendingPhoto = picture;
				pendingPhotoTo = to;
			}
			scheduler.schedule(new Runnable() {
				public void run() {
					try {
						sendPhotoHeader(picture, to);
					} catch (IOException e) {
						log("photo header: " + e);
					}
				}
			}, 300, TimeUnit.MILLISECONDS);
		} else if (what == 3) {
			// Title reply: the body frames follow.
			final byte[] picture;
			final InetAddress dest;
			synchronized (this) {
				picture = pendingPhoto;
				dest = pendingPhotoTo != null ? pendingPhotoTo : to;
				pendingPhoto = null;
			}
			if (picture != null) {
				scheduler.execute(new Runnable() {
					public void run() {
						try {
							sendPhotoBody(picture, dest);
						} catch (Exception e) {
							log("photo body: " + e);
						}
					}
				});
			}
		}
	}

	static final int PHOTO_PACKET = 1024;

	private void sendPhotoHeader(byte[] picture, InetAddress to) throws IOException {
		int packets = (picture.length + PHOTO_PACKET - 1) / PHOTO_PACKET;
		CRC32 crc = new CRC32();
		crc.update(picture, 0, picture.length);
		long value = crc.getValue();
		if (photoCrcCorrupt) {
			value ^= 0xFFFFFFFFL;
		}
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0x04);
		p.write(intBytes(picture.length));
		p.write(intBytes(PHOTO_PACKET));
		p.write(intBytes(packets));
		p.write(intBytes((int) value));
		sendUdp(udp9999, to, APP_CAMERA_PORT, buildFrame(0xA4, 0x08, p.toByteArray()));
	}

	private void sendPhotoBody(byte[] picture, InetAddress to) throws IOException, InterruptedException {
		int packets = (picture.length + PHOTO_PACKET - 1) / PHOTO_PACKET;
		for (int n = 1; n <= packets; n++) {
			int offset = (n - 1) * PHOTO_PACKET;
			int len = Math.min(PHOTO_PACKET, picture.length - offset);
			byte[] p = new byte[1 + 2 + 4 + len];
			p[0] = 0x03;
			p[1] = (byte) (n >> 8);
			p[2] = (byte) n;
			System.arraycopy(intBytes(len), 0, p, 3, 4);
			System.arraycopy(picture, offset, p, 7, len);
			sendUdp(udp9999, to, APP_CAMERA_PORT, buildFrame(0xA4, 0x09, p));
			Thread.sleep(10);
		}
	}

	/** A picture.png in the storage folder if there is one, else a generated PNG. */
	private byte[] makePicture() throws IOException {
		File own = new File(storage, "picture.png");
		if (own.isFile()) {
			return Files.readAllBytes(own.toPath());
		}
		return png(photoWidth, photoHeight, System.currentTimeMillis());
	}

	/** A small RGB PNG with a gradient (java.util.zip only). */
	static byte[] png(int w, int h, long seed) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		int shift = (int) (seed / 1000 % 64);
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write((x * 255 / Math.max(1, w - 1) + shift) & 0xFF);
				raw.write(y * 255 / Math.max(1, h - 1));
				raw.write(0x80);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			compressed.write(buf, 0, n);
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		ihdr.write(intBytes(w));
		ihdr.write(intBytes(h));
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		pngChunk(out, "IHDR", ihdr.toByteArray());
		pngChunk(out, "IDAT", compressed.toByteArray());
		pngChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(intBytes(data.length));
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(intBytes((int) crc.getValue()));
	}

	private synchronized void cameraOn() throws IOException {
		if (tcpCamera != null) {
			return;
		}
		if (cameraFault) {
			log("camera on: faulty, stream port stays closed");
			return;
		}
		final ServerSocket server = tcpServer(InetAddress.getByName(bindAddress), TCP_CAMERA_PORT);
		tcpCamera = server;
		log("camera on: stream port " + TCP_CAMERA_PORT + " open");
		spawn("robot-tcp-12554", new Runnable() {
			public void run() {
				while (running && !server.isClosed()) {
					final Socket s;
					try {
						s = server.accept();
					} catch (IOException e) {
						break;
					}
					cameraConnections++;
					cameraClients.add(s);
					spawn("robot-rtsp", new Runnable() { public void run() { rtspSession(s); } });
				}
			}
		});
	}

	private synchronized void cameraOff() {
		ServerSocket server = tcpCamera;
		tcpCamera = null;
		if (server != null) {
			closeQuietly(server);
			for (Socket s : cameraClients) {
				closeQuietly(s);
			}
			cameraClients.clear();
			log("camera off: stream port closed");
		}
	}

	/** Answers each RTSP request (lines up to a blank line) with 200 OK, echoing CSeq; DESCRIBE gets a tiny SDP. */
	private void rtspSession(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder request = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				request.append((char) c);
				if (request.length() >= 4 && request.substring(request.length() - 4).equals("\r\n\r\n")) {
					String req = request.toString();
					request.setLength(0);
					String cseq = "0";
					for (String line : req.split("\r\n")) {
						if (line.toLowerCase().startsWith("cseq:")) {
							cseq = line.substring(5).trim();
						}
					}
					StringBuilder resp = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n");
					if (req.startsWith("OPTIONS")) {
						resp.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n");
					} else if (req.startsWith("DESCRIBE")) {
						String sdp = "v=0\r\no=- 0 0 IN IP4 " + bindAddress + "\r\ns=robot camera\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
						resp.append("Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n").append(sdp);
					} else if (req.startsWith("SETUP")) {
						resp.append("Session: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n");
					} else {
						resp.append("Session: 1\r\n\r\n");
					}
					out.write(resp.toString().getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		} catch (IOException ignored) {
		} finally {
			cameraClients.remove(s);
			closeQuietly(s);
		}
	}

	// ------------------------------------------------------------------ TCP
	private void acceptLoop(ServerSocket server, boolean command) {
		while (running && !server.isClosed()) {
			Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				break;
			}
			final Connection c = new Connection(s, command);
			connections.add(c);
			log((command ? "command" : "file") + " channel: client " + s.getRemoteSocketAddress() + " connected");
			spawn("robot-" + c.channel, new Runnable() { public void run() { c.run(); } });
		}
	}

	private int countClients(boolean command) {
		int n = 0;
		for (Connection c : connections) {
			if (c.command == command) {
				n++;
			}
		}
		return n;
	}

	/** One TCP client: splits the stream into frames by the length at bytes 2-3 and answers them. */
	private final class Connection {
		final Socket socket;
		final boolean command;
		final String channel;
		Transfer transfer;

		Connection(Socket socket, boolean command) {
			this.socket = socket;
			this.command = command;
			this.channel = command ? "tcp" + TCP_COMMAND_PORT : "tcp" + TCP_FILE_PORT;
		}

		void run() {
			try {
				InputStream in = socket.getInputStream();
				byte[] head = new byte[4];
				while (running) {
					// Find AA 55, then read the declared length.
					if (!readFully(in, head, 0, 1)) {
						break;
					}
					if ((head[0] & 0xFF) != 0xAA) {
						continue;
					}
					if (!readFully(in, head, 1, 1)) {
						break;
					}
					if ((head[1] & 0xFF) != 0x55) {
						continue;
					}
					if (!readFully(in, head, 2, 2)) {
						break;
					}
					int len = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
					if (len < HEADER_LENGTH + 1) {
						log(channel + " bad length " + len);
						continue;
					}
					byte[] buf = new byte[len];
					System.arraycopy(head, 0, buf, 0, 4);
					if (!readFully(in, buf, 4, len - 4)) {
						break;
					}
					byte[] frame = verify(buf, len);
					if (frame == null) {
						log(channel + " bad check byte: " + hex(buf, 16));
						continue;
					}
					Frame f = new Frame(channel, (InetSocketAddress) socket.getRemoteSocketAddress(), frame);
					record(f);
					lastAppAddress = socket.getInetAddress();
					try {
						onTcp(this, f);
					} catch (IOException e) {
						log(channel + " error: " + e);
					}
				}
			} catch (IOException ignored) {
			} finally {
				close();
				log(channel + ": client " + socket.getRemoteSocketAddress() + " disconnected");
			}
		}

		synchronized void send(byte[] frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
			if (verbose) {
				log("  -> " + channel + " " + describe(frame));
			}
		}

		void reply(int cmd1, int cmd2, byte[] payload) throws IOException {
			send(buildFrame(cmd1, cmd2, payload));
		}

		void close() {
			connections.remove(this);
			closeQuietly(socket);
			Transfer t = transfer;
			if (t != null) {
				// A dropped link keeps the partial file for a resume, as a pause does.
				t.closeStream();
				synchronized (paused) {
					paused.put(t.name, t);
				}
				transfer = null;
			}
		}
	}

	private void onTcp(Connection c, Frame f) throws IOException {
		if (silent) {
			return;
		}
		if (f.cmd1 == 0x01) {
			onFileCommand(c, f);
		} else if (isHeartbeatRequest(f)) {
			c.reply(0xA0, f.cmd2, heartbeatPayload());
		} else if (f.cmd1 == 0x11 && f.cmd2 == 0x0F) {
			c.reply(0xF0, 0x09, snPayload());
		} else if (isJsonVersionRequest(f)) {
			onSetJsonVersion(f);
		} else if (isFormatRequest(f)) {
			onFormat(f);
		} else {
			byte[] echo = new byte[2 + f.payload.length];
			echo[0] = (byte) f.cmd1;
			echo[1] = (byte) f.cmd2;
			System.arraycopy(f.payload, 0, echo, 2, f.payload.length);
			c.reply(0xA1, f.cmd2, echo);
		}
	}

	// ------------------------------------------------------------------ file transfer
	/** One file being received. */
	private final class Transfer {
		final int type, form, length, crc;
		final String name;
		final File part;
		RandomAccessFile out;
		int received;

		Transfer(int type, int form, int length, int crc, String name) {
			this.type = type;
			this.form = form;
			this.length = length;
			this.crc = crc;
			this.name = name;
			this.part = new File(new File(storage, ".partial"), name + ".part");
		}

		void open(boolean fresh) throws IOException {
			part.getParentFile().mkdirs();
			if (fresh) {
				part.delete();
			}
			out = new RandomAccessFile(part, "rw");
			if (fresh) {
				out.setLength(0);
			}
			received = (int) out.length();
			out.seek(received);
		}

		void write(byte[] data) throws IOException {
			out.write(data);
			received += data.length;
		}

		void closeStream() {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
				out = null;
			}
		}

		boolean sameFile(int length, int crc, String name) {
			return this.length == length && this.crc == crc && this.name.equals(name);
		}
	}

	private void onFileCommand(Connection c, Frame f) throws IOException {
		switch (f.cmd2) {
		case 0x01: // header: start afresh
		case 0x05: // header, resume allowed (brain version > 522)
		case 0x06: // header, forced re-send
			onFileHeader(c, f);
			break;
		case 0x03: // chunk
			if (c.transfer == null || c.transfer.out == null) {
				log(c.channel + " chunk without a transfer, ignored");
				return;
			}
			c.transfer.write(f.payload);
			if (c.command) {
				// Command channel (C0 / brain D, 1024-byte chunks): each chunk is answered, which paces the next.
				c.reply(0xA0, 0x01, spaceAndCount(c.transfer.received));
			}
			break;
		case 0x04: // end
			onFileEnd(c);
			break;
		case 0x07: { // pause: keep the partial file for a resume
			Transfer t = c.transfer;
			if (t != null) {
				t.closeStream();
				synchronized (paused) {
					paused.put(t.name, t);
				}
				c.transfer = null;
			}
			c.reply(0xA0, 0x05, intBytes(t == null ? 0 : t.received));
			break;
		}
		case 0x02: { // cancel: drop the partial file
			Transfer t = c.transfer;
			if (t != null) {
				t.closeStream();
				t.part.delete();
				synchronized (paused) {
					paused.remove(t.name);
				}
				c.transfer = null;
			}
			c.reply(0xA0, 0x06, intBytes(t == null ? 0 : t.received));
			break;
		}
		case 0x08: { // does the file exist: A0 07 [00] the robot holds this very file, [01] it must be sent
			Header h = Header.parse(f.payload);
			boolean holds = h != null && holds(h);
			c.reply(0xA0, 0x07, new byte[] { (byte) (holds ? 0 : 1) });
			break;
		}
		default:
			log(c.channel + " unknown file command " + f);
		}
	}

	private void onFileHeader(Connection c, Frame f) throws IOException {
		Header h = Header.parse(f.payload);
		if (h == null) {
			c.reply(0xA0, 0x02, new byte[] { 0 });
			return;
		}
		if (needsFormat) {
			c.reply(0xA0, 0x02, new byte[] { 1 });
			return;
		}
		if (c.transfer != null) {
			c.transfer.closeStream();
			c.transfer = null;
		}
		Transfer t = new Transfer(h.type, h.form, h.length, h.crc, h.name);
		if (f.cmd2 == 0x05) {
			Transfer old;
			synchronized (paused) {
				old = paused.remove(h.name);
			}
			if (old != null && old.sameFile(h.length, h.crc, h.name) && old.part.isFile() && old.part.length() <= h.length) {
				t.open(false);
				c.transfer = t;
				byte[] p = new byte[8];
				System.arraycopy(intBytes(freeMb()), 0, p, 0, 4);
				System.arraycopy(intBytes(t.received), 0, p, 4, 4);
				c.reply(0xA0, 0x04, p);
				return;
			}
			if (holds(h)) {
				// Already complete: resume at the end, the app then sends only the end command.
				Files.copy(getReceivedFile(h.name).toPath(), t.part.toPath(), StandardCopyOption.REPLACE_EXISTING);
				t.open(false);
				c.transfer = t;
				byte[] p = new byte[8];
				System.arraycopy(intBytes(freeMb()), 0, p, 0, 4);
				System.arraycopy(intBytes(t.received), 0, p, 4, 4);
				c.reply(0xA0, 0x04, p);
				return;
			}
		} else {
			synchronized (paused) {
				paused.remove(h.name);
			}
		}
		t.part.getParentFile().mkdirs();
		t.open(true);
		c.transfer = t;
		c.reply(0xA0, 0x01, spaceAndCount(0));
	}

	private void onFileEnd(final Connection c) throws IOException {
		Transfer t = c.transfer;
		if (t == null) {
			c.reply(0xA0, 0x02, new byte[] { 2 });
			return;
		}
		t.closeStream();
		c.transfer = null;
		if (needsFormat) {
			t.part.delete();
			c.reply(0xA0, 0x02, new byte[] { 1 });
			return;
		}
		int crc = crcOf(t.part);
		if (t.received != t.length || crc != t.crc) {
			log(String.format("file %s: CRC or length mismatch (got %d B crc %08X, header %d B crc %08X)", t.name, t.received, crc, t.length, t.crc));
			t.part.delete();
			c.reply(0xA0, 0x02, new byte[] { 0 });
			return;
		}
		File dest = getReceivedFile(t.name);
		Files.move(t.part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log(String.format("file %s received: %d B, crc %08X ok (type %d, form %d)", t.name, t.received, crc, t.type, t.form));
		c.reply(0xA0, 0x03, intBytes(t.received));
		if (c.command && isUpgradeType(t.type)) {
			// An upgrade file is taken in: "done" follows the "received" (within the app's 1-s delay, so the
			// sender reports one success).
			scheduler.schedule(new Runnable() {
				public void run() {
					try {
						c.reply(0xA0, 0x08, new byte[] { 1 });
					} catch (IOException e) {
						log("done: " + e);
					}
				}
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	/** SendFileAsyncTask.isBrainDUpdateCmd: 10 and 14-22. */
	static boolean isUpgradeType(int type) {
		return type == 10 || (type >= 14 && type <= 22);
	}

	/** File header: [type][form][length BE4][CRC32 BE4][name]. */
	static final class Header {
		int type, form, length, crc;
		String name;

		static Header parse(byte[] p) {
			if (p.length < 11) {
				return null;
			}
			Header h = new Header();
			h.type = p[0] & 0xFF;
			h.form = p[1] & 0xFF;
			h.length = readInt(p, 2);
			h.crc = readInt(p, 6);
			h.name = safeName(new String(p, 10, p.length - 10, StandardCharsets.UTF_8));
			return h.name.isEmpty() ? null : h;
		}
	}

	private boolean holds(Header h) throws IOException {
		File f = getReceivedFile(h.name);
		return f.isFile() && f.length() == h.length && crcOf(f) == h.crc;
	}

	static int crcOf(File f) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				crc.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return (int) crc.getValue();
	}

	static String safeName(String name) {
		String n = name.replace('\\', '/');
		n = n.substring(n.lastIndexOf('/') + 1).trim();
		if (n.equals(".") || n.equals("..")) {
			n = "";
		}
		return n;
	}

	private int freeMb() {
		if (capacityMb < 0) {
			long mb = storage.getUsableSpace() / (1024 * 1024);
			return (int) Math.min(Integer.MAX_VALUE, mb);
		}
		return Math.max(0, capacityMb - (int) (usedBytes(storage) / (1024 * 1024)));
	}

	private static long usedBytes(File dir) {
		long sum = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				sum += f.isDirectory() ? usedBytes(f) : f.length();
			}
		}
		return sum;
	}

	/** A0 01 payload: [free MiB BE4][bytes received so far BE4]. */
	private byte[] spaceAndCount(int count) {
		byte[] p = new byte[8];
		System.arraycopy(intBytes(freeMb()), 0, p, 0, 4);
		System.arraycopy(intBytes(count), 0, p, 4, 4);
		return p;
	}

	// ------------------------------------------------------------------ json version, format
	/** Set media (json) version: A0 54 [version BE2][language ASCII] (SendFileUtils.setRobotJsonVersion); also 00 54. */
	private static boolean isJsonVersionRequest(Frame f) {
		return (f.cmd1 == 0xA0 || f.cmd1 == 0x00) && f.cmd2 == 0x54;
	}

	/** Format the media storage: F0 0D, empty payload (SendFileUtils.sendFormatCommand); also 11 0D. */
	private static boolean isFormatRequest(Frame f) {
		return (f.cmd1 == 0xF0 || f.cmd1 == 0x11) && f.cmd2 == 0x0D;
	}

	/**
	 * The robot takes the version and language and answers A0 54 [01] on UDP to the sender at 9999;
	 * [00] when the payload holds no version.
	 */
	private void onSetJsonVersion(Frame f) throws IOException {
		boolean ok = f.payload.length >= 2;
		if (ok) {
			jsonVersion = ((f.payload[0] & 0xFF) << 8) | (f.payload[1] & 0xFF);
			jsonLanguage = new String(f.payload, 2, f.payload.length - 2, StandardCharsets.US_ASCII);
			log("json version set to " + jsonVersion + " (" + jsonLanguage + ")");
		}
		sendUdp(udp9999, f.from.getAddress(), APP_UDP_PORT, buildFrame(0xA0, 0x54, new byte[] { (byte) (ok ? 1 : 0) }));
	}

	/** The robot formats its storage (deletes what it holds) and answers F0 0D [00 00 00 02] on UDP to the sender at 9999. */
	private void onFormat(Frame f) throws IOException {
		deleteContents(storage);
		synchronized (paused) {
			paused.clear();
		}
		needsFormat = false;
		sendUdp(udp9999, f.from.getAddress(), APP_UDP_PORT, buildFrame(0xF0, 0x0D, intBytes(2)));
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteContents(f);
				}
				f.delete();
			}
		}
	}

	// ------------------------------------------------------------------ payloads
	/** Heartbeat request (TCPAsyncTask.sendKeepLiveMessage): 00 04 / 06 / 12 / 22 / 52, payload [app ops state]; answered A0 with the same cmd2. */
	private boolean isHeartbeatRequest(Frame f) {
		return f.cmd1 == 0x00 && (f.cmd2 == 0x04 || f.cmd2 == 0x06 || f.cmd2 == 0x12 || f.cmd2 == 0x22 || f.cmd2 == 0x52);
	}

	private static boolean isBrainDSearch(int cmd2) {
		return cmd2 == 0x05 || cmd2 == 0x10 || cmd2 == 0x20 || cmd2 == 0x50;
	}

	/** Brain D search / reconnect reply cmd2 for this robot's family. */
	private int searchCmd() {
		switch (family) {
		case 'M': return 0x10;
		case 'S': return 0x20;
		case 'H':
		case 'Q': return 0x50;
		default: return 0x05;
		}
	}

	/** Brain D search reply: [STM32 version 4 bytes][status: 0 free, 1 an app holds the link][name length][name utf8]. */
	private byte[] searchPayload() {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		int nl = Math.min(255, n.length);
		byte[] p = new byte[6 + nl];
		System.arraycopy(versionBytes(stm32Version), 0, p, 0, 4);
		p[4] = (byte) (isCommandClientConnected() ? 1 : 0);
		p[5] = (byte) nl;
		System.arraycopy(n, 0, p, 6, nl);
		return p;
	}

	/** QR/hotspot connect reply: [brain version BE4][1 free / 0 an app holds the link]. */
	private byte[] connectPayload() {
		byte[] p = new byte[5];
		System.arraycopy(intBytes(brainVersion), 0, p, 0, 4);
		p[4] = (byte) (isCommandClientConnected() ? 0 : 1);
		return p;
	}

	private byte[] snPayload() {
		byte[] sn = serialNumber.getBytes(StandardCharsets.UTF_8);
		int len = Math.min(127, sn.length);
		byte[] p = new byte[1 + len];
		p[0] = (byte) len;
		System.arraycopy(sn, 0, p, 1, len);
		return p;
	}

	/**
	 * Heartbeat reply payload (as TCPAsyncTask reads it): [0-3] brain version BE4, [4] brain D
	 * language, [5] programme run (0/1), [6-9] STM32 version (one byte each), [10] motor protection
	 * (0/1), [11-14] media (json) version BE4.
	 */
	public byte[] heartbeatPayload() {
		byte[] p = new byte[15];
		System.arraycopy(intBytes(brainVersion), 0, p, 0, 4);
		p[4] = (byte) language;
		p[5] = (byte) programmeRun;
		System.arraycopy(versionBytes(stm32Version), 0, p, 6, 4);
		p[10] = (byte) motorProtection;
		System.arraycopy(intBytes(jsonVersion), 0, p, 11, 4);
		return p;
	}

	private String hotspot() {
		return hotspotSsid != null ? hotspotSsid : name;
	}

	// ------------------------------------------------------------------ helpers
	private void record(Frame f) {
		received.add(f);
		lastReceived = f;
		if (verbose) {
			log("<- " + f);
		}
	}

	static byte[] intBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** "1.2.3.4" to four bytes (missing or bad parts are 0). */
	static byte[] versionBytes(String v) {
		byte[] b = new byte[4];
		if (v != null) {
			String[] parts = v.trim().split("\\.");
			for (int i = 0; i < 4 && i < parts.length; i++) {
				try {
					b[i] = (byte) Integer.parseInt(parts[i].trim());
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return b;
	}

	private static int indexOf(byte[] b, byte value) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == value) {
				return i;
			}
		}
		return b.length;
	}

	static String hex(byte[] b, int max) {
		StringBuilder sb = new StringBuilder();
		int n = Math.min(max, b.length);
		for (int i = 0; i < n; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
			if (i < n - 1) {
				sb.append(' ');
			}
		}
		if (b.length > n) {
			sb.append(" ...");
		}
		return sb.toString();
	}

	private static String describe(byte[] frame) {
		return String.format("%02X/%02X idx=%d payload=%s", frame[5] & 0xFF, frame[6] & 0xFF, frame[10] & 0xFF,
				hex(java.util.Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length - 1), 24));
	}

	private static boolean readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				return false;
			}
			off += n;
			len -= n;
		}
		return true;
	}

	private static DatagramSocket udpSocket(InetAddress address, int port) throws SocketException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(address, port));
		return s;
	}

	private static ServerSocket tcpServer(InetAddress address, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(address, port), 8);
		return s;
	}

	private void spawn(String threadName, Runnable r) {
		Thread t = new Thread(r, threadName);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private static java.util.concurrent.ThreadFactory daemonFactory(final String threadName) {
		return new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, threadName);
				t.setDaemon(true);
				return t;
			}
		};
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void log(String s) {
		if (verbose) {
			System.out.println("[robot " + bindAddress + "] " + s);
		}
	}

	// ------------------------------------------------------------------ main
	private static final String USAGE = "usage: java com.dalmelia.robot.RobotStandIn [options]\n"
			+ "  --bind ADDR          loopback address to listen on (default 127.0.0.2)\n"
			+ "  --type N             robot type byte, a RobotEnum value (default 12)\n"
			+ "  --brain B|D          brain B, or brain D (answers the brain D search; default D)\n"
			+ "  --family C|M|S|H     brain D family: search reply A0 05, 10, 20, 50 (default C)\n"
			+ "  --brain-version N    brain version int in heartbeats (default 523; > 522 allows resume)\n"
			+ "  --stm32 A.B.C.D      STM32 version (default 1.0.0.8)\n"
			+ "  --run 0|1            programme-run state (default 0)\n"
			+ "  --language N         brain D language byte (default 0)\n"
			+ "  --motor 0|1          motor protection state (default 0)\n"
			+ "  --json-version N     media (json) version int (default 1)\n"
			+ "  --sn S               serial number (default SN-STANDIN-0001)\n"
			+ "  --name S             robot name (default DrataFen_-C0-0001)\n"
			+ "  --hotspot S          SSID of its own hotspot (default: the name)\n"
			+ "  --storage DIR        folder for received files (default: a new temp folder)\n"
			+ "  --capacity-mb N      storage capacity in MiB (default: the folder's usable space)\n"
			+ "  --quiet              no log lines\n";

	public static RobotStandIn fromArgs(String[] args) {
		RobotStandIn r = new RobotStandIn().verbose(true);
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--quiet")) {
				r.verbose(false);
				continue;
			}
			if (a.equals("-h") || a.equals("--help")) {
				throw new IllegalArgumentException("");
			}
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("missing value for " + a);
			}
			String v = args[++i];
			if (a.equals("--bind")) r.bindAddress(v);
			else if (a.equals("--type")) r.robotType(Integer.decode(v));
			else if (a.equals("--brain")) r.brainD(v.equalsIgnoreCase("D"));
			else if (a.equals("--family")) r.family(v.charAt(0));
			else if (a.equals("--brain-version")) r.brainVersion(Integer.decode(v));
			else if (a.equals("--stm32")) r.stm32Version(v);
			else if (a.equals("--run")) r.programmeRun(Integer.decode(v));
			else if (a.equals("--language")) r.language(Integer.decode(v));
			else if (a.equals("--motor")) r.motorProtection(Integer.decode(v));
			else if (a.equals("--json-version")) r.jsonVersion(Integer.decode(v));
			else if (a.equals("--sn")) r.serialNumber(v);
			else if (a.equals("--name")) r.name(v);
			else if (a.equals("--hotspot")) r.hotspotSsid(v);
			else if (a.equals("--storage")) r.storage(new File(v));
			else if (a.equals("--capacity-mb")) r.capacityMb(Integer.decode(v));
			else throw new IllegalArgumentException("unknown option " + a);
		}
		return r;
	}

	public static void main(String[] args) throws Exception {
		final RobotStandIn robot;
		try {
			robot = fromArgs(args);
		} catch (IllegalArgumentException e) {
			if (!e.getMessage().isEmpty()) {
				System.err.println(e.getMessage());
			}
			System.err.print(USAGE);
			System.exit(2);
			return;
		}
		robot.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				robot.stop();
			}
		});
		System.out.println("robot stand-in running on " + robot.getBindAddress() + " (storage " + robot.getStorageFolder() + "); Ctrl-C stops it");
		Thread.currentThread().join();
	}
}
