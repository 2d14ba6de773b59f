/*
 * Finds robots over UDP for the current GlobalConfig.BRAIN_TYPE. setMessageToRobotGetInfo
 * broadcasts a query that carries the phone's local IP. getRobotInfo checks each reply frame and
 * turns a matching one into a RobotBean. Reply byte 6 is compared with the same values 5, 16, 32
 * and 80 that the query sends as commands, so the two methods must keep these values in step.
 */
package com.dalmelia.apdemo.braind.util;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;

public class CoUtils {
	
	public static void setMessageToRobotGetInfo() {
		byte[] localIP = Utils.getLocalIp();
		Utils.getBroadCastIP(Utils.getLocalHostIp());
		LogMgr.d("#### getLocalHostIp = "+Utils.getLocalHostIp());
		LogMgr.d("#### getLocalHostIp = "+Utils.bytesToString(localIP, localIP.length));
		
		// Group stays 0 and the command defaults to 5, so a type matching none of the branches is
		// sent with the C command.
		int group = 0;
		int command = 5;
		if (RobotClass.isCBranDRobot(GlobalConfig.BRAIN_TYPE)) {
			group = 0;
			command = 5;
		} else if (RobotClass.isMBranDRobot(GlobalConfig.BRAIN_TYPE)) {
			group = 0;
			command = 16;
		} else if (RobotClass.isSBranDRobot(GlobalConfig.BRAIN_TYPE)) {
			group = 0;
			command = 32;
		} else if (RobotClass.isCOMMBranDRobot(GlobalConfig.BRAIN_TYPE)) {
			group = 0;
			command = 80;
		}
		// The brain type is mapped to the robot value placed in the packet, and sendMore uses the
		// broadcast address and both UDP ports from GlobalConfig.
		RobotEnum robotEnum = RobotClass.getSendRobotType(GlobalConfig.BRAIN_TYPE);
		
		LogMgr.d(">>>> BRAIN_TYPE = "+robotEnum.getValue());
		UDPAsyncTask.getAsyncTask().sendMore(GlobalConfig.BROADCAST_IP, GlobalConfig.UDP_BROADCAST_PORT, GlobalConfig.UDP_CONTROL_PORT, localIP, robotEnum.getValue(), group, command);
	}
	
	/**
	 * Returns null when the frame is null, when it is 15 bytes or shorter, or when its bytes do
	 * not fit the current brain family. Byte 4 is read as the robot type, and byte 15 becomes the
	 * second RobotBean argument.
	 */
	public static RobotBean getRobotInfo (InetAddress inetAddress,byte[] frame) {
        RobotBean robotBean = null;
		if (frame == null || frame.length <= 15) {
			return robotBean;
		}
		int type = GlobalConfig.BRAIN_TYPE;
        boolean isAddToList = false;
        int typeByte = 0;
        int robotType = 0;
        if (frame.length > 12) {
        	typeByte = Utils.byte2Int(frame[4]);
        	robotType = typeByte;
        }
        // Byte 5 must be 160 for every family. Only the M branch also requires the robot type to
        // match. The H branch accepts an H0 reply only when configured as H0, but accepts H1 and
        // H2 replies under any H type.
        if (RobotClass.isCBranDRobot(type)) {
        	if (Utils.byte2Int(frame[5]) == 160 && Utils.byte2Int(frame[6]) == 5) {
            	isAddToList = true;
            }
        } else if (RobotClass.isMBranDRobot(type)) {
        	if (Utils.byte2Int(frame[5]) == 160 && Utils.byte2Int(frame[6]) == 16) {
        		if (RobotClass.matchRobotType(robotType, type)) {
        			isAddToList = true;
        		}
            }
        } else if (RobotClass.isSBranDRobot(type)) {
        	if (Utils.byte2Int(frame[5]) == 160 && Utils.byte2Int(frame[6]) == 32) {
        		isAddToList = true;
            }
        } else if (RobotClass.isHBranDRobot(type)) {
        	if (Utils.byte2Int(frame[5]) == 160 && Utils.byte2Int(frame[6]) == 80) {
				if (type == RobotEnum.H0.getValue() && robotType == RobotEnum.H0.getValue()) {
					isAddToList = true;
				} else if (robotType == RobotEnum.H1.getValue() || robotType == RobotEnum.H2.getValue()) {
					isAddToList = true;
				}

            }
        }
		// The version is decoded from the first four data bytes and stays empty unless DataProcess
		// returns more than four bytes.
		if (isAddToList) {
			byte data[] = DataProcess.getData(frame);
			String version = "";
			if (data!= null && data.length > 4) {
				byte[] vBytes = {data[0],data[1],data[2],data[3]};
				version = DataProcess.byte4ToVersionFomart(vBytes);
			}
			robotBean = new RobotBean(inetAddress.getHostAddress(),Utils.byte2Int(frame[15]),version,"",robotType);
		}
		return robotBean;
	}

}
