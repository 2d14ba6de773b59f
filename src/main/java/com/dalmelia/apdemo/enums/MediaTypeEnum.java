/*
 * Media file types; each constant carries its GlobalConfig number, which getValue returns as the
 * file type byte.
 */
package com.dalmelia.apdemo.enums;

import com.dalmelia.apdemo.util.GlobalConfig;

/**
 * 媒体文件类型：值与 GlobalConfig.MEDIA_FILE_TYPE_* 一致，发送文件时作为文件类型字节交给机器人。
 */
public enum MediaTypeEnum {
	MEDIA_AUDIO(GlobalConfig.MEDIA_FILE_TYPE_AUDIO);

	private final int value;

	MediaTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
