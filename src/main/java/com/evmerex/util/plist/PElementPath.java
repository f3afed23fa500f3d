/*
 * Splits a slash-separated path into segments after dropping one leading slash, so callers can
 * take the first segment and shift to the rest.
 */
package com.evmerex.util.plist;

import com.evmerex.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PElementPath {
    private String path;
    private List<String> pathList;

    private PElementPath() {
    }

    public PElementPath(String path) {

        this.path = path;
        if (path == null) return;
        else if (path.startsWith("/")) path = this.path = path.substring(1);
        // String.split drops trailing empty segments, so 'a/b/' has length 2; a null path leaves
        // the list null.
        pathList = new ArrayList<String>(Arrays.asList(path.split("/")));

    }

    public PElementPath(String... path) {
        this(StringUtil.join("/", path));
    }

    public String getPath() {
        return path;
    }

    /**
     * Changes only the string; length and the element getters still use the list built by the
     * constructor.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public Iterator<String> iterator() {
        return pathList.iterator();
    }

    public int length() {
        return pathList.size();
    }

    public String lastElement() {
        return pathList.get(pathList.size() - 1);
    }

    public String firstElement() {
        return pathList.get(0);
    }

    public PElementPath shift() {
        String spath = path;
        // 'a/b/c' shifts to 'b/c' because the constructor strips the kept slash; a path with no
        // slash shifts to itself.
        if (path.contains("/")) spath = path.substring(path.indexOf('/'));
        return new PElementPath(spath);
    }
}
