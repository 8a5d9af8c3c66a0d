/*
 * Uses JNA's User32 bindings to find an application's top-level window by class name and re-parent
 * it into the window whose handle is the winid of that App's ARGS_MAP entry. The window is then
 * moved to the parent's origin at the configured width and height. That entry's winid and size
 * must be set before initWpsWindow runs.
 */
package com.norvavio.runtime.utils;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

public class WpsWindow {
    public static final String WPS_CLASSNAME = "OpusApp";
    public static final String ET_CLASSNAME = "XLMAIN";
    public static final String WPP_CLASSNAME = "PP11FrameClass";

    public static WinDef.HWND findWindow(String className) {
        return User32.INSTANCE.FindWindow(className, null);
    }

    public static void initWpsWindow(WpsArgs.App app) {
        String wndClass = null;
        if (app == WpsArgs.App.WPS) {
            wndClass = WPS_CLASSNAME;
        } else if (app == WpsArgs.App.ET) {
            wndClass = ET_CLASSNAME;
        } else if (app == WpsArgs.App.WPP) {
            wndClass = WPP_CLASSNAME;
        } else {
            throw new IllegalArgumentException("unknown application");
        }
        WpsArgs args = WpsArgs.ARGS_MAP.get(app);
        WinDef.HWND hMainWnd =  findWindow(wndClass);

        // With the default winid 0 the handle wraps a null pointer, which SetParent treats as the
        // desktop.
        WinDef.HWND hParent = new WinDef.HWND(new Pointer(args.getWinid()));
        User32.INSTANCE.SetParent(hMainWnd, hParent);
        // The last argument asks Windows to repaint the window after the move.
        User32.INSTANCE.MoveWindow(hMainWnd, 0, 0, args.getWidth(), args.getHeight(), true);
    }
}
