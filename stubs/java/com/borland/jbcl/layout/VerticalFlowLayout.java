// Stand-in for Borland JBuilder's com.borland.jbcl.layout.VerticalFlowLayout: the project only creates one.
package com.borland.jbcl.layout;

public class VerticalFlowLayout
{
}
