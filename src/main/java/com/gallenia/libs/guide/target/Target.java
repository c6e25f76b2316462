/*
 * Gives a guide step's target by its centre point and its size.
 */
package com.gallenia.libs.guide.target;

import android.graphics.Point;

/**
 * What a guide step points at: its centre in window coordinates and its size.
 */
public interface Target {
    Point getPoint();

    int getTargetWidth();

    int getTargetHeight();
}
