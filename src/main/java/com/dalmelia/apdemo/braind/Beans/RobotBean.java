package com.dalmelia.apdemo.braind.Beans;

/**
 * A robot found on the network. Two beans are the same robot when their ip is the same.
 */
public class RobotBean {
	public String ip;
	/** 1 = busy (another device is connected). */
	public int status;
	public String version;
	public String name;
	public int type;
	public boolean isSelected;

	public RobotBean(String ip, int status, String version, String name, int type) {
		this.ip = ip;
		this.status = status;
		this.version = version;
		this.name = name;
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RobotBean)) {
			return false;
		}
		RobotBean other = (RobotBean) o;
		return ip == null ? other.ip == null : ip.equals(other.ip);
	}

	@Override
	public int hashCode() {
		return ip == null ? 0 : ip.hashCode();
	}

	@Override
	public String toString() {
		return "RobotBean{ip=" + ip + ", status=" + status + ", version=" + version + ", name="
				+ name + ", type=" + type + ", isSelected=" + isSelected + "}";
	}
}
