/*
 * Groups images under a name; count starts at 0 and is kept apart from imgList's size.
 */
package com.calnotia.core.model;

import java.io.Serializable;
import java.util.List;

public class ImageBucket implements Serializable {
	public int count = 0;
	public String name;
	public List<ImageInfo> imgList;
}
