package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener {

    public void mouseClickedLeftButton(Point point, SystemTrayIconManager System_Tray_Icon_Manager);

    public void mouseClickedRightButton(Point point, SystemTrayIconManager System_Tray_Icon_Manager);

    public void mouseRightDoubleClicked(Point point, SystemTrayIconManager System_Tray_Icon_Manager);

    public void mouseLeftDoubleClicked(Point point, SystemTrayIconManager System_Tray_Icon_Manager);

}
