/*
 * Receives element property changes; every setter takes a string except width and height, which
 * take ints. Properties.setProperty calls nine of these eleven methods.
 */
package com.weldenix.android.magicviewcontroller.elements;

public interface PropertiesApplier {
    void setColor(String value);
    void setBackgroundColor(String value);
    void setImageNormal(String value);
    void setImagePressed(String value);
    void setTitle(String value);
    void setEnable(String value);
    void setVisible(String value);
    void setTop(String value);
    void setLeft(String value);
    void setWidth(int value);
    void setHeight(int value);
}
