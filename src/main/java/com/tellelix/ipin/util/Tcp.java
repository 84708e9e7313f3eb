/*
 * Sends one line of text to a TCP host on a new background thread and reads one reply line, then
 * updates shared application variables from that reply. Callers learn the outcome only later, by
 * reading the CheckConnect and IsConCount entries in the ApplicationHelper.
 */
package com.tellelix.ipin.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Tcp
{
	
//==============================================================================
//  variable
//==============================================================================

	private int timeOut;
	private ApplicationHelper this_app;

	
//==============================================================================
//  construct
//==============================================================================

	public Tcp(int timeOut , ApplicationHelper app)
	{
		this.timeOut = timeOut;
		this_app = app;
	}

	public void sendTcpPacket(String sendIP , int sendPort , String sendData) throws UnknownHostException , IOException 
	{ 
		// An address shorter than 8 characters is ignored and nothing is sent; otherwise the call
		// returns at once while the thread does the work.
		if(sendIP!=null && sendIP.length()>=8){
			Log.i("debug" , "Send");
		new Thread(new Runnable(){
			@Override
			@SuppressLint("NewApi")
			public void run()
			{
				System.out.println(sendData);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						  .detectDiskReads()
						  .detectDiskWrites()
						  .detectNetwork()   // or .detectAll() for all detectable problems
						  .penaltyLog()
						  .build()); 
				// The VM policy is process-wide; with penaltyDeath, it ends the whole process when
				// a leaked SQLite or closable object is detected.
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						  .detectLeakedSqlLiteObjects()
						  .detectLeakedClosableObjects()
						  .penaltyLog()
						  .penaltyDeath()
						  .build()); 
			}
			//建立连接
			// The socket is closed however the exchange ends, a timeout or an I/O error included.
			try (Socket so = new Socket(sendIP , sendPort))
			{
				// timeOut is in milliseconds and limits each read, so a silent host ends readLine
				// with an exception that is swallowed below.
				so.setSoTimeout(timeOut);
				//获取读取流
				PrintWriter out = new PrintWriter(so .getOutputStream(),true); 
				BufferedReader br = new BufferedReader(new InputStreamReader(so.getInputStream())); 
				//输出读取信息
				out.println(sendData);
				String reLine = br.readLine(); 
				if(reLine!=null)
				{
					if(reLine.equals("MinOK"))
					{
						// CheckConnect becomes "1" only if a value was already stored for it,
						// whereas "IsCon" resets IsConCount to "0" unconditionally.
						if(this_app.getApplicationVariable("CheckConnect")!=null)
						{
							this_app.setApplicationVariable("CheckConnect", "1");
						}
					}
					else if(reLine.equals("IsCon"))
					{
							this_app.setApplicationVariable("IsConCount", "0");
					}
				}
				//释放连接
				br.close();
				out.close(); 
			} catch (UnknownHostException e) { 
			} catch (SocketException e) { 
			} catch (IOException e) { 
			}
			}
		}).start();
		}
	}
	
}
