/*
 * Holds launch settings for the three office applications: executable path, window size, parent
 * window id, command-line flags, and encrypted and visible flags. ARGS_MAP holds one default entry
 * per App, built at class load with a path from getDefaultPath, 1024x768, winid 0 and COMMON_ARGS.
 * The entries can be changed through the setters, and every reader of the map, such as WpsWindow,
 * sees those changes.
 */
package com.norvavio.runtime.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class WpsArgs {
    public enum App {
        WPS,
        WPP,
        ET
    }
    
    public final static Map<App, WpsArgs> ARGS_MAP = new HashMap<>();

    private static final String OFFICE6_PATH = "/opt/kingsoft/wps-office/office6/";
    /**
     * COMMON_VISIBLE_ARGS and COMMON_HIDDEN_ARGS are separate constants and are not part of this
     * string.
     */
    private static final String COMMON_ARGS = "-automation -shield -multiply";
    public static final String COMMON_VISIBLE_ARGS = "-x11embed";
    public static final String COMMON_HIDDEN_ARGS = "-nosurface";

    private String path;
    private int width;
    private int height;
    /**
     * Parent window handle value; WpsWindow turns it into an HWND for SetParent, and the default
     * entries use 0.
     */
    private long winid;
    private String commonArgs;
    private boolean crypted;
    private boolean visible;
    
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    static {
        ARGS_MAP.put(App.WPS, new WpsArgs(getDefaultPath("wps"), 1024, 768, 0, COMMON_ARGS));
        ARGS_MAP.put(App.WPP, new WpsArgs(getDefaultPath("wpp"), 1024, 768, 0, COMMON_ARGS));
        ARGS_MAP.put(App.ET, new WpsArgs(getDefaultPath("et"), 1024, 768, 0, COMMON_ARGS));
    }

    //根据wps版本，获取默认的常规路径
    public static String getDefaultPath(String app){
        Vector<String> strings = new Vector<String>();
        // 以下是默认路径，都插入到vector中，只要有其中一个就能使用
        strings.addElement(OFFICE6_PATH);
        strings.addElement("/opt/apps/cn.wps.wps-office/files/kingsoft/wps-office/office6/");
        strings.addElement("/opt/apps/cn.wps.wps-office-pro/files/kingsoft/wps-office/office6/");

        // Candidates are checked in the order added, and the first directory that contains the app
        // name wins. For example, when only the second directory holds "et", the full path under
        // that directory is returned.
        for(int i=0; i<strings.size(); i++){
            File file = new File(strings.elementAt(i) + app);
            if(file.exists()){
                return strings.elementAt(i) + app;
            }
        }
        // If no candidate exists, the bare name such as "wps" is returned unchanged.
        return app;
    }

    public WpsArgs(String path, int width, int height, long winid, String commonArgs, boolean crypted, boolean visible) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.winid = winid;
        this.commonArgs = commonArgs;
        this.crypted = crypted;
        this.visible = visible;
    }
    
    /**
     * Visible defaults to true.
     */
    public WpsArgs(String path, int width, int height, long winid, String commonArgs, boolean crypted) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.winid = winid;
        this.commonArgs = commonArgs;
        this.crypted = crypted;
        this.visible = true;
    }
    
    /**
     * Both encrypted and visible default to true; the ARGS_MAP entries are built with this
     * constructor.
     */
    public WpsArgs(String path, int width, int height, long winid, String commonArgs) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.winid = winid;
        this.commonArgs = commonArgs;
        this.crypted = true;
        this.visible = true;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getCommonArgs() {
        return commonArgs;
    }

    public void setCommonArgs(String commonArgs) {
        this.commonArgs = commonArgs;
    }

    public long getWinid() {
        return winid;
    }

    public void setWinid(long winid) {
        this.winid = winid;
    }

    public boolean isCrypted() {
        return crypted;
    }

    public void setCrypted(boolean crypted) {
        this.crypted = crypted;
    }
}
