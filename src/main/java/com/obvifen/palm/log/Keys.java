package com.obvifen.palm.log;

/**
 * 一些 key
 */
public class Keys {
	/**
	 * 一次采集中，成功并上传服务器的图像数量
	 */
	public static final String RAW_IMAGE_COUNT = "raw_image_count";
}
