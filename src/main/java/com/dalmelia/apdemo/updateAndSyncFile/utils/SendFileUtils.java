/*
 * Maps a connected robot type to the two integer codes sent with a file to the robot: getAppType
 * gives the app package type and getFormat the program format. Both methods check the same types
 * in the same order. A type added to one must be added to the other to keep the pair consistent.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;

/**
 * 发送数据
 **/
public class SendFileUtils {
    /**
     * 根据机器人类型返回应用包类型
     * @param type RobotEnum
     * @return int
     */
    public static int getAppType(int type){
        // The default 10 is returned for any type isCBranDRobot accepts and for any type matched
        // by no branch below; for example, M1_1 gives 18.
        int apptype = 10;
        if (RobotClass.isCBranDRobot(type) != true) {
            if (type == RobotEnum.M0.getValue()
            || type == RobotEnum.M0_2X.getValue()) {
                apptype = 14;
            } else if (type == RobotEnum.M1_1.getValue()) {
                apptype = 18;
            } else if (type == RobotEnum.M2_1.getValue()) {
                apptype = 19;
            } else if (type == RobotEnum.S0.getValue()) {
                apptype = 15;
            } else if (type == RobotEnum.S1.getValue()) {
                apptype = 20;
            } else if (type == RobotEnum.S2.getValue()) {
                apptype = 21;
            } else if (RobotClass.isHBranDRobot(type)) {
                apptype = 22;
            }
        }
        return apptype;
    }

    /**
     * 根据机器人类型返回应用包内程序格式
     * @param type RobotEnum
     * @return int
     */
    public static int getFormat(int type){
        // The default 3 follows the same rule as getAppType's default; M1_1 gives 9, pairing with
        // app type 18.
        int format = 3;
        if (RobotClass.isCBranDRobot(type) != true) {
            if (type == RobotEnum.M0.getValue()
                    || type == RobotEnum.M0_2X.getValue()) {
                format = 5;
            } else if (type == RobotEnum.M1_1.getValue()) {
                format = 9;
            } else if (type == RobotEnum.M2_1.getValue()) {
                format = 10;
            } else if (type == RobotEnum.S0.getValue()) {
                format = 6;
            } else if (type == RobotEnum.S1.getValue()) {
                format = 11;
            } else if (type == RobotEnum.S2.getValue()) {
                format = 12;
            } else if (RobotClass.isHBranDRobot(type)) {
                format = 15;
            }
        }
        return format;
    }

}
