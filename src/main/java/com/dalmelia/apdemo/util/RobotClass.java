/*
 * Sorts RobotEnum values into model families held as static EnumSets, and answers questions about
 * them. It finds which family a type belongs to and which representative type stands for it. It
 * tells whether a type counts as a BrainD model, and whether a user's configured type may work
 * with the connected one. Integer codes are turned into RobotEnum through RobotEnum.getRobotType
 * before any lookup. The sets are public, mutable EnumSets, so a change a caller makes to one
 * alters every later lookup; a null RobotEnum is harmless because EnumSet.contains returns false
 * for null.
 */
package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.enums.RobotEnum;

import java.util.EnumSet;

/**
 * 匹配机器人的方法
 */
public class RobotClass {

    /**
     * 掌上机器人
     */
    public static final EnumSet<RobotEnum> N_CLASS = EnumSet.of(RobotEnum.N);
    /**
     * 3-6岁的机器人
     */
    public static final EnumSet<RobotEnum> DJ_X_CLASS = EnumSet.of(RobotEnum.DJ_X);
    /**
     * C类机器人
     */
    public static final EnumSet<RobotEnum> C_CLASS = EnumSet.of(RobotEnum.C, RobotEnum.C1_1, RobotEnum.C1_2,
            RobotEnum.C2_1, RobotEnum.C2_2 ,RobotEnum.C0,RobotEnum.C1,RobotEnum.C2,RobotEnum.C3,RobotEnum.C4,RobotEnum.C5,
            RobotEnum.C6,RobotEnum.C7, RobotEnum.C8,RobotEnum.C9,RobotEnum.KU201);
    /**
     * M类机器人
     */
    public static final EnumSet<RobotEnum> M_CLASS = EnumSet.of(RobotEnum.M, RobotEnum.M0,
            RobotEnum.M0_2X,RobotEnum.M1,RobotEnum.M1_1,RobotEnum.M2_1,RobotEnum.M2, RobotEnum.M3, RobotEnum.M3S,
            RobotEnum.M4, RobotEnum.M4S, RobotEnum.M5, RobotEnum.M6,RobotEnum.M7, RobotEnum.M8, RobotEnum.M9);

    /**
     * In matchRobotType, a user type in this set matches only a connected robot of exactly the
     * same type.
     */
    public static final EnumSet<RobotEnum> M_CLASS_1 = EnumSet.of(
            RobotEnum.M1,RobotEnum.M2);

    /**
     * In matchRobotType, M3/M3S and M4/M4S match as pairs, M5 also accepts plain M, and M6 needs
     * an exact match.
     */
    public static final EnumSet<RobotEnum> M_CLASS_2 = EnumSet.of(RobotEnum.M3, RobotEnum.M4, RobotEnum.M3S,
            RobotEnum.M4S, RobotEnum.M5, RobotEnum.M6);

    /**
     * In matchRobotType, each member matches only itself.
     */
    public static final EnumSet<RobotEnum> M_CLASS_3 = EnumSet.of(
            RobotEnum.M7, RobotEnum.M8, RobotEnum.M9);

    /**
     * BrainD脑控制的机器人 M类机器人
     */
    public static final EnumSet<RobotEnum> M_CLASS_BRAIN_D = EnumSet.of(RobotEnum.M0,RobotEnum.M0_2X,
            RobotEnum.M1_1,RobotEnum.M2_1);

    /**
     * BrainD脑控制的机器人 S类机器人
     */
    public static final EnumSet<RobotEnum> S_CLASS_BRAIN_D = EnumSet.of(RobotEnum.S0,RobotEnum.S1,RobotEnum.S2);

    /**
     * H-family BrainD types, the part of H_CLASS left out of H_CLASS_BRAIN_B; getMainRobotByValue
     * keeps H0 as is and folds H1 and H2 into H1.
     */
    public static final EnumSet<RobotEnum> H_CLASS_BRAIN_D = EnumSet.of(RobotEnum.H0, RobotEnum.H1,
            RobotEnum.H2);

    /**
     * Checked by isBranDRobot, but matchRobotType has no branch for any Q type.
     */
    public static final EnumSet<RobotEnum> Q_CLASS_BRAIN_D = EnumSet.of(RobotEnum.Q0);

    /**
     * H类机器人
     */
    public static final EnumSet<RobotEnum> H_CLASS = EnumSet.of(RobotEnum.H, RobotEnum.H0, RobotEnum.H1,
            RobotEnum.H2, RobotEnum.H3, RobotEnum.H4, RobotEnum.H5, RobotEnum.H6, RobotEnum.H7, RobotEnum.H8, RobotEnum.H9);
    /**
     * H类机器人，除去brain D
     */
    public static final EnumSet<RobotEnum> H_CLASS_BRAIN_B = EnumSet.of(RobotEnum.H, RobotEnum.H3, RobotEnum.H4,
            RobotEnum.H5, RobotEnum.H6, RobotEnum.H7, RobotEnum.H8, RobotEnum.H9);

    /**
     * F类机器人
     */
    public static final EnumSet<RobotEnum> F_CLASS = EnumSet.of(RobotEnum.F, RobotEnum.F0, RobotEnum.F1,
            RobotEnum.F2, RobotEnum.F3, RobotEnum.F4, RobotEnum.F5, RobotEnum.F6,RobotEnum.F7, RobotEnum.F8, RobotEnum.F9);

    /**
     * S类机器人
     */
    public static final EnumSet<RobotEnum> S_CLASS = EnumSet.of(RobotEnum.S, RobotEnum.S0,RobotEnum.S1,RobotEnum.S2,
            RobotEnum.S3,RobotEnum.S4, RobotEnum.S5, RobotEnum.S6, RobotEnum.S7, RobotEnum.S8,RobotEnum.S9);
    /**
     * S类机器人，除去 brain D
     */
    public static final EnumSet<RobotEnum> S_CLASS_BRAIN_B = EnumSet.of(RobotEnum.S, RobotEnum.S3,RobotEnum.S4,
            RobotEnum.S5, RobotEnum.S6, RobotEnum.S7, RobotEnum.S8, RobotEnum.S9);

    /**
     * AF类机器人
     */
    public static final EnumSet<RobotEnum> AF_CLASS = EnumSet.of(RobotEnum.AF, RobotEnum.AF0, RobotEnum.AF1,
            RobotEnum.AF2, RobotEnum.AF3, RobotEnum.AF4, RobotEnum.AF5, RobotEnum.AF6,RobotEnum.AF7,
            RobotEnum.AF8, RobotEnum.AF9);
    /**
     * BrainB的机器人
     */
    public static final EnumSet<RobotEnum> BRAIN_B_CLASS = EnumSet.of(RobotEnum.C1_1,RobotEnum.C2_1,
            RobotEnum.C3,RobotEnum.C4,RobotEnum.C5,RobotEnum.C6,RobotEnum.C7,RobotEnum.C8,RobotEnum.C9);
    /**
     * U5系列的机器人
     */
    public static final EnumSet<RobotEnum> U_CLASS = EnumSet.of(RobotEnum.U, RobotEnum.U5);

    /**
     * Checked only by getMainRobotByValue, so getMainRobotByValue2 and getRobotClassByValue give
     * null for Q and Q0.
     */
    public static final EnumSet<RobotEnum> Q_CLASS = EnumSet.of(RobotEnum.Q, RobotEnum.Q0);

    /**
     * C-family BrainD types; together with C, C1, C2 and KU201 they are exactly the C_CLASS
     * members missing from BRAIN_B_CLASS. They collapse to C0 as a main type and match one another
     * in matchRobotType.
     */
    public static final EnumSet<RobotEnum> C_CLASS_BRAIN_D = EnumSet.of(RobotEnum.C0,RobotEnum.C1_2, RobotEnum.C2_2);

    /**
     * Holds the same members as H_CLASS_BRAIN_D plus Q_CLASS_BRAIN_D, and is what isCOMMBranDRobot
     * tests against.
     */
    public static final EnumSet<RobotEnum> BRAIN_D_COMMON = EnumSet.of(RobotEnum.H0, RobotEnum.H1,RobotEnum.H2
            ,RobotEnum.Q0);


    /**
     * 获取机器人的主序，BrainD 机器人保留各自的类型
     */
    public static RobotEnum getMainRobotByValue(RobotEnum value) {
        // Resolves the family with an if/else chain; the family sets share no members, so at most
        // one branch applies. Inside C, M, H and S it also separates BrainD types. Examples: M3S
        // gives M, M1_1 gives M1_1, H2 gives H1, C2_2 gives C0, Q0 gives Q.
        RobotEnum temp;
        if (N_CLASS.contains(value)) {
            temp = RobotEnum.N;
        } else if (DJ_X_CLASS.contains(value)) {
            temp = RobotEnum.DJ_X;
        } else if (C_CLASS.contains(value)) {
            // C0, C1_2 and C2_2 all collapse to C0, while every other C type becomes C.
            if (C_CLASS_BRAIN_D.contains(value)) {
                temp = RobotEnum.C0;
            } else {
                temp = RobotEnum.C;
            }
        } else if (M_CLASS.contains(value)) {
            if (M_CLASS_BRAIN_D.contains(value)) {
                // M BrainD types are returned unchanged instead of being folded into M.
                temp = value;
            } else {
                temp = RobotEnum.M;
            }
        } else if (H_CLASS.contains(value)) {
            if (H_CLASS_BRAIN_D.contains(value)) {
                // H0 keeps its own main type; H1 and H2 both map to H1.
                if (RobotEnum.H0.equals(value)) {
                    temp = RobotEnum.H0;
                } else {
                    temp = RobotEnum.H1;
                }
            } else {
                temp = RobotEnum.H;
            }
        } else if (F_CLASS.contains(value)) {
            temp = RobotEnum.F;
        } else if (S_CLASS.contains(value)) {
            if (S_CLASS_BRAIN_D.contains(value)) {
                // S0, S1 and S2 are returned as themselves.
                temp = value;
            } else {
                temp = RobotEnum.S;
            }
        } else if (AF_CLASS.contains(value)) {
            temp = RobotEnum.AF;
        } else if (U_CLASS.contains(value)) {
            temp = RobotEnum.U;
        } else if (Q_CLASS.contains(value)) {
            temp = RobotEnum.Q;
        } else {
            // Reached for null and for types in none of the sets, so callers must handle a null
            // result.
            temp = null;
        }
        return temp;
    }

    /**
     * 获取机器人的主序
     *
     * @param value 机器人 主要包括：N，C，M，F，H,S
     */
    public static RobotEnum getMainRobotByValue2(RobotEnum value) {
        // Uses the same family order as getMainRobotByValue but with no BrainD split and no Q
        // branch. So M1_1 gives M, H0 gives H and Q0 gives null.
        return N_CLASS.contains(value) ? RobotEnum.N : DJ_X_CLASS.contains(value) ? RobotEnum.DJ_X
                : C_CLASS.contains(value) ? RobotEnum.C : M_CLASS.contains(value) ? RobotEnum.M
                : H_CLASS.contains(value) ? RobotEnum.H : F_CLASS.contains(value) ? RobotEnum.F
                : S_CLASS.contains(value) ? RobotEnum.S : AF_CLASS.contains(value) ? RobotEnum.AF
                : U_CLASS.contains(value) ? RobotEnum.U : null;
    }

    /**
     * 获取机器人所属的类别
     *
     * @param value 机器人类型值 主要包括：N，C，M，F，H,S
     */
    public static EnumSet<RobotEnum> getRobotClassByValue(int value) {
        // Returns the shared static set itself, not a copy. Returns null when the code maps to no
        // family checked here, Q included.
        RobotEnum robotEnum = RobotEnum.getRobotType(value);
        return N_CLASS.contains(robotEnum) ? N_CLASS : DJ_X_CLASS.contains(robotEnum) ? DJ_X_CLASS
                : C_CLASS.contains(robotEnum) ? C_CLASS : M_CLASS.contains(robotEnum) ? M_CLASS
                : H_CLASS.contains(robotEnum) ? H_CLASS : F_CLASS.contains(robotEnum) ? F_CLASS
                : S_CLASS.contains(robotEnum) ? S_CLASS : AF_CLASS.contains(robotEnum) ? AF_CLASS
                : U_CLASS.contains(robotEnum) ? U_CLASS : null;
    }

    /**
     * 获取发送用的机器人类型，C 类 BrainD 机器人统一为 C0
     */
    public static RobotEnum getSendRobotType(int type) {
        // C-family BrainD types give C0, the same value getMainRobotByValue returns for them;
        // every other type gets its main type.
        RobotEnum value = RobotEnum.getRobotType(type);
        return C_CLASS_BRAIN_D.contains(value) ? RobotEnum.C0 : getMainRobotByValue(value);
    }

    /**
     * 检查扫描二维码的机器人类别和当前脑类型是否一致 都匹配N，C，M，F，H,S
     */
    public static boolean matchRobotByScanQRCode(int value) {
        // Compares families, not exact types: scanning a C3 code while BRAIN_TYPE is C0 returns
        // true, since both are in C_CLASS. A null family, such as for a Q type, gives false.
        EnumSet<RobotEnum> type = getRobotClassByValue(value);
        if (type != null) {
            return type.contains(RobotEnum.getRobotType(GlobalConfig.BRAIN_TYPE));
        }
        return false;
    }

    /**
     * 检查用户和机器人的脑类型是否匹配
     */
    public static boolean matchRobotType(int brainType, int userBrainType) {
        // brainType is the connected robot and userBrainType the one the user set, as the log line
        // below labels them.
        RobotEnum value = RobotEnum.getRobotType(brainType);
        RobotEnum userValue = RobotEnum.getRobotType(userBrainType);
        // This check lets the branches below call value.equals without a null value.
        if (value == null || userValue == null) {
            return false;
        }
        LogMgr.d(">>>> 开始匹配机器人: 用户设置机器人："+"  " + userValue.getValue()+" "+"已连接机器人："+ value.getValue());
        boolean isMatch = false;
        // A user type of N accepts any connected type. User types in no family checked here, such
        // as Q or Q0, leave isMatch false.
        if (RobotEnum.N.equals(userValue)) {
            isMatch = true;
        } else if (C_CLASS.contains(userValue)) {
            if (RobotEnum.C1_1.equals(userValue)
                    || RobotEnum.C2_1.equals(userValue)) {
                // C1_1 and C2_1 accept only a connected plain C.
                isMatch = RobotEnum.C.equals(value);
            } else if (RobotEnum.C0.equals(userValue)
                    || RobotEnum.C1_2.equals(userValue)
                    || RobotEnum.C2_2.equals(userValue)) {
                // The three C BrainD types accept one another.
                isMatch = RobotEnum.C0.equals(value) || RobotEnum.C1_2.equals(value)|| RobotEnum.C2_2.equals(value);
            } else if (RobotEnum.C1.equals(userValue)
                    || RobotEnum.C2.equals(userValue)) {
                // C1 and C2 accept themselves or plain C.
                isMatch = userValue.equals(value) || RobotEnum.C.equals(value);
            } else if (RobotEnum.C9.equals(userValue)||RobotEnum.KU201.equals(userValue)) {
                isMatch = userValue.equals(value);
            } else if (BRAIN_B_CLASS.contains(userValue)) {
                // The only BRAIN_B_CLASS members that reach here are C3 to C8, because C1_1, C2_1
                // and C9 are caught above; each accepts itself or plain C.
                if (RobotEnum.C.equals(value) || userValue.equals(value)) {
                    isMatch = true;
                } else {
                    isMatch = false;
                }
            }  else {
                // Only a user value of plain C gets this far, so it matches just a connected C.
                isMatch = userValue.equals(value);
            }
        } else if (M_CLASS.contains(userValue)) {
            if (M_CLASS_1.contains(userValue)) {
                isMatch = userValue.equals(value);
            } else if (M_CLASS_2.contains(userValue)) {
                if (RobotEnum.M3.equals(userValue)
                        || RobotEnum.M3S.equals(userValue)) {
                    isMatch = RobotEnum.M3.equals(value) || RobotEnum.M3S.equals(value);
                } else if (RobotEnum.M4.equals(userValue)
                        || RobotEnum.M4S.equals(userValue)) {
                    isMatch = RobotEnum.M4.equals(value) || RobotEnum.M4S.equals(value);
                } else if (RobotEnum.M5.equals(userValue)) {
                    // M5 accepts itself or plain M.
                    if (RobotEnum.M.equals(value) || userValue.equals(value)) {
                        isMatch = true;
                    } else {
                        isMatch = false;
                    }
                } else {
                    // Only M6 reaches this branch.
                    isMatch = userValue.equals(value);
                }
            } else if(M_CLASS_3.contains(userValue)){
                isMatch = userValue.equals(value);
            }  else if(M_CLASS_BRAIN_D.contains(userValue)){
                isMatch = userValue.equals(value);
            } else {
                // Only a user value of plain M reaches here, and it accepts any M-family type,
                // BrainD ones included.
                isMatch = M_CLASS.contains(value);
            }
        } else if (H_CLASS.contains(userValue)) {
            // H1/H2 and H3/H4 accept each other as pairs, H5/H6 also accept plain H, and the rest
            // is split below.
            if (RobotEnum.H0.equals(userValue)) {
                isMatch = RobotEnum.H0.equals(value);
            } else if (RobotEnum.H1.equals(userValue)
                    || RobotEnum.H2.equals(userValue)) {
                isMatch = RobotEnum.H1.equals(value) || RobotEnum.H2.equals(value);
            } else if (RobotEnum.H3.equals(userValue)
                    || RobotEnum.H4.equals(userValue)) {
                isMatch = RobotEnum.H3.equals(value) || RobotEnum.H4.equals(value);
            } else if (RobotEnum.H5.equals(userValue)
                    || RobotEnum.H6.equals(userValue)) {
                isMatch = RobotEnum.H5.equals(value) || RobotEnum.H6.equals(value) || RobotEnum.H.equals(value);
            } else {
                if (userValue.equals(RobotEnum.H)) {
                    // Plain H accepts any H type except the BrainD ones H0, H1 and H2.
                    isMatch = H_CLASS_BRAIN_B.contains(value);
                } else {
                    // Only H7, H8 and H9 get here; each accepts itself or plain H.
                    isMatch = userValue.equals(value) || value.equals(RobotEnum.H);
                }
            }
        } else if (F_CLASS.contains(userValue)) {
            // Each F type accepts itself or plain F, so a user value of plain F accepts only F.
            isMatch = userValue.equals(value) || value.equals(RobotEnum.F);
        } else if (S_CLASS.contains(userValue)) {
            if (S_CLASS_BRAIN_D.contains(userValue)) {
                // S0, S1 and S2 accept one another but no other S type.
                isMatch = S_CLASS_BRAIN_D.contains(value);
            } else {
                if (userValue.equals(RobotEnum.S)) {
                    // Plain S accepts any S type outside the BrainD set.
                    isMatch = S_CLASS_BRAIN_B.contains(value);
                } else {
                    // S3 to S9 accept themselves or plain S.
                    isMatch = userValue.equals(value) || value.equals(RobotEnum.S);
                }
            }
        } else if (AF_CLASS.contains(userValue)) {
            // Same rule as F: the exact type or plain AF.
            isMatch = userValue.equals(value) || value.equals(RobotEnum.AF);
        } else if (DJ_X_CLASS.contains(userValue)) {
            isMatch = userValue.equals(value);
        } else if (U_CLASS.contains(userValue)) {
            isMatch = userValue.equals(value);
        }
        return isMatch;
    }

    /**
     * 机器人是否为 BrainD 机器人
     */
    public static boolean isBranDRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // True for a type in any of the five BrainD sets; BRAIN_D_COMMON needs no separate check,
        // since the H and Q sets already cover it.
        return C_CLASS_BRAIN_D.contains(value)
                || M_CLASS_BRAIN_D.contains(value)
                || S_CLASS_BRAIN_D.contains(value)
                || H_CLASS_BRAIN_D.contains(value)
                || Q_CLASS_BRAIN_D.contains(value);
    }

    /**
     * 机器人是否为 C 类 BrainD 机器人
     */
    public static boolean isCBranDRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // True only for C0, C1_2 and C2_2.
        return C_CLASS_BRAIN_D.contains(value);
    }

    /**
     * 机器人是否为 M 类 BrainD 机器人
     */
    public static boolean isMBranDRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // True only for M0, M0_2X, M1_1 and M2_1.
        return M_CLASS_BRAIN_D.contains(value);
    }

    /**
     * 机器人是否为 S 类 BrainD 机器人
     */
    public static boolean isSBranDRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // True only for S0, S1 and S2.
        return S_CLASS_BRAIN_D.contains(value);
    }

    /**
     * 机器人是否为 BrainD 机器人公共部分
     */
    public static boolean isCOMMBranDRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // True only for H0, H1, H2 and Q0.
        return BRAIN_D_COMMON.contains(value);
    }

    /**
     * 机器人是否为 H 类 BrainD 机器人
     */
    public static boolean isHBranDRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // True only for H0, H1 and H2.
        return H_CLASS_BRAIN_D.contains(value);
    }

    /**
     * 机器人是否为 C 类 机器人
     */
    public static boolean isBranCRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // Tests the whole C family, BrainD types included.
        return C_CLASS.contains(value);
    }

    /**
     * 机器人是否为 F 类 机器人
     */
    public static boolean isFRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // Tests the whole F family, plain F included.
        return F_CLASS.contains(value);
    }


    /**
     * 机器人是否为 M 类 机器人
     */
    public static boolean isMRobot(int robotType) {
        RobotEnum value = RobotEnum.getRobotType(robotType);
        // Tests the whole M family, BrainD types included.
        return M_CLASS.contains(value);
    }


}
