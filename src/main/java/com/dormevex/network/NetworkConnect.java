/*
 * Finds a peer on the local Wi-Fi subnet by UDP broadcast and leaves a pair of sockets open for
 * later data exchange. In server mode a background thread repeatedly broadcasts a 512-byte
 * announcement to port 44832. The announcement carries its receive-socket port, app name and CRC,
 * and the thread waits up to 500 ms each round for a matching reply. In client mode the thread
 * listens on 44832, checks an announcement, then sends a reply in the same format to the announced
 * port. Results go through an internal Handler, which joins the worker before forwarding success
 * or failure to the caller's Handler; on success the sockets stay open, on failure they are
 * closed.
 */
package com.dormevex.network;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

public class NetworkConnect
{
	/**
	 * ADDRESS_DETECT is posted to the caller's Handler straight from the worker thread; SUCCESS
	 * and FAIL go through mHandler, so they arrive only after the worker has finished.
	 */
	public static final int HANDLER_ID_CONNECT_SUCCESS        = 20100;
	public static final int HANDLER_ID_CONNECT_FAIL           = 20101;
	public static final int HANDLER_ID_CONNECT_ADDRESS_DETECT = 20102;

	private static final int PROTOCOL_VERSION  = 1;			// プロトコルバージョン
	private static final int UDP_PACKETSIZE    = 512;		// ブロードキャストデータ
	private static final int UDP_PACKETSYNC    = 0x7E1855E4;// ブロードキャストタグ
	private static final int UDP_PORT          = 44832;		// ブロードキャストポート
	private static final int UDP_PORTAUTO      = 0;			// データポートの自動割り振り用
	/**
	 * Bounds every blocking receive, so the search loops wake at least every 500 ms to check
	 * mThreadStop.
	 */
	private static final int UDP_TIMEOUT       = 500;		// ブロードキャストデータの受信タイムアウト ms指定
	private static final int MAX_NAME_BUF      = 32;		// アプリ名の最大長
	private static final int IPTOS_LOWCOST     = 0x02;		// IP TOSの種類 低コスト
	private static final int IPTOS_RELIABILITY = 0x04;		// IP TOSの種類 高信頼性
	private static final int IPTOS_THROUGHPUT  = 0x08;		// IP TOSの種類 高スループット
	private static final int IPTOS_LOWDELAY    = 0x10;		// IP TOSの種類 低遅延
	private static final int DEF_TTL_VALUE     = 32;		// マルチキャストデータのTTLデフォルト値

	/**
	 * Announcement and reply share one layout of big-endian ints: sync at offset 0, version at 4,
	 * port at 8, a 32-byte name at 12 and the CRC at 44. The rest of the 512 bytes stays zero, and
	 * both directions send the whole buffer.
	 */
	private class BroadcastPacket
	{
		private ByteBuffer		mBuffer = null;
		private DatagramPacket	mPacket = null;
		private int				mServerPort   = 0;
		private InetAddress		mServerAddress = null;

		private static final int BYTE_INDEX_SYNCCODE        = 0;								// 同期タグ
		private static final int BYTE_INDEX_PROTOCOL_VERSION= BYTE_INDEX_SYNCCODE + 4;			// プロトコルバージョン
		private static final int BYTE_INDEX_PORT            = BYTE_INDEX_PROTOCOL_VERSION + 4;	// 接続するポート番号
		private static final int BYTE_INDEX_NAME            = BYTE_INDEX_PORT + 4;				// アプリ名
		private static final int BYTE_INDEX_CRC             = BYTE_INDEX_NAME + MAX_NAME_BUF;	// ROMのCRC

		/**
		 * Receive form: the packet wraps mBuffer's backing array, so a receive writes straight
		 * into the bytes that parse later reads by absolute offset.
		 */
		private BroadcastPacket()
		{
			// 受信バッファ生成
			mBuffer = ByteBuffer.allocate(UDP_PACKETSIZE);
			mBuffer.order(ByteOrder.BIG_ENDIAN);
			
			// 受信パケット
			mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity());
		}

		/**
		 * コンストラクタ
		 * @param port ソケット生成時に動的取得したポート番号
		 * @param destPort 送信先のポート番号
		 * @param destAddress 送信先のアドレス
		 */
		private BroadcastPacket(int port, int destPort, InetAddress destAddress)
		{
			mServerPort = port;

			// 送信バッファ生成
			mBuffer = ByteBuffer.allocate(UDP_PACKETSIZE);
			mBuffer.order(ByteOrder.BIG_ENDIAN);
			// 同期コード
			mBuffer.putInt(BYTE_INDEX_SYNCCODE, UDP_PACKETSYNC);
			// プロトコルバージョン
			mBuffer.putInt(BYTE_INDEX_PROTOCOL_VERSION, PROTOCOL_VERSION);
			// ポート番号
			mBuffer.putInt(BYTE_INDEX_PORT, mServerPort);
			// アプリ名
			mBuffer.position(BYTE_INDEX_NAME);
			// The name is written with a relative put starting at offset 12. Unused bytes of its
			// 32-byte field stay zero, and parse's trim removes them again.
			mBuffer.put(mAppName.getBytes());
			// ROMのCRC
			mBuffer.putInt(BYTE_INDEX_CRC, mCRC);

			// 送信パケット
			mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity(), destAddress, destPort);
		}

		private DatagramPacket getPacket()
		{
			return mPacket;
		}

		private int getServerPort()
		{
			return mServerPort;
		}
		private InetAddress getServerAddress()
		{
			return mServerAddress;
		}

		/**
		 * Checks the length, sync tag, version, name and CRC in that order, and returns false at
		 * the first mismatch. Any exception also gives false.
		 */
		private boolean parse()
		{
			// After a receive, getLength is the received byte count, so any datagram shorter than
			// the full 512-byte buffer is rejected.
			if(mPacket.getLength() < UDP_PACKETSIZE) return false;

			try
			{
				int		sync,protocolVersion;
				int		serverPort,crc;
				String	name;

				mBuffer.position(BYTE_INDEX_SYNCCODE);
				sync            = mBuffer.getInt();
				if(sync != UDP_PACKETSYNC) return false;

				protocolVersion = mBuffer.getInt();
				if(protocolVersion != PROTOCOL_VERSION) return false;

				mBuffer.position(BYTE_INDEX_PORT);
				serverPort      = mBuffer.getInt();

				mBuffer.position(BYTE_INDEX_NAME);
				// The full 32-byte field is decoded and trimmed; for example, "Game" followed by
				// 28 zero bytes becomes "Game" and then must equal mAppName.
				name            = new String(mBuffer.array(), BYTE_INDEX_NAME, MAX_NAME_BUF).trim();
				if(!mAppName.equals(name)) return false;

				mBuffer.position(BYTE_INDEX_CRC);
				crc = mBuffer.getInt();
				if(mCRC != crc) return false;

				// The port and address are stored only once every check has passed, so a rejected
				// packet leaves the previous values unchanged.
				mServerPort     = serverPort;

				// 受信先アドレス取得
				mServerAddress = ((InetSocketAddress)mPacket.getSocketAddress()).getAddress();

			}
			catch (Exception e)
			{
				return false;
			}

			return true;
		}
	}

	private boolean			mServer = false;	// true:サーバーモード false:クライアントモード
	private String			mAppName = null;	// アプリ名 受信データのフィルタリング用
	private int				mCRC = 0;			// ROMのCRC ROM不一致による接続拒否用

	/**
	 * Written by stop() on the caller's thread and read by the worker loop, so it must be volatile
	 * for the worker to see the change.
	 */
	private volatile boolean	mThreadStop = false;// 通信スレッド停止用
	private Thread			mThread = null;		// 通信スレッド

	private MulticastSocket	mBroadcastSocket = null;	// ブロードキャストソケット
	private BroadcastPacket	mBroadcastSendPacket = null;// ブロードキャスト送信パケット
	private BroadcastPacket	mBroadcastRecvPacket = null;// ブロードキャスト受信パケット

	private Activity		mParent = null;										// 呼び出し元のアクティビティ
	private Handler			mParentHandler = null;								// 呼び出し元へのメッセージ通知ハンドラ
	private Handler			mHandler = null;									// 通知用ハンドラ
	private String			mWifiMacAddress = null;								// WiFi MACアドレス

	private InetAddress		mLocalAddress = null;	// ローカルのインターネットアドレス
	private InetAddress		mRemoteAddress = null;	// 接続先インターネットアドレス
	private int				mRemotePort  = 0;		// 接続先ポート番号

	private MulticastSocket	mSendSocket = null;		// 書き込み用ソケット
	private MulticastSocket	mRecvSocket = null;		// 読み出し用ソケット

	/**
	 * The MAC address is read once here and later picks the Wi-Fi interface. The no-argument
	 * Handler binds to the constructing thread's Looper.
	 */
	public NetworkConnect(final Activity parent,final Handler parentHandler,final String appName)
	{
		mParent = parent;
		mParentHandler = parentHandler;
		mAppName = appName;
		
		mWifiMacAddress = getWifiMacAddress();
		
		// 通信スレッド用ハンドラ
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The worker posts this message as the last step of its finally block, so join
				// returns promptly. Clearing mThread lets startServer or startClient run again.
				if(mThread != null)
				{
					try	{ mThread.join(); } catch (InterruptedException e) {};
					mThread = null;
				}

				//通信結果をメインスレッドのハンドラに通知
				mParentHandler.sendEmptyMessage(msg.what);
			}
		};
	}

	public InetAddress getLocalAddress()
	{
		return mLocalAddress;
	}

	public InetAddress getRemoteAddress()
	{
		return mRemoteAddress;
	}

	public int getRemotePort()
	{
		return mRemotePort;
	}
	
	public MulticastSocket getSendSocket()
	{
		return mSendSocket;
	}

	public MulticastSocket getRecvSocket()
	{
		return mRecvSocket;
	}
	

	public boolean isServer()
	{
		return mServer;
	}

	public boolean isCanceled()
	{
		return mThreadStop;
	}
	
	/**
	 * ソケットをクローズ
	 */
	public void closeSocket()
	{
		if(mSendSocket != null)
		{
			mSendSocket.close();
			mSendSocket = null;
		}

		if(mRecvSocket != null)
		{
			mRecvSocket.close();
			mRecvSocket = null;
		}

		// mRemotePort is not reset here; only the sockets and addresses are cleared.
		mLocalAddress = null;
		mRemoteAddress = null;
	}

	/**
	 * 通信スレッドの生成
	 * @param runnable 通信サービス
	 */
	private void initThread(Runnable runnable)
	{
		// A second start while a search is running is ignored rather than replacing the thread.
		if(mThread != null) return;

		mThreadStop = false;	// スレッド停止フラグをクリア

		// スレッドの生成
		mThread = new Thread(runnable);
		mThread.start();
	}

	/**
	 * サーバーとして起動
	 * @param crc ROMのCRC
	 */
	public void startServer(int crc)
	{
		// A call that initThread would ignore leaves the running search's CRC and mode alone.
		if(mThread != null) return;
		mCRC = crc;
		mServer = true;

		// 通信スレッド
		initThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Decides what the finally block does: true keeps the send and receive sockets
				// open for the caller, and false closes them.
				boolean join = false;

				try
				{
					// IPアドレス取得
					mLocalAddress = getWiFiAddress();
					if(mLocalAddress == null)
					{
						join = false;
						return;
					}

					mParentHandler.sendEmptyMessage(HANDLER_ID_CONNECT_ADDRESS_DETECT);

					// ソケット生成
					if(!createSocket())
					{
						join = false;
						return;
					}

					// ブロードキャスト送信ソケット生成
					if(!createBroadcastSendSocket())
					{
						join = false;
						return;
					}

					// Each round sends one announcement, then waits up to 500 ms for a reply. A
					// timeout or a non-matching packet makes receiveReply return false, so the
					// announcement repeats until a reply arrives, stop() is called or a send
					// fails.
					while(!mThreadStop)
					{
						// ブロードキャスト送信
						if(!sendBroadcast())
						{
							join = false;
							break;
						}

						// ブロードキャストリプライ受信
						if(receiveReply())
						{
							join = true;
							break;
						}
					}
				}
				finally
				{
					// ブロードキャスト送信ソケットクローズ
					closeBroadcastSocket();

					if(!join)
					{
						// ソケットクローズ
						closeSocket();
					}

					// 通信結果を通知
					mHandler.sendEmptyMessage(join ? HANDLER_ID_CONNECT_SUCCESS : HANDLER_ID_CONNECT_FAIL);
				}
			}
		});
	}

	/**
	 * クライアントとして起動
	 * @param crc ROMのCRC
	 */
	public void startClient(int crc)
	{	
		// Same guard as startServer, checked before the CRC and mode are changed.
		if(mThread != null) return;
		mCRC = crc;
		mServer = false;
		
		// 通信スレッド
		initThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean join = false;
				boolean received = false;

				try
				{
					// IPアドレス取得
					mLocalAddress = getWiFiAddress();
					if(mLocalAddress == null)
					{
						join = false;
						return;
					}

					mParentHandler.sendEmptyMessage(HANDLER_ID_CONNECT_ADDRESS_DETECT);

					// ソケット生成
					if(!createSocket())
					{
						join = false;
						return;
					}

					// ブロードキャスト受信ソケット生成
					if(!createBroadcastReceiveSocket())
					{
						join = false;
						return;
					}

					// ブロードキャスト受信
					while(!mThreadStop)
					{
						// A timeout or rejected packet returns false, and listening simply
						// continues until a valid announcement arrives or stop() is called.
						if(receiveBroadcast())
						{
							received = true;
							break;
						}
					}

					// ブロードキャスト受信ソケットクローズ
					closeBroadcastSocket();

					// A reply is sent only after a valid announcement, whose source address and
					// port are already in mRemoteAddress and mRemotePort. The search succeeds only
					// if that send works.
					if(received)
					{
						// リプライ送信
						join = sendReply();
					}
				}
				finally
				{
					// ブロードキャスト受信ソケットクローズ
					closeBroadcastSocket();

					if(!join)
					{
						// ソケットクローズ
						closeSocket();
					}
					
					// 通信結果を通知
					mHandler.sendEmptyMessage(join ? HANDLER_ID_CONNECT_SUCCESS : HANDLER_ID_CONNECT_FAIL);
				}
			}
		});
	}

	/**
	 * ソケットの生成
	 * @return true:成功
	 */
	private boolean createSocket()
	{
		// The receive socket binds an ephemeral port (0); that port number is what both
		// announcement and reply advertise to the peer. The send socket has broadcast enabled.
		try
		{
			// 受信用ソケット
			mRecvSocket = new MulticastSocket(UDP_PORTAUTO);
			mRecvSocket.setSoTimeout(UDP_TIMEOUT);	// タイムアウトを設定しておく

			// 送信ソケット
			mSendSocket = new MulticastSocket();
			mSendSocket.setBroadcast(true);
			mSendSocket.setTimeToLive(DEF_TTL_VALUE);
			mSendSocket.setTrafficClass(IPTOS_RELIABILITY);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}	

	/**
	 * ブロードキャスト送信用ソケットの生成
	 * @return true:成功
	 */
	private boolean createBroadcastSendSocket()
	{
		// ブロードキャストアドレス取得
		InetAddress address = getBroadcastAddress();
		// Fails when no Wi-Fi interface or IPv4 broadcast address is found. The packet built below
		// embeds mRecvSocket's port, so createSocket must have succeeded first.
		if(address == null) return false;

		try
		{
			// 送信ソケット
			mBroadcastSocket = new MulticastSocket();
			mBroadcastSocket.setBroadcast(true);
			mBroadcastSocket.setTimeToLive(DEF_TTL_VALUE);
			mBroadcastSocket.setTrafficClass(IPTOS_RELIABILITY);
		}
		catch (Exception e)
		{
			return false;
		}

		// 送信パケット生成
		mBroadcastSendPacket = new BroadcastPacket(mRecvSocket.getLocalPort(), UDP_PORT, address);

		return true;
	}

	/**
	 * ブロードキャスト用ソケットのクローズ
	 */
	private void closeBroadcastSocket()
	{
		if(mBroadcastSocket != null)
		{
			mBroadcastSocket.close();
			mBroadcastSocket = null;
		}
		
		// Both paths also call this in their finally blocks; a second call only finds null fields.
		// The client calls it before replying, which frees port 44832.
		mBroadcastSendPacket = null;
		mBroadcastRecvPacket = null;
	}

	/**
	 * ブロードキャストの送信
	 * @return true:成功
	 */
	private boolean sendBroadcast()
	{
		if(mBroadcastSendPacket == null) return false;

		try
		{
			mBroadcastSocket.send(mBroadcastSendPacket.getPacket());
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * ブロードキャスト受信用ソケットの生成
	 * @return true:成功
	 */
	private boolean createBroadcastReceiveSocket()
	{
		// Binding the fixed port 44832 fails if another socket on the device already holds it, and
		// the client search then reports failure.
		try
		{
			// 受信用ソケット
			mBroadcastSocket = new MulticastSocket(UDP_PORT);
			mBroadcastSocket.setSoTimeout(UDP_TIMEOUT);	// タイムアウトを設定しておく
		}
		catch (Exception e)
		{
			return false;
		}

		// 受信パケット生成
		mBroadcastRecvPacket = new BroadcastPacket();

		return true;
	}

	/**
	 * ブロードキャストの受信
	 * @return true:成功
	 */
	private boolean receiveBroadcast()
	{
		// Only createBroadcastReceiveSocket sets this packet, so in server mode the method always
		// returns false.
		if(mBroadcastRecvPacket == null) return false;

		try
		{
			// 受信パケット取得
			mBroadcastSocket.receive(mBroadcastRecvPacket.getPacket());

			if(!mBroadcastRecvPacket.parse()) return false;
		}
		catch (Exception e)
		{
			return false;
		}

		// アドレス・ポート番号取得
		mRemoteAddress = mBroadcastRecvPacket.getServerAddress();
		mRemotePort    = mBroadcastRecvPacket.getServerPort();

		return true;
	}

	/**
	 * 通信スレッド停止
	 */
	public void stop()
	{
		// The loops test the flag after each receive returns, which the 500 ms timeout guarantees.
		// The worker then runs its finally block and posts FAIL.
		if(mThread != null)
		{
			mThreadStop = true;
			mThread.interrupt();
		}
	}

	/**
	 * リプライの送信
	 * @return true:成功
	 */
	private boolean sendReply()
	{
		// 送信パケット生成
		mBroadcastSendPacket = new BroadcastPacket(mRecvSocket.getLocalPort(), mRemotePort, mRemoteAddress);

		try
		{
			// The reply advertises this side's own receive-socket port; the server's receiveReply
			// stores it as mRemotePort.
			mSendSocket.send(mBroadcastSendPacket.getPacket());
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * リプライの受信
	 * @return true:成功
	 */
	private boolean receiveReply()
	{
		// Created on the first call and reused on later rounds, since each receive overwrites the
		// same buffer.
		if(mBroadcastRecvPacket == null) mBroadcastRecvPacket = new BroadcastPacket();

		try
		{
			// mRecvSocket has a 500 ms timeout, so a quiet network raises a timeout exception
			// here, which becomes false.
			mRecvSocket.receive(mBroadcastRecvPacket.getPacket());
			if(!mBroadcastRecvPacket.parse()) return false;
		}
		catch (Exception e)
		{
			return false;
		}

		// アドレス・ポート番号取得
		mRemoteAddress = mBroadcastRecvPacket.getServerAddress();
		mRemotePort    = mBroadcastRecvPacket.getServerPort();

		return true;
	}

	/**
	 * IPアドレス確認
	 * @return アドレス
	 */
	private InetAddress getWiFiAddress()
	{
		// Returns the interface's first non-loopback IPv4 address, or null when there is none.
		NetworkInterface netInterface = getWiFiInterface();
		if(netInterface == null) return null;

		Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
		while(addresses.hasMoreElements())
		{
			InetAddress address = addresses.nextElement();
			if(!address.isLoopbackAddress() && address instanceof Inet4Address)
			{
				return address;
			}
		}

		return null;
	}

	/**
	 * ブロードキャストアドレス確認
	 * @return アドレス
	 */
	private InetAddress getBroadcastAddress()
	{
		NetworkInterface netInterface = getWiFiInterface();
		if(netInterface == null) return null;

		List<InterfaceAddress> addresses = netInterface.getInterfaceAddresses();
		for(InterfaceAddress address : addresses)
		{
			InetAddress broadcast = address.getBroadcast();
			if(broadcast != null) return broadcast;
		}

		return null;
	}

	/**
	 * WiFi MACアドレス番号の取得
	 * @return MACアドレス番号 取得失敗はnull
	 */
	private String getWifiMacAddress()
	{
		// On API level 23 and above this returns null, so getWiFiInterface falls back to matching
		// interface names starting with "wlan".
		if(Build.VERSION.SDK_INT >= 23)
		{
			// Android 6.0以降は処理しない
			return null;
		}

		String macAddress = null;
		Context applicationContext = mParent.getApplicationContext();
		WifiManager wifi = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);

		macAddress = wifi.getConnectionInfo().getMacAddress();
		if(macAddress == null) return macAddress;
		
		// Upper case matches the "%02X" formatting used when comparing hardware addresses.
		macAddress = macAddress.toUpperCase();
		return macAddress;
	}
	/**
	 * WiFi関連のネットワークインターフェース取得
	 * @return インターフェース
	 */
	private NetworkInterface getWiFiInterface()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements())
			{
				NetworkInterface netInterface = interfaces.nextElement();
				
				// Without a known MAC address, the first interface whose name starts with "wlan"
				// is taken.
				if(mWifiMacAddress == null)
				{
					// MACアドレスが無い時はネットワークインターフェース名をチェック
					if(netInterface.getName().startsWith("wlan")) return netInterface;
					continue;
				}
				
				byte[] macBytes = netInterface.getHardwareAddress();
				if(macBytes == null) continue;
				
				String macAddress = "";
				// Formats each byte as two upper-case hex digits joined by colons; for example,
				// bytes 0x0A, 0x1B, 0xC2 become "0A:1B:C2".
				for(int i = 0;i<macBytes.length;i++)
				{
					if(i != 0) macAddress += ":";
					macAddress += String.format("%02X", macBytes[i]);
				}

				if(mWifiMacAddress.equals(macAddress)) return netInterface;
			}
		}
		catch (SocketException e)
		{
			// Failure to list the interfaces is treated the same as finding no Wi-Fi interface.
			return null;
		}
		
		return null;
	}
}
