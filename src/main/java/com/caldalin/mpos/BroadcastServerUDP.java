package com.caldalin.mpos;

import android.os.Handler;
import android.os.Looper;

import com.caldalin.mpos.DataModel.ServerModel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds POS servers on the LAN: sends one discovery datagram to the broadcast address and port
 * (settings padpos.discovery.address and padpos.discovery.port, LAN defaults below) and collects
 * the replies, each a JSON object with ServerName and ServerUrl, for RECEIVE_TIME ms. The listener
 * hears each server as it answers and then the whole list, on the main thread.
 */
public class BroadcastServerUDP {
	private static final String TAG = "BroadcastServerUDP";
	private static final String DISCOVERY_MESSAGE = "GetServerInfo";
	private static final int RECEIVE_TIME = 3000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnReceiveBroadcastMessageListener mListener;
	private DatagramSocket mSocket;

	public interface OnReceiveBroadcastMessageListener {
		void onReceiveMessage(ServerModel serverModel);

		void onReceiveMessage(List<ServerModel> list);
	}

	public void setMessageListener(OnReceiveBroadcastMessageListener listener) {
		mListener = listener;
	}

	/**
	 * Starts one search off the main thread; a search still running is stopped first.
	 */
	public synchronized void getServerInfo() {
		stopReceive();
		final String address = System.getProperty("padpos.discovery.address", "255.255.255.255");
		final int port = Integer.getInteger("padpos.discovery.port", 9999);
		try {
			mSocket = new DatagramSocket();
		} catch (Exception e) {
			LogUtil.d(TAG, "open socket: " + e);
			deliver(new ArrayList<ServerModel>());
			return;
		}
		final DatagramSocket socket = mSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ServerModel> list = new ArrayList<ServerModel>();
				try {
					socket.setBroadcast(true);
					byte[] message = DISCOVERY_MESSAGE.getBytes("UTF-8");
					socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(address), port));
					long end = System.currentTimeMillis() + RECEIVE_TIME;
					byte[] buffer = new byte[1024];
					long left;
					while ((left = end - System.currentTimeMillis()) > 0) {
						socket.setSoTimeout((int) left);
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							break;
						}
						JSONObject reply;
						try {
							reply = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
						} catch (JSONException e) {
							LogUtil.d(TAG, "not a server reply: " + e);
							continue;
						}
						final ServerModel serverModel = new ServerModel(reply.optString("ServerName"), reply.optString("ServerUrl"));
						list.add(serverModel);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mListener != null) {
									mListener.onReceiveMessage(serverModel);
								}
							}
						});
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "search: " + e);
				}
				// A search that stopReceive ended reports nothing more.
				boolean stopped = socket.isClosed();
				socket.close();
				if (!stopped) {
					deliver(list);
				}
			}
		}).start();
	}

	private void deliver(final List<ServerModel> list) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onReceiveMessage(list);
				}
			}
		});
	}

	/**
	 * Stops the search; what was not yet received is dropped.
	 */
	public synchronized void stopReceive() {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}
}
