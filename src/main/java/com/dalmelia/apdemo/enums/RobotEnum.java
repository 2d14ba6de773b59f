package com.dalmelia.apdemo.enums;

/**
 * Robot types as the wire carries them (byte 4 of a frame) and as the app stores them.
 * <p>
 * Main types keep GlobalConfig's numbers (C 1, M 2, H 3, F 4, S 5, AF 6, C0 8). Every value is
 * below 128, so it fits a signed byte: the code compares frame bytes, which widen with their
 * sign, against these values. Sub-types sit in one block per class (C 16-29, M 32-46, H 48-54,
 * S 56-65, F 80-89, AF 96-105, U5 112, Q0 113); the Brain D H robots are 12 (H0) and 76/77
 * (H1/H2), the types UnityWrapperHandler sends files to over the Brain D path. getName() is the
 * constant's name, from which file, drawable and server names are built (lowercased).
 */
public enum RobotEnum {
	C(1, "C"), // C 类（脑B）
	M(2, "M"), // M 类
	H(3, "H"), // H 类
	F(4, "F"), // F 类
	S(5, "S"), // S 类
	AF(6, "AF"), // AF 类
	N(7, "N"), // 掌上机器人
	C0(8, "C0"), // C0（脑D；C 类脑D的发送类型）
	DJ_X(9, "DJ_X"), // 3-6岁的机器人
	U(10, "U"), // U 类
	Q(11, "Q"), // Q 类
	H0(12, "H0"), // 脑D

	C1(16, "C1"),
	C2(17, "C2"),
	C3(18, "C3"),
	C4(19, "C4"),
	C5(20, "C5"),
	C6(21, "C6"),
	C7(22, "C7"),
	C8(23, "C8"),
	C9(24, "C9"),
	C1_1(25, "C1_1"), // 脑B
	C1_2(26, "C1_2"), // 脑D
	C2_1(27, "C2_1"), // 脑B
	C2_2(28, "C2_2"), // 脑D
	KU201(29, "KU201"),

	M0(32, "M0"), // 脑D
	M0_2X(33, "M0_2X"), // 脑D
	M1(34, "M1"),
	M2(35, "M2"),
	M3(36, "M3"),
	M4(37, "M4"),
	M5(38, "M5"),
	M6(39, "M6"),
	M7(40, "M7"),
	M8(41, "M8"),
	M9(42, "M9"),
	M1_1(43, "M1_1"), // 脑D
	M2_1(44, "M2_1"), // 脑D
	M3S(45, "M3S"),
	M4S(46, "M4S"),

	H3(48, "H3"),
	H4(49, "H4"),
	H5(50, "H5"),
	H6(51, "H6"),
	H7(52, "H7"),
	H8(53, "H8"),
	H9(54, "H9"),
	H1(76, "H1"), // 脑D
	H2(77, "H2"), // 脑D

	S0(56, "S0"), // 脑D
	S1(57, "S1"), // 脑D
	S2(58, "S2"), // 脑D
	S3(59, "S3"),
	S4(60, "S4"),
	S5(61, "S5"),
	S6(62, "S6"),
	S7(63, "S7"),
	S8(64, "S8"),
	S9(65, "S9"),

	F0(80, "F0"),
	F1(81, "F1"),
	F2(82, "F2"),
	F3(83, "F3"),
	F4(84, "F4"),
	F5(85, "F5"),
	F6(86, "F6"),
	F7(87, "F7"),
	F8(88, "F8"),
	F9(89, "F9"),

	AF0(96, "AF0"),
	AF1(97, "AF1"),
	AF2(98, "AF2"),
	AF3(99, "AF3"),
	AF4(100, "AF4"),
	AF5(101, "AF5"),
	AF6(102, "AF6"),
	AF7(103, "AF7"),
	AF8(104, "AF8"),
	AF9(105, "AF9"),

	U5(112, "U5"),
	Q0(113, "Q0"); // 脑D

	private final int value;
	private final String name;

	RobotEnum(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	/**
	 * The type with this value, or null if none has it.
	 */
	public static RobotEnum getRobotType(int value) {
		for (RobotEnum robot : values()) {
			if (robot.value == value) {
				return robot;
			}
		}
		return null;
	}
}
