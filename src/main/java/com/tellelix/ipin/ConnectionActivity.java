/*
 * Finds a server on the local network and connects to it. Each onStart clears the stored server
 * address and starts a multicast discovery task, which sends "get ip" and collects "my
 * ip:<address>" replies until a receive times out. One reply fills the IP field and connects at
 * once; several are offered in a choice dialog; none offers a retry. The link button saves the
 * typed address in this activity's preferences and calls connectServer, which sets connection
 * variables on ApplicationHelper and sends "min" through Tcp, finishing the screen on success. A
 * delayed runnable cancels a connect attempt that runs past timeOut, and onPause removes it.
 */
package com.tellelix.ipin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.tellelix.ipin.config.SysConfig;
import com.tellelix.ipin.util.ApplicationHelper;
import com.tellelix.ipin.util.Sys;
import com.tellelix.ipin.util.Tcp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

@SuppressLint("NewApi") 
public class ConnectionActivity extends Activity {

    private static int port = 1234;
    private static String result; 
	private static String newIP;
    private static String getIP;
    private ImageButton search;
    private EditText ipEditText;
	private Activity activity;
	private Tcp tcp;
	private ApplicationHelper app;
	private ProgressDialog loadingDialog;
	private Handler handler = new Handler();
	/**
	 * In milliseconds: it is both passed to Tcp and used as the delay before connectServerRunnable
	 * cancels the connect task.
	 */
	private  int timeOut = 9000;
	private MulticastSocket mSocket;
	/**
	 * Filled on the discovery task's background thread and read in its onPostExecute; onStart
	 * clears it before each new discovery.
	 */
	private ArrayList<String> serverIPList = new ArrayList<String>();
	private String[] serverIPStringArray;
	private AsyncTask<Void, Integer, Void> detectServeripAsyncTask;
	private AsyncTask<Void, Void, Void> connectServerAsyncTask;
	SharedPreferences sharedPreferences;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection);
		
		// The thread policy logs disk and network access on the main thread. The VM policy's
		// penaltyDeath ends the process when a leaked SQLite or closable object is detected, so
		// anything opened here must be closed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			        .detectDiskReads()
			        .detectDiskWrites()
			        .detectNetwork()
			        .penaltyLog()
			        .build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
			        .detectLeakedSqlLiteObjects()
			        .detectLeakedClosableObjects()
			        .penaltyLog()
			        .penaltyDeath()
			        .build());
		}
		
		activity = this;
		app = (ApplicationHelper)getApplicationContext();
		tcp = new Tcp(timeOut , app);

		ImageButton homeImageButton = (ImageButton) findViewById(R.id.homeImageButton); //左上角的圖示 
    	ImageButton linkImageButton = (ImageButton) findViewById(R.id.linkImageButton); //右上角連線的圖示 
    	ipEditText = (EditText)findViewById(R.id.ipEditText);
    	
		// These preferences belong to this activity only, so the address saved by the link button
		// is restored here the next time the screen is created.
		sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		ipEditText.setText(sharedPreferences.getString("IPINHOST_IP", ""));
    	
		try {
			// If creating the socket fails, the error is only logged and mSocket stays null, which
			// onDestroy checks before closing it.
			mSocket = new MulticastSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	homeImageButton.setOnClickListener(new View.OnClickListener() { 
    		@Override 
    		public void onClick(View v) { 
    			finish();
    		} 
    	});
    	linkImageButton.setOnClickListener(new View.OnClickListener() { 
    		@Override 
    		public void onClick(View v) { 
    			// An empty field does nothing, so no empty address is saved or dialed.
    			if (!ipEditText.getText().toString().equals("")){
    				sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    				SharedPreferences.Editor editor = sharedPreferences.edit();
    				editor.putString("IPINHOST_IP", ipEditText.getText().toString());
    				editor.commit();
    				loadingDialog = ProgressDialog.show(ConnectionActivity.this, "", getString(R.string.connect_show_dialog_msg5) , true);
    				connectServer();
    				// If the task has not finished after timeOut (9000 ms), the runnable cancels
    				// it and closes the progress dialog.
    				handler.postDelayed(connectServerRunnable , timeOut);
    			}    		 
    		} 
    	});
	}
	
	private Runnable connectServerRunnable = new Runnable(){
		@Override
		public void run() {
			// cancel(true) interrupts the background thread, and a cancelled AsyncTask skips
			// onPostExecute, so the dialog must be dismissed here instead.
			connectServerAsyncTask.cancel(true);
			loadingDialog.dismiss();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start drops the previously stored address; a new one is stored only when
		// connectServer runs.
		app.removeApplicationVariable("server_ip");
		serverIPList.clear();
		detectServerip();
	}
	
	public void connectServer(){
		connectServerAsyncTask = new AsyncTask<Void, Void, Void>(){
    		// 0 means success, 1 unknown host, 2 socket error, 3 any other I/O error. The two more
    		// specific exceptions are subclasses of IOException, so they must be caught first; any
    		// nonzero value shows the failure dialog.
    		int errNo = 0;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// These variables are set before the packet is sent, so they keep the new
					// address even when the send fails.
					app.setApplicationVariable("ConnectKind", "2"); //連線方式(目前固定為IP連線)
					app.setApplicationVariable("server_ip", ipEditText.getText().toString());
					app.setApplicationVariable("CheckConnect", "0");
					tcp.sendTcpPacket(ipEditText.getText().toString(), SysConfig.port(), "min");
				} catch (UnknownHostException e) {
					errNo = 1;
				} catch (SocketException e) {
					errNo = 2;
				} catch (IOException e) {
					errNo = 3;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				loadingDialog.dismiss();
				if(errNo > 0){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)  
							.setTitle(R.string.connect_show_dialog_title1)
							.setMessage(R.string.connect_show_dialog_msg1)
							.setCancelable(false)
							.setPositiveButton("ok",null);
					alertDialog.show();
				}else{
					activity.finish();
				}
				super.onPostExecute(result);
			}
    	}.execute();
	}
	
	public void detectServerip(){	
		// Shown on the main thread before the task starts; onProgressUpdate rewrites its text and
		// onPostExecute dismisses it.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.connect_show_dialog_msg6) , true);
		detectServeripAsyncTask = new AsyncTask<Void, Integer, Void>(){
            String serverIP;
    		int errNo = 0;
    		int serverCount = 0;
			@Override
			protected Void doInBackground(Void... params) {
				MulticastSocket server = null ;
                try {
                        // This local port hides the static field: discovery binds to, and sends
                        // to, the port one above SysConfig.port().
                        int port = SysConfig.port() + 1 ;
                        server = new MulticastSocket(port) ;
                        System.out.print(SysConfig.port() + 1);
                        InetAddress mGroupAddress = InetAddress.getByName("234.5.6.7") ;
                        server.joinGroup(mGroupAddress);

                        String msg = "get ip" ;
                        // The length msg.length() equals the byte count only because the text is
                        // plain ASCII.
                        DatagramPacket hi = new DatagramPacket(msg.getBytes(), 0, msg.length(), mGroupAddress, port);
                        server.send(hi);
                        // A receive that waits 2500 ms with no datagram throws
                        // SocketTimeoutException, which is how this loop normally ends when it is
                        // not cancelled.
                        server.setSoTimeout(2500);
                        // The socket also receives its own "get ip" datagram from the group;
                        // comparing the sender with this address lets the loop drop it.
                        String myIP = new Sys().getLocalIP();
                        try {
							// Replies that arrive during this pause queue in the socket's buffer
							// and are read by the loop below.
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
                        while (!isCancelled()) {
                                byte[] buf = new byte[256] ;
                                DatagramPacket recv = new DatagramPacket(buf, buf.length) ;
                                server.receive(recv) ;
                                InetAddress mIP = recv.getAddress();
                                Log.d("debug", " ip = " + mIP.getHostAddress());
                                if (!mIP.getHostAddress().equals(myIP)) {
                                	String serverResponse = new String(buf , 0, recv.getLength()) ;
                                	String[] ipResponse = serverResponse.split(":");
                                	Log.d("debug", " server response = " + serverResponse);
                                	if (ipResponse[0].equals("my ip")){
                                		serverCount++;	
                                        serverIP = ipResponse[1];
                                        serverIPList.add(serverIP);
                                        // Posts the count to the main thread; onProgressUpdate
                                        // reads the serverCount field rather than the value passed
                                        // in.
                                        publishProgress(serverCount);
                                	}
                                }
                                try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}                            
                        }
                        server.close();
                } catch (SocketTimeoutException e) {
                	// A timeout counts as failure only if no server replied; with at least one
                	// reply, errNo stays 0 and the results are used.
                	if (serverIPList.size()==0){
                		errNo = 1;
                	}
                    server.close();
					e.printStackTrace();
                } catch (IOException e) {
					// Any other I/O error is a failure, even if some servers were already found.
					errNo = 1;
					e.printStackTrace();
					// the socket may not have been created
					if (server != null) {
						server.close();
					}
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				// The message shows the number of servers found so far between two string
				// resources, e.g. msg2 + 2 + msg3.
				loadingDialog.setMessage(getString(R.string.connect_show_dialog_msg2) + serverCount + getString(R.string.connect_show_dialog_msg3));
			}
			
			@Override
			protected void onPostExecute(Void result) {
				loadingDialog.dismiss();
				if(errNo > 0){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)  
							.setTitle(R.string.connect_show_dialog_title2)
							.setMessage(R.string.connect_show_dialog_msg4)
							.setCancelable(false)
							.setPositiveButton(R.string.connect_show_dialog_msg4_sel1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									detectServerip();
								}
							})
							.setNegativeButton(R.string.connect_show_dialog_msg4_sel2,  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
								}
							});
					alertDialog.show();
				}else{
					if (serverIPList.size()==1){
						// With exactly one server, serverIP is that server's address, so it
						// connects without asking the user.
						ipEditText.setText(serverIP);
						connectServer();
					}else if (serverIPList.size()>1){
						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
						alert.setTitle(R.string.connect_show_dialog_title3);
						serverIPStringArray = serverIPList.toArray(new String[0]);							
						// Passing -1 preselects no item. A choice only rewrites the field, and the
						// positive button connects to whatever the field holds, which is the
						// earlier text if nothing was chosen.
						alert.setSingleChoiceItems(serverIPStringArray, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ipEditText.setText(serverIPStringArray[which]);
							}
						});
						alert.setPositiveButton(getString(R.string.connect_show_dialog_msg7),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								connectServer();
							}
						});
						alert.show();
					}					
				}
				super.onPostExecute(result);
			}
    	}.execute();       
	}
	
	/**
	 * Returns the first non-loopback address in the order the interfaces and their addresses are
	 * listed, which may be IPv6; it returns null when there is none or when listing fails.
	 */
	private String getLocalIPAddress() {        
        try {            
        	Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); 
        	while(en.hasMoreElements())
        	{
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); 
                while(enumIpAddr.hasMoreElements())
                {
                InetAddress inetAddress = enumIpAddr.nextElement();               
                if (!inetAddress.isLoopbackAddress()) { 
                        return inetAddress.getHostAddress().toString();                    
                    
                }            
                }
            }        
        } 
        catch (SocketException ex)
        { 
        	ex.printStackTrace();        
        }            
        return null;
    }
	public void onPause(){
		super.onPause();
		// Removing the runnable keeps it from firing after the screen is paused; a connect task
		// already running is not cancelled here.
		handler.removeCallbacks(connectServerRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The socket opened in onCreate is closed with the screen.
		if (mSocket != null)
			mSocket.close();
	}
}
