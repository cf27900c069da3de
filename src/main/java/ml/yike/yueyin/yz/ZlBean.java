package ml.yike.yueyin.yz;

import java.util.List;

/**
 * Holds one open element of the config "zl" array. zlCodes, zlMaxCount and zlUseCount are parallel
 * lists indexed by code position.
 */
public class ZlBean {

    public String tdType;
    public boolean isAppInstall;
    public boolean isAppInstall2;
    public String appName;
    public String appUrl;
    public String zlTitle;
    public String zlName;
    public String btnText;
    public String zlTime;
    public String zlEndTime;
    public String toUrl;
    public String toUrl2;
    public String data = "";
    public boolean isRandomCode;
    public int randomCount=0;
    public boolean isOpen=false;

    public List<String> zlCodes;
    public List<Integer> zlMaxCount;
    public List<Integer> zlUseCount;
    public String yzKl;
}
