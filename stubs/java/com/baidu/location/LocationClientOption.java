// Stand-in for Baidu location SDK's LocationClientOption: whether to look up the address, and the interval between locations.
package com.baidu.location;

public class LocationClientOption {

    boolean isNeedAddress;
    int scanSpan;       //单位ms，小于1000只定位一次

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
