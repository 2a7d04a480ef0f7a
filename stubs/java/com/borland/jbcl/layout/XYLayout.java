// Stand-in for Borland JBuilder's com.borland.jbcl.layout.XYLayout: places each component at its XYConstraints.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2
{
    Map constraints = new HashMap();

    public void addLayoutComponent(Component comp, Object constr)
    {
        if(constr instanceof XYConstraints)
            constraints.put(comp, constr);
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
        constraints.remove(comp);
    }

    // the bounds of a component at its constraints (null without), -1 taking the preferred width or height
    Rectangle bounds(Component comp)
    {
        XYConstraints c = (XYConstraints)constraints.get(comp);
        if(c == null)
            return null;
        Dimension pref = comp.getPreferredSize();
        return new Rectangle(c.x, c.y, c.width < 0 ? pref.width : c.width, c.height < 0 ? pref.height : c.height);
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        Component[] comps = parent.getComponents();
        for(int i = 0; i < comps.length; i++)
        {
            Rectangle r = bounds(comps[i]);
            if(r != null)
                comps[i].setBounds(in.left + r.x, in.top + r.y, r.width, r.height);
        }
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Insets in = parent.getInsets();
        int w = 0, h = 0;
        Component[] comps = parent.getComponents();
        for(int i = 0; i < comps.length; i++)
        {
            Rectangle r = bounds(comps[i]);
            if(r != null)
            {
                w = Math.max(w, r.x + r.width);
                h = Math.max(h, r.y + r.height);
            }
        }
        return new Dimension(in.left + w + in.right, in.top + h + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container parent)
    {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent)
    {
        return 0.5f;
    }

    public void invalidateLayout(Container parent)
    {
    }
}
