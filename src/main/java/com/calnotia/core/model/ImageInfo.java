/*
 * Describes one image by its id, two paths and a selection flag.
 */
package com.calnotia.core.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {

	public String imgId;
	public String imgPath;
	public String imgThumPath;
	public boolean isSelected;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ImageInfo))
			return false;
		ImageInfo image = (ImageInfo) o;
		return imgId.equals(image.imgId);
	}
}
