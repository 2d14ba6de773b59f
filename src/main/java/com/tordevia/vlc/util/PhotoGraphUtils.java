/*
 * Reassembles a photo sent as UDP packets into one byte array, checks its CRC32 and writes it to a
 * file, reporting progress and errors through a VlcCallBack. A header packet sets the shared
 * static state and allocates the buffer; each body packet fills its slot and counts down; the last
 * triggers the check and write. Handler message 1 serves as the receive timeout, and the header
 * must come before any body packet.
 */
package com.tordevia.vlc.util;

import android.os.Handler;
import android.os.Message;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.FileUtils;
import com.tordevia.vlc.doMain.VlcCallBack;

import java.net.InetAddress;
import java.util.zip.CRC32;

/** <br> 文件描述：抓拍
 */
public class PhotoGraphUtils
{
	static int	allLength			= 0;																						// 总长度
	static int	everyDataLength		= 0;																						// 每包数据长度
	static int	allPackageLength	= 0;																						// 总包数
	/**
	 * Countdown of packets still expected; each header resets it to the packet count, and 0 marks
	 * completion.
	 */
	static int	allPackageLengthIndex=0;
	static int	dataStartIndex		= 0;																						// 每包数据开始的位置
	static long	dataCrc				= 0;																						// CRC校验完整性
	static byte	allPhotoData[];																											// 全部图片数据
	static String		path				= RtspPath.PATH + RtspPath.PHOTO_GRAPH_PIC_NAME;											// 拍照保存的路径
	static boolean		isReceivePackageTitle	= false;																									// 是否已接收包头数据
	static VlcCallBack		mVlcCallBack;
	
	public static void photoGraph(final VlcCallBack vlcCallBack)
	{
		mVlcCallBack = vlcCallBack;
		UDPAsyncTask.getAsyncTask().addCamaraResultCallback(new UDPAsyncTask.UDPResultCallback()
		{
			
			@Override
			public void onSuccess(InetAddress inetAddress, int port, byte[] data)
			{
				getData(data, vlcCallBack);
			}
			
			@Override
			public void onFailure(String message)
			{
				vlcCallBack.failure(message);
			}
		});
	}
	
	private static void getData(byte[] data, VlcCallBack vlcCallBack)
	{
		// Packets under 12 bytes cannot hold the type bytes checked below and are dropped
		// silently.
		if (data == null || data.length < 12)
			return;

		// Only packets with 0xA4 at index 5 belong to the transfer; bytes 6 and 11 then tell
		// header from body.
		if(data[5]==(byte)0xA4)
		{
			LogMgr.d("#### photoGraph- = allPackageLength："+allPackageLength+"-->"+Utils.bytesToString(data));
			if (data[6] == (byte)0x08 && data[11] == (byte)0x04)// 包头
			{
				try
				{
					allLength = 0; // 总长度
					everyDataLength = 0; // 每包数据长度
					allPackageLength = 0;// 总包数
					
					byte[] fileLengthByte = new byte[4 * 4];
					System.arraycopy(data, 12, fileLengthByte, 0, fileLengthByte.length);// 获取包头信息
					// Read at offsets 0, 4, 8 and 12 of the 16 bytes copied from byte 12: total
					// length, bytes per packet, packet count, CRC.
					allLength = Utils.bytesToInt2(fileLengthByte, 0);
					// 每包数据长度
					everyDataLength = Utils.bytesToInt2(fileLengthByte, 4);
					// 总包数
					allPackageLength = Utils.bytesToInt2(fileLengthByte, 8);
					allPackageLengthIndex = allPackageLength;
					// CRC校验完整性
					dataCrc = Utils.bytesToLong2(fileLengthByte, 12);
					// The packets must be able to hold the total: 2500 bytes in 3 packets of 1000
					// passes since 3000 covers it, while 3500 would be rejected; the long cast
					// keeps the product from overflowing.
					if (allLength < 0 || everyDataLength <= 0 || allPackageLength <= 0
						|| allLength > (long) everyDataLength * allPackageLength)
					{
						throw new IllegalArgumentException("invalid header: allLength=" + allLength + " dataLength=" + everyDataLength + " allPackageLength=" + allPackageLength);
					}
					allPhotoData = new byte[allLength];
					
					VlcUtils.photoGraphTitleReply();
					isReceivePackageTitle = true;
				}
				catch(Exception e)
				{
					handler.sendEmptyMessage(1);
					LogMgr.d("#### photoGraph- = Exception: 1"+e.toString());
					e.printStackTrace();
				}
				catch(OutOfMemoryError e)
				{
					handler.sendEmptyMessage(1);
					LogMgr.d("#### photoGraph- = Exception: 1"+e.toString());
					e.printStackTrace();
				}

				LogMgr.d("#### photoGraph- = allLength:" + allLength + " dataLength:" + everyDataLength + " allPackageLength:" + allPackageLength);
			}
			else if (data[6] == (byte)0x09 && data[11] == (byte)0x03)// 包体
			{
				if (!isReceivePackageTitle)
				{
					LogMgr.d("#### photoGraph- = 包头校验失败");
					vlcCallBack.failure("获取资源 失败未收到数据");
					return;
				}
				// 包头校验成功后再解析包体数据
				saveFile(data,vlcCallBack);
			}
		}
	}
	
	private static synchronized void saveFile(byte[] data,VlcCallBack vlcCallBack)
	{
		try
		{
			// Decremented before the checks below, so a body packet that is later rejected still
			// counts toward completion.
			allPackageLengthIndex = allPackageLengthIndex-1;   //判断结束
			
			byte[] fileLengthByte = new byte[3 * 2];
			System.arraycopy(data, 12, fileLengthByte, 0, fileLengthByte.length);// 获取包序号和数据长度
			// Packet number comes from offset 0 and payload length from offset 2 of the six bytes
			// starting at byte 12; the payload itself starts at byte 18.
			int currentNumber = Utils.bytesToInt2_2(fileLengthByte, 0);
			int dataLength = Utils.bytesToInt2(fileLengthByte, 2);
			if (dataLength < 0 || dataLength > data.length - 18)
			{
				throw new IllegalArgumentException("invalid dataLength: " + dataLength);
			}
			if (allPhotoData == null || currentNumber < 1 || currentNumber > allPackageLength)
			{
				throw new IllegalArgumentException("invalid currentNumber: " + currentNumber);
			}
			byte[] fileData = new byte[dataLength];
			System.arraycopy(data, 18, fileData, 0, fileData.length);// 获取包体数据
			
			LogMgr.d("#### photoGraph- = currentNumber:" + currentNumber + "dataLength-->" + dataLength);
			
			// 本包数据在总数据中的起始位置
			if (dataLength != everyDataLength)
			{
				// Both branches give (currentNumber - 1) * everyDataLength, since the else runs
				// only when dataLength equals it; packet 3 of 1000-byte packets starts at 2000.
				dataStartIndex = (currentNumber - 1) * everyDataLength;
			}
			else
			{
				dataStartIndex = (currentNumber - 1) * dataLength;
			}
			if ((long) (currentNumber - 1) * everyDataLength + fileData.length > allPhotoData.length || dataStartIndex < 0)
			{
				throw new IllegalArgumentException("invalid dataStartIndex: " + dataStartIndex);
			}
			LogMgr.d("#### photoGraph- = allPackageLength:" + allPackageLength + "dataStartIndex:" + dataStartIndex);
			
			// 拷贝到全部图片数据中
			System.arraycopy(fileData, 0, allPhotoData, dataStartIndex, fileData.length);
			// Percent of packets counted, truncated: with 3 packets, after the first the countdown
			// is 2, so (1 - 2/3) * 100 gives 33.
			String progress = ""+(int)((1-(float)allPackageLengthIndex/allPackageLength)*100f);
			vlcCallBack.onPhotoGraph(null, progress);
			if (allPackageLengthIndex == 0)
			{
				long crc = getCRC32(allPhotoData);
				if (crc == dataCrc)
				{
					LogMgr.d("#### photoGraph- 1= crc成功 crc:" + crc + "  dataCrc:" + dataCrc);
				}
				else
				{
					LogMgr.d("#### photoGraph- 1= crc校验失败 crc:" + crc + "  dataCrc:" + dataCrc);
					vlcCallBack.failure("crc校验失败");
					handler.removeMessages(1);
					return;
				}
				// 保存到文件
				if(FileUtils.writeByteToFile(path, allPhotoData))
				{
					vlcCallBack.onPhotoGraph(path, "100");
				}
				handler.removeMessages(1);			
			}
			else
			{	
				handler.removeMessages(1);			
				// Each accepted non-final packet restarts a 5-second timer; if the next one is
				// late, the handler reports failure.
				handler.sendEmptyMessageDelayed(1, 5000);  //超过5秒没有接收到数据认为中斷
			}
		}
		catch(Exception e)
		{
			handler.sendEmptyMessage(1);
			LogMgr.d("#### photoGraph- = Exception: 2"+e.toString());
			e.printStackTrace();
		}	
	}
	
	private static long getCRC32(byte[] src)
	{
		CRC32 crc32 = new CRC32();
		crc32.update(src, 0, src.length);
		return crc32.getValue();
	}
	
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that first
	 * loads this class.
	 */
	static Handler		handler	= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case 1: //接收超时
					
					if(mVlcCallBack!=null)
					{
						// A buffer, even a partly filled one, is written to the photo path and
						// announced as 100 between failure reports.
						if(allPhotoData!=null && allPhotoData.length>0)
						{
							mVlcCallBack.failure("获取资源--1");
							FileUtils.delete(path);
							if(FileUtils.writeByteToFile(path, allPhotoData))
							{
								LogMgr.d("#### photoGraph- = 获取资源allPhotoData  >"+Utils.bytesToString(allPhotoData));
								mVlcCallBack.onPhotoGraph(path, "100");	
								mVlcCallBack.failure("获取资源--2");	
							}
						}						
						mVlcCallBack.failure("获取资源失败请重试");
						mVlcCallBack = null;
					}
					else
					{
						LogMgr.d("#### photoGraph-mVlcCallBack>");
					}
					
					break;
				default:
					break;
			}
		}
	};
}
