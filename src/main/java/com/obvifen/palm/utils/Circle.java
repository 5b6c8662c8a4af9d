/*
 * Holds a circle as a centre point and a radius in long fields, set together by the constructor
 * and changed one at a time through setters.
 */
package com.obvifen.palm.utils;

public class Circle {
    private long circleX = 0;
    private long circleY = 0;
    private long circleR = 0;

    /**
     * No check is made on the values, so a zero or negative radius is stored as given.
     */
    public Circle(long x, long y, long r) {
        this.circleX = x;
        this.circleY = y;
        this.circleR = r;
    }

    public long getCircleX() {
        return circleX;
    }

    public void setCircleX(long circleX) {
        this.circleX = circleX;
    }

    public long getCircleY() {
        return circleY;
    }

    public void setCircleY(long circleY) {
        this.circleY = circleY;
    }

    public long getCircleR() {
        return circleR;
    }

    public void setCircleR(long circleR) {
        this.circleR = circleR;
    }
}
