/*
 * Splits a square focus region into a three by three grid of Camera.Area rectangles and hands out
 * one per call in a fixed order. After a failed focus, a cell gets one extra try before the next
 * cell is used. getRect reports the cell most recently handed out.
 */
package com.obvifen.palm.capture.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义Focus区域
 */
public class FocusAreasNineGrid {

	private static final int ORIGIN_X = -1000;
	private static final int ORIGIN_Y = -1000;
	private Rect[] rects;
	private int rectWidth, rectHeight, subRectWidth, subRectHeight;
	private int rect_origin_x, rect_origin_y;
	/**
	 * One-based cell numbers, row by row from the top left: the cells on both diagonals come
	 * first, then the four edge-middle cells.
	 */
	private int[] focusOrder = new int[] {1, 5, 9,
										  3, 7, 2,
										  4, 6, 8 };
	private int focusPostion = 0;
	private int focusRetryCount = 0;
	private Rect rect = null;

	/**
	 * 区域
	 *
	 * @param size 对焦框的大小
	 */
	public FocusAreasNineGrid(int previewWidth, int previewHeight, int size) {
		rectWidth = size;
		rectHeight = size;
		subRectWidth = size / 3;
		subRectHeight = size / 3;

		// Offsets into Camera.Area space, whose bounds run from -1000 to 1000. previewWidth 2000
		// and size 600 give 1000 - 1000 - 300 = -300, so the cells are 200 wide from -300 to 300.
		// When size is not a multiple of 3, the grid spans only 3 * (size / 3).
		rect_origin_x = previewWidth / 2 + ORIGIN_X - rectWidth / 2;
		rect_origin_y = previewHeight / 2 + ORIGIN_Y - rectHeight / 2;

		rects = new Rect[] {
				// 1
				new Rect(rect_origin_x, rect_origin_y, rect_origin_x + subRectWidth, rect_origin_y + subRectHeight),
				// 2
				new Rect(rect_origin_x + subRectWidth, rect_origin_y, rect_origin_x + subRectWidth * 2,
						rect_origin_y + subRectHeight),
				// 3
				new Rect(rect_origin_x + subRectWidth * 2, rect_origin_y, rect_origin_x + subRectWidth * 3,
						rect_origin_y + subRectHeight),
				// 4
				new Rect(rect_origin_x, rect_origin_y + subRectHeight, rect_origin_x + subRectWidth,
						rect_origin_y + subRectHeight * 2),
				// 5
				new Rect(rect_origin_x + subRectWidth, rect_origin_y + subRectHeight, rect_origin_x + subRectWidth * 2,
						rect_origin_y + subRectHeight * 2),
				// 6
				new Rect(rect_origin_x + subRectWidth * 2, rect_origin_y + subRectHeight,
						rect_origin_x + subRectWidth * 3, rect_origin_y + subRectHeight * 2),
				// 7
				new Rect(rect_origin_x, rect_origin_y + subRectHeight * 2, rect_origin_x + subRectWidth,
						rect_origin_y + subRectHeight * 3),
				// 8
				new Rect(rect_origin_x + subRectWidth, rect_origin_y + subRectHeight * 2,
						rect_origin_x + subRectWidth * 2, rect_origin_y + subRectHeight * 3),
				// 9
				new Rect(rect_origin_x + subRectWidth * 2, rect_origin_y + subRectHeight * 2,
						rect_origin_x + subRectWidth * 3, rect_origin_y + subRectHeight * 3) };

	}

	/**
	 * 根据编号返回区域 设置多个不重叠的区域,输入一个编号返回一个矩形对焦区域
	 */
	public List<Camera.Area> getFocusAreas(boolean focus_success) {
		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		// The area is chosen before the success flag updates the state, so the flag decides the
		// next call's cell: false, false, true returns cell 1, cell 1, then cell 5.
		int postion = focusOrder[focusPostion];
		rect = rects[postion - 1];
		Camera.Area a = new Camera.Area(rect, 1);
		areas.add(a);
		if (!focus_success && focusRetryCount < 1) { // retry once
			focusRetryCount++;
		} else {
			focusRetryCount = 0;
			focusPostion++;
			// After the ninth entry the order wraps back to the first cell.
			if (focusPostion >= 9) {
				focusPostion = 0;
			}
		}
		return areas;
	}

	/**
	 * Null until getFocusAreas has been called once.
	 */
	public Rect getRect() {
		return rect;
	}

}
