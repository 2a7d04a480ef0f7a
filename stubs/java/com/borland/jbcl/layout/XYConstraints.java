// Stand-in for Borland JBuilder's com.borland.jbcl.layout.XYConstraints: a component's place in an XYLayout.
package com.borland.jbcl.layout;

public class XYConstraints
{
    int x, y, width, height;

    // a width or height of -1 means the component's preferred one
    public XYConstraints(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
