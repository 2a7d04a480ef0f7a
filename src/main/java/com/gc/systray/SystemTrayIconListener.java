/*
 * Callbacks for left and right single and double clicks on a tray icon, each given the click point
 * and manager.
 */
package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener {

    public void mouseClickedLeftButton(Point point, SystemTrayIconManager manager);

    public void mouseClickedRightButton(Point point, SystemTrayIconManager manager);

    public void mouseRightDoubleClicked(Point point, SystemTrayIconManager manager);

    public void mouseLeftDoubleClicked(Point point, SystemTrayIconManager manager);

}
