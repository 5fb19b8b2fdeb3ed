/*
 * Wraps the device's Bluetooth adapter to check availability, ask the user to enable it, discover
 * nearby devices, and exchange bytes with one device over an RFCOMM client socket using the SPP
 * service UUID. connect starts a ConnectThread that blocks until the socket connects, then starts
 * a TransmitThread that polls the input stream and watches for a reply timeout. Worker threads
 * never call callbacks directly; they post messages to mHandler, which runs them on the looper of
 * the thread that built this object. lastRequesAt, guarded by lock, is shared: writes set it, and
 * an accepted reply or any failure clears it. setCallback and setConnectCallback must be called
 * before the check, enable, discovery and connect methods, which use those callbacks without null
 * checks.
 */
package com.obtevia.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketTransmitCallback;
import com.obtevia.android.net.SocketWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth接続を扱う
 *  BluetoothConnection connection = new BluetoothConnection(this);
 *	connection.setCallback(mBluetoothCallback);
 *	connection.setConnectCallback(mBluetoothConnectCallback);
 *	connection.setTrasmitCallback(mBluetoothTransmitCallback);
 *	
 *	if(!connection.isEnabled()) {
 * 		connection.enableDevice();
 *	}
 *	else{
 *		connection.startDiscovery();
 *	}
 * */
public class BluetoothConnection implements SocketWriter{
	private static final String LOG_TAG = "BluetoothConnection";
	
	/**
	 * Message codes for mHandler's what field; MESSAGE_READ carries the byte count in arg1 and a
	 * copy of the bytes read in obj, and MESSAGE_CONNECTED carries a Boolean in obj.
	 */
	private static final int MESSAGE_READ = 1;
	private static final int MESSAGE_CONNECTED = 2;
	private static final int MESSAGE_OPEN = 3;
	private static final int MESSAGE_ERROR_CONNECTION = 4;
	private static final int MESSAGE_ERROR_INOUT = 5;
	private static final int MESSAGE_ERROR_TIMEOUT = 6;
	
	/**タイムアウト値を決める。単位は[ミリ秒]*/
	private static final int TIMEOUT_LIMIT = 3000;
	
	private static final int REQUEST_ENABLE_BT = 11;
	
	/**
	 * Transmit cases are skipped when no transmit callback is set or it is canceled, and
	 * exceptions it throws are swallowed; connect cases call mConnectCallback with no null check.
	 */
	final Handler mHandler = new Handler(){
		@Override public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
			case MESSAGE_READ:
				final int length = msg.arg1;
				// A copy of this read's bytes, so a later read cannot overwrite it.
				final byte[] buffer = (byte[])msg.obj;
				if(mTransmitCallback==null || mTransmitCallback.isCanceled())
					break;
				try
				{
					// A true return means the reply is complete, so clearing lastRequesAt stops
					// the poll loop from reporting a timeout; false keeps the timer running for
					// further chunks. A request the callback sends in answer sets a new
					// lastRequesAt (a new Long), which stays so that request can time out.
					Long answered;
					synchronized(lock){
						answered = lastRequesAt;
					}
					if(mTransmitCallback.onDataArrived(length, buffer)){
						synchronized(lock){
							if(lastRequesAt == answered)
								lastRequesAt = null;
						}
					}
				}catch(RuntimeException e){
					// A throwing callback also clears the timer, so no timeout error follows it.
					synchronized(lock){
						lastRequesAt = null;
					}
				}
				break;
				
			case MESSAGE_ERROR_TIMEOUT:
				if(mTransmitCallback==null || mTransmitCallback.isCanceled())
					break;
				try{
					mTransmitCallback.onErrorOccured();
				}catch(RuntimeException e){}
				break;
				
			case MESSAGE_ERROR_INOUT:
				if(mTransmitCallback==null || mTransmitCallback.isCanceled())
					break;
				try{
					mTransmitCallback.onErrorOccured();
				}catch(RuntimeException e){}
				break;
				
			case MESSAGE_CONNECTED:
				final boolean isConnected = (Boolean)msg.obj;
				mConnectCallback.onConnected(isConnected);
				break;
				
			case MESSAGE_OPEN:
				mConnectCallback.onOpenConnection();
				break;

			case MESSAGE_ERROR_CONNECTION:
				mConnectCallback.onFailedToOpenConnection();
				break;
			}
		}
	};
	
	/**SPPモード*/
	public static final int SPP_MODE = 0;
	
	/**
	 * Guards lastRequesAt and TransmitThread.mSocket, which the handler thread, the poll loop and
	 * writers all touch.
	 */
	private Object lock = new Integer(0);
	
	// SPP
    private static final UUID SPP_UUID = 
    		UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    public static final String EXTRA_UUID = "uuid";
    
    
    
	private Activity mContext;
	private BluetoothCallback mCallback;
	private SocketConnectCallback mConnectCallback;
	private SocketTransmitCallback mTransmitCallback;
	
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mIsAvailable;
	private boolean mIsEnable;
	
	private ConnectThread mConnectThread;
	private TransmitThread mTransmitThread;
	private UUID mUuid;
	
	/**
	 * Time in milliseconds of the latest write, or null when no reply is being awaited.
	 */
	private Long lastRequesAt;
    
	public BluetoothConnection(Activity context){
		mContext = context;
	}
	
	/**状態変化を検知するコールバックを登録*/
	public void setCallback(BluetoothCallback callback){
		mCallback = callback;
	}
	
	/**接続動作を検知するコールバックを登録*/
	public void setConnectCallback(SocketConnectCallback callback){
		mConnectCallback = callback;
	}

	/**入出力動作を検知するコールバックを登録*/
	@Override
	public void setTrasmitCallback(SocketTransmitCallback callback) {
		mTransmitCallback = callback;
	}

	/**Bluetooth機能が利用可能かチェックする*/
	public boolean isAvailable(){
		// The callback hears the result on every call, and the return value is the same result.
		mIsAvailable = (getAdapter() != null);
		
        mCallback.onCheckAvailability(mIsAvailable);
        if(!mIsAvailable)
        	return mIsAvailable;
        
        return true;
	}
	
	/**Bluetooth機能が有効かどうかをチェックする*/
	public boolean isEnabled(){
		mIsAvailable = (getAdapter() != null);
		
        mCallback.onCheckAvailability(mIsAvailable);
        if(!mIsAvailable)
        	return mIsAvailable;
        
		return getAdapter().isEnabled();
	}
	
	/**Logical connecting is Opend*/
	public boolean isOpened(){
		// True as soon as the socket has connected and both threads exist; it does not check
		// whether the socket is still usable.
		return (mConnectThread != null && mTransmitThread != null);
	}
	
	/**Bluetooth機能を有効にする
	 * onActivityResultで結果処理を行うこと*/
	public boolean enableDevice(){
		mIsAvailable = (getAdapter() != null);
		
        mCallback.onCheckAvailability(mIsAvailable);
        if(!mIsAvailable)
        	return mIsAvailable;
		
		if (getAdapter().isEnabled()) {
			// ありえないけど一応、すでに有効化されていればそのまま通過させる
			mIsEnable = true;
		}
    	else{
    		mIsEnable = false;
    		
    		// The state receiver reports when the adapter actually turns on; the dialog's answer
    		// also comes back through onActivityResult with REQUEST_ENABLE_BT.
    		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		    mContext.registerReceiver(mStateReceiver, filter);
			
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    mContext.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    	}
		// Reports the state right away, which is false while the request is pending; the later
		// change arrives through mStateReceiver.
		mCallback.onChangeBluetoothState(mIsEnable);
		return true;
	}
	
	/**Macアドレス指定のDeviceを取得する*/
	public BluetoothDevice getDevice(String address){
		return getAdapter().getRemoteDevice(address);
	}
	
	/**Bluetooth機能が有効化されているかどうかを返す*/
	public boolean isEnable(){
		return mIsEnable;
	}
	
	/**ペアリング済みデバイスを取得する*/
	public Set<BluetoothDevice> getPairedDevices() {
    	return getAdapter().getBondedDevices();
	}
	
	/**ペアリング済みデバイスか否かを返す*/
	public Boolean isPairedDevice(BluetoothDevice device){
		return getPairedDevices().contains(device);
	}
	
	/**周辺のデバイスを検索する*/
	public void startDiscovery(){
		mCallback.onDiscoveryStarting();
		// デバイス発見動作のハンドラを登録 
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Found devices reach mCallback.onDiscovered through mDiscoveringReceiver until
		// stopDiscovery unregisters it.
		mContext.registerReceiver(mDiscoveringReceiver, filter);
		getAdapter().startDiscovery();
	}
	
	/**周辺のデバイス検索を停止する*/
	public void stopDiscovery(){
		// Checks the cached adapter field rather than calling getAdapter, so nothing happens if
		// the adapter was never fetched. The receiver is not registered when discovery was not
		// started or was already stopped.
		if ( mBluetoothAdapter != null ) { 
	        getAdapter().cancelDiscovery(); 
	        try {
	        	mContext.unregisterReceiver( mDiscoveringReceiver );
	        } catch (IllegalArgumentException e) { }
	    }
	}
	
	/**対象のBTDeviceに接続する準備をする*/
	public void connect(BluetoothDevice device){
		//ServerSocketは作らないので、全てClientとしてのコンストラクでSocketを作成する
        mUuid = SPP_UUID;
		mConnectCallback.onConnecting();
        // mUuid must be set first because the ConnectThread constructor reads it to create the
        // socket.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
	}
	
	/** デバイスとの接続を切断する */
	public void disconnect(){
		// Closing the transmit socket first makes the poll loop see a null socket and return; the
		// connect thread's cancel then sets its canceled flag so a pending connect failure stays
		// silent.
		if (mTransmitThread != null) {
			mTransmitThread.cancel();
			mTransmitThread = null;
		}
        if (mConnectThread != null) {
        	mConnectThread.cancel();
        	mConnectThread = null;
        }
	}
	
	/** 文字列の送信 */
	public boolean write(String message) {
		synchronized (lock) {
			// write(byte[]) sets the timestamp again just before sending; getBytes uses the
			// platform default charset.
			lastRequesAt = Long.valueOf(System.currentTimeMillis());
		}
		return write(message.getBytes());
	}
	
	public boolean write(short bi){
		// Little-endian: 0x1234 becomes {0x34, 0x12}.
		byte[] bytes = new byte[] { (byte)bi, (byte)(bi>>8)};
		return write(bytes);
	}
	
	@Override
	public boolean write(byte[] buffer) {
		// Must be called only after the connection is open, since mTransmitThread is assigned only
		// after the socket connects.
		return mTransmitThread.write(buffer);
	}
	
	public boolean write(int bi){
		// Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		byte[] bytes = new byte[] { (byte)bi, (byte)(bi>>8), (byte)(bi>>16), (byte)(bi>>24) };
		return write(bytes);
	}

	/**接続動作を監視するThread*/
	private class ConnectThread extends Thread {
		private final BluetoothSocket mSocket; 
	 	private boolean canceled = false;
	 	
	 	public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;

            try {
                // If creation fails, mSocket stays null.
                tmp = device.createRfcommSocketToServiceRecord(mUuid);
            } catch (IOException e) { }
            mSocket = tmp;
        }
	 	
		public void run(){
             
             // Discovery is stopped because an active inquiry competes with the connection
             // attempt.
             if (getAdapter().isDiscovering()) {
            	 getAdapter().cancelDiscovery();
             }

             try { 
            	 mSocket.connect();
            	 // The TransmitThread constructor posts MESSAGE_OPEN before the message below, so
            	 // onOpenConnection always reaches the callback before onConnected(true).
            	 manageConnectedSocket(mSocket);
            	 
            	 final Message msg = mHandler.obtainMessage(MESSAGE_CONNECTED, true);
				 mHandler.sendMessage(msg);
             }
             catch (IOException connectException ) { 
                 // 接続中に何かしらの例外が発生した場合、接続失敗して閉じる 
                 try { 
                	 mSocket.close(); 
                 } 
                 catch (IOException closeException) { } 
                 // Shares the monitor with cancel: a failure caused by cancel closing the socket
                 // is not reported, only one that was not requested.
                 synchronized (this) {
                	 if(!canceled){
                		 final Message msg = mHandler.obtainMessage(MESSAGE_ERROR_CONNECTION, true);
                		 mHandler.sendMessage(msg);
                		 return;
                	 }
                 }
             } 
             return;
         } 
         
         /** Threadを停止する */
         public void cancel() { 
        	 synchronized (this) {
        		 try { 
        			canceled = true;
        		 	mSocket.close(); 
        		 } catch (IOException e) { } 
        	 }
         } 
	}
	
	/** 接続したあとデータ通信を行うスレッド */
	private class TransmitThread extends Thread {
		/**
		 * Not final because cancel sets it to null, which is the signal that ends run.
		 */
		private BluetoothSocket mSocket; 
		private final InputStream mInStream; 
		private final OutputStream mOutStream;
		private boolean canceled = false;
		
		public TransmitThread(BluetoothSocket socket) {
			mSocket = socket;
			InputStream tmpIn = null; 
			OutputStream tmpOut = null; 
            
			try { 
				tmpIn = socket.getInputStream(); 
				tmpOut = socket.getOutputStream();
				// The constructor runs on ConnectThread, so this posts the open event from there.
				final Message msg = mHandler.obtainMessage(MESSAGE_OPEN);
		        mHandler.sendMessage(msg);
			} catch (IOException e) {
				// Any stream not obtained stays null, and write then returns false.
				final Message msg = mHandler.obtainMessage(MESSAGE_ERROR_INOUT);
		        mHandler.sendMessage(msg);
			} 
             
			mInStream = tmpIn; 
			mOutStream = tmpOut; 
		}

		/** データを受信し、応答のタイムアウトを監視する */
		public void run() { 
			byte[] buffer = new byte[1024]; 
			int length; 
            
			while (true) {
				synchronized(this){
					try{
						// Waits 10 ms per pass instead of blocking in read, so each pass can also
						// check for cancel and for a timeout.
						wait(10);
					}catch (Exception e) {	}
				
				
					try {
						synchronized(lock){
							// A null socket means cancel has run, so the thread ends without any
							// error message.
							if(mSocket == null)
								return;
						}
						
						// Reading only when bytes are available keeps read from blocking the
						// timeout check.
						if(mInStream.available() > 0){
							length = mInStream.read(buffer);
							if(length > 0){
								final Message msg = mHandler.obtainMessage(MESSAGE_READ, length, -1, Arrays.copyOf(buffer, length)); 
								mHandler.sendMessage(msg);
							}
		             	}else{
		             		synchronized(lock){
			             		if(lastRequesAt != null)
			             			if(System.currentTimeMillis() > lastRequesAt + TIMEOUT_LIMIT){
			             				lastRequesAt = null;
					             		final Message msg = mHandler.obtainMessage(MESSAGE_ERROR_TIMEOUT);
					             		mHandler.sendMessage(msg);
					             	}
		             		}
		             	}
					} catch (IOException e) { 
						//送信されている途中でこの例外が発生した場合注意！
						//送信完了の定義を設けるなど再確認が必要となる
						synchronized(lock){
							lastRequesAt = null;
						}
						// The timer is cleared first so a timeout is not reported as well, and the
						// loop ends.
						final Message msg = mHandler.obtainMessage(MESSAGE_ERROR_INOUT);
						mHandler.sendMessage(msg);
						break; 
					} 
				}
			}
		} 
         
		/** データを送信する */
		public boolean write(byte[] buffer) {
			if (mOutStream != null) {
				try {
					synchronized(lock){
						// Set before sending so the timeout window covers the send itself.
						lastRequesAt = System.currentTimeMillis();
					}
					mOutStream.write(buffer);
					return true;
				} catch (IOException e) {
					final Message msg = mHandler.obtainMessage(MESSAGE_ERROR_INOUT);
	                mHandler.sendMessage(msg);
				}
			}
			return false;
		} 
         
		/** Threadを停止する */
		public void cancel() { 
			synchronized (this) {
				try { 
					// Closing and nulling under lock means the poll loop sees either an open
					// socket or null.
					synchronized(lock){
						mSocket.close(); 
	             		mSocket = null;
						}
	         	} 
				catch (IOException e) { } 
				try { 
					mInStream.close(); 
				} 
				catch (IOException e) { }
				try { 
					mOutStream.close(); 
				} 
				catch (IOException e) { } 
			}
		} 
	}
	
	/**Deviceの検出を行う*/
	BroadcastReceiver mDiscoveringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = 
                		intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                mCallback.onDiscovered(device);
            }
        }
    };
    
    /**BTのステータスを変化を検知するハンドラ*/
    BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives a value other than STATE_ON, so it counts as disabled.
            final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            if(newState == BluetoothAdapter.STATE_ON) {
            	mIsEnable = true;
            	// Bluetooth is on, so the receiver enableDevice registered is no longer needed.
            	mContext.unregisterReceiver(this);
            }
    		else
    			mIsEnable = false;
            mCallback.onChangeBluetoothState(mIsEnable);
        }
    };
    
	/**Android本体に備えられたBluetoothAdapterを取得する*/
	private BluetoothAdapter getAdapter() {
		// Fetched once and cached; null means the device has no Bluetooth.
		if(mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter;
	}
	
	/** 接続が確立した時に呼び出される */
	private void manageConnectedSocket(BluetoothSocket socket){
		// 接続スレッドを開始
		mTransmitThread = new TransmitThread(socket);
		// Runs on ConnectThread, so mTransmitThread is assigned from that thread before
		// MESSAGE_CONNECTED is posted.
		mTransmitThread.start();
	}
}
